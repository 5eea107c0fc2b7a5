/*
 * Bundles a session and its report into one persisted record with fixed mode flags; the service
 * writes it next to the session and report files.
 */
package com.quameno.smarttrade.paper.execution;

import java.time.Instant;
import java.util.Objects;

public record PaperExecutionArtifact(
        String artifactId,
        PaperExecutionSession session,
        PaperSessionReport report,
        boolean simulated,
        boolean live,
        boolean orderSent,
        boolean exchangeAdapterInvoked,
        boolean humanReviewRequired,
        Instant generatedAt
) {

    /**
     * Rejects a blank id and a null session, report or timestamp. The id is trimmed, and the
     * boolean flags are stored as given.
     */
    public PaperExecutionArtifact {
        artifactId = requireText(artifactId, "artifactId");
        session = Objects.requireNonNull(session, "session");
        report = Objects.requireNonNull(report, "report");
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt");
    }

    /**
     * Always sets simulated and humanReviewRequired true and live, orderSent and
     * exchangeAdapterInvoked false. The id comes from the session id, so a rewrite keeps the same
     * id.
     */
    public static PaperExecutionArtifact from(PaperExecutionSession session, PaperSessionReport report, Instant generatedAt) {
        return new PaperExecutionArtifact(
                "paper-execution-artifact-" + session.sessionId(),
                session,
                report,
                true,
                false,
                false,
                false,
                true,
                generatedAt
        );
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }
}
