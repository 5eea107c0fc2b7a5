/*
 * Immutable record of one research version whose compact constructor trims and checks every field.
 * Required text must be non-blank, optional text becomes an empty string, and the status must
 * agree with the parent id and lineage depth. ResearchVersionEngine builds these from requests.
 */
package com.quameno.smarttrade.research.version;

import java.time.Instant;
import java.util.Objects;

public record ResearchVersionArtifact(
        String researchVersionId,
        String packageId,
        String versionLabel,
        String parentVersionId,
        String hypothesis,
        String reason,
        ResearchVersionStatus status,
        int lineageDepth,
        Instant createdAt
) {

    public ResearchVersionArtifact {
        researchVersionId = requireText(researchVersionId, "researchVersionId");
        packageId = requireText(packageId, "packageId");
        versionLabel = requireText(versionLabel, "versionLabel");
        // A null or blank parent becomes "", so the status checks below can call isBlank without a
        // null check.
        parentVersionId = normalize(parentVersionId);
        hypothesis = requireText(hypothesis, "hypothesis");
        reason = normalize(reason);
        status = Objects.requireNonNull(status, "status");
        if (lineageDepth < 0) {
            throw new IllegalArgumentException("lineageDepth must not be negative");
        }
        // ROOT needs no parent and depth 0, and DERIVED needs a parent, though its depth is not
        // compared with the parent's. DRAFT passes with or without a parent.
        if (status == ResearchVersionStatus.ROOT && !parentVersionId.isBlank()) {
            throw new IllegalArgumentException("ROOT research version must not have parentVersionId");
        }
        if (status == ResearchVersionStatus.ROOT && lineageDepth != 0) {
            throw new IllegalArgumentException("ROOT research version lineageDepth must be zero");
        }
        if (status == ResearchVersionStatus.DERIVED && parentVersionId.isBlank()) {
            throw new IllegalArgumentException("DERIVED research version must have parentVersionId");
        }
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    /**
     * Used for optional fields: null and whitespace-only input both become "", for example "  "
     * gives "".
     */
    private static String normalize(String value) {
        return value == null || value.isBlank() ? "" : value.trim();
    }
}
