/*
 * Immutable result of a knowledge-evolution consolidation, whose compact constructor normalises
 * every input. After construction the identifiers are trimmed, trend, status and timestamp are
 * non-null, and all lists are unmodifiable. Required text fields throw IllegalArgumentException
 * when blank, while the three version ids fall back to an empty string.
 */
package com.quameno.smarttrade.research.knowledge;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record KnowledgeEvolutionArtifact(
        String knowledgeEvolutionId,
        String packageId,
        String bestResearchVersionId,
        String weakestResearchVersionId,
        String latestResearchVersionId,
        KnowledgeEvolutionTrend trend,
        String recommendation,
        List<String> supportingResearchVersions,
        List<String> supportingComparisons,
        List<String> supportingScores,
        KnowledgeEvolutionStatus status,
        List<String> warnings,
        boolean humanReviewRequired,
        Instant generatedAt
) {
    public KnowledgeEvolutionArtifact {
        knowledgeEvolutionId = requireText(knowledgeEvolutionId, "knowledgeEvolutionId");
        packageId = requireText(packageId, "packageId");
        bestResearchVersionId = defaultText(bestResearchVersionId, "");
        weakestResearchVersionId = defaultText(weakestResearchVersionId, "");
        latestResearchVersionId = defaultText(latestResearchVersionId, "");
        trend = Objects.requireNonNull(trend, "trend");
        recommendation = requireText(recommendation, "recommendation");
        // A null list becomes an empty one, and a given list is copied with List.copyOf, so later
        // changes by the caller do not reach the record; List.copyOf also throws on null elements.
        supportingResearchVersions = supportingResearchVersions == null ? List.of() : List.copyOf(supportingResearchVersions);
        supportingComparisons = supportingComparisons == null ? List.of() : List.copyOf(supportingComparisons);
        supportingScores = supportingScores == null ? List.of() : List.copyOf(supportingScores);
        status = Objects.requireNonNull(status, "status");
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
        // The passed argument is ignored, so every instance reports that human review is required.
        humanReviewRequired = true;
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt");
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    private static String defaultText(String value, String defaultValue) {
        return value == null || value.isBlank() ? defaultValue : value.trim();
    }
}
