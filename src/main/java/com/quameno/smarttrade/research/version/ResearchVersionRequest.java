/*
 * Immutable input to ResearchVersionEngine: the version to create, its optional parent, the
 * requested status and the versions already known for the uniqueness check. The compact
 * constructor trims required text, rejects blanks and nulls, and copies the existing list. The
 * root, derived and draft factories fix the status and parent so callers do not set them by hand.
 * The parent is not checked against the status here; the engine and the artifact do that.
 */
package com.quameno.smarttrade.research.version;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record ResearchVersionRequest(
        String researchVersionId,
        String packageId,
        String versionLabel,
        ResearchVersionArtifact parentVersion,
        String hypothesis,
        String reason,
        ResearchVersionStatus requestedStatus,
        List<ResearchVersionArtifact> existingVersions,
        Instant requestedAt
) {

    public ResearchVersionRequest {
        researchVersionId = requireText(researchVersionId, "researchVersionId");
        packageId = requireText(packageId, "packageId");
        versionLabel = requireText(versionLabel, "versionLabel");
        hypothesis = requireText(hypothesis, "hypothesis");
        reason = normalize(reason);
        requestedStatus = Objects.requireNonNull(requestedStatus, "requestedStatus");
        // Null becomes an empty list. List.copyOf returns an unmodifiable copy and throws on null
        // elements, so later changes to the caller's list cannot alter the uniqueness check.
        existingVersions = existingVersions == null ? List.of() : List.copyOf(existingVersions);
        requestedAt = Objects.requireNonNull(requestedAt, "requestedAt");
    }

    /**
     * The parent is always null, as the engine's createRoot requires.
     */
    public static ResearchVersionRequest root(
            String researchVersionId,
            String packageId,
            String versionLabel,
            String hypothesis,
            String reason,
            List<ResearchVersionArtifact> existingVersions,
            Instant requestedAt
    ) {
        return new ResearchVersionRequest(
                researchVersionId,
                packageId,
                versionLabel,
                null,
                hypothesis,
                reason,
                ResearchVersionStatus.ROOT,
                existingVersions,
                requestedAt
        );
    }

    /**
     * The packageId is taken from the parent, so the engine's package check always passes for
     * requests built here.
     */
    public static ResearchVersionRequest derived(
            String researchVersionId,
            ResearchVersionArtifact parentVersion,
            String versionLabel,
            String hypothesis,
            String reason,
            List<ResearchVersionArtifact> existingVersions,
            Instant requestedAt
    ) {
        // Fails with NullPointerException before parentVersion.packageId() is read, instead of the
        // engine's IllegalArgumentException.
        Objects.requireNonNull(parentVersion, "parentVersion");
        return new ResearchVersionRequest(
                researchVersionId,
                parentVersion.packageId(),
                versionLabel,
                parentVersion,
                hypothesis,
                reason,
                ResearchVersionStatus.DERIVED,
                existingVersions,
                requestedAt
        );
    }

    /**
     * The parent may be null; if one is given, packageId must equal the parent's or the engine
     * rejects the request.
     */
    public static ResearchVersionRequest draft(
            String researchVersionId,
            String packageId,
            String versionLabel,
            ResearchVersionArtifact parentVersion,
            String hypothesis,
            String reason,
            List<ResearchVersionArtifact> existingVersions,
            Instant requestedAt
    ) {
        return new ResearchVersionRequest(
                researchVersionId,
                packageId,
                versionLabel,
                parentVersion,
                hypothesis,
                reason,
                ResearchVersionStatus.DRAFT,
                existingVersions,
                requestedAt
        );
    }

    /**
     * These rules match ResearchVersionArtifact, so values pass through unchanged when the engine
     * builds the artifact.
     */
    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    private static String normalize(String value) {
        return value == null || value.isBlank() ? "" : value.trim();
    }
}
