/*
 * Immutable result of comparing research versions: the ranked items, the ids at the top and bottom
 * of that ranking, warnings and a status. The compact constructor requires a non-blank
 * comparisonId, a status and a timestamp. It turns null or blank optional ids into empty strings
 * and stores unmodifiable copies of the lists, so later changes to the caller's lists do not show
 * up here.
 */
package com.quameno.smarttrade.research.comparison;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record ResearchVersionComparisonArtifact(
        String comparisonId,
        String packageId,
        int comparedVersions,
        String bestResearchVersionId,
        String weakestResearchVersionId,
        ResearchVersionComparisonStatus comparisonStatus,
        List<ResearchVersionComparisonItem> ranking,
        List<String> warnings,
        boolean humanReviewRequired,
        Instant generatedAt
) {

    public ResearchVersionComparisonArtifact {
        comparisonId = requireText(comparisonId, "comparisonId");
        packageId = normalize(packageId);
        if (comparedVersions < 0) {
            throw new IllegalArgumentException("comparedVersions must not be negative");
        }
        bestResearchVersionId = normalize(bestResearchVersionId);
        weakestResearchVersionId = normalize(weakestResearchVersionId);
        comparisonStatus = Objects.requireNonNull(comparisonStatus, "comparisonStatus");
        // A null list becomes an empty one, so readers never need to null-check ranking or
        // warnings.
        ranking = ranking == null ? List.of() : List.copyOf(ranking);
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
        // Comparisons always require human review, whatever the caller passes.
        humanReviewRequired = true;
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt");
    }

    /**
     * Returns the trimmed value, so surrounding whitespace never reaches a stored id.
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
