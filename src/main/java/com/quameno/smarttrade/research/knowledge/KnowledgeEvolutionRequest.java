/*
 * Input record for KnowledgeEvolutionEngine.consolidate, checked in its compact constructor. Both
 * ids must be non-blank and are trimmed, and both artifacts and requestedAt must be non-null.
 */
package com.quameno.smarttrade.research.knowledge;

import com.quameno.smarttrade.research.comparison.ResearchVersionComparisonArtifact;
import com.quameno.smarttrade.research.score.StrategyScoreEvolutionArtifact;
import com.quameno.smarttrade.research.version.ResearchVersionArtifact;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record KnowledgeEvolutionRequest(
        String knowledgeEvolutionId,
        String packageId,
        List<ResearchVersionArtifact> researchVersions,
        StrategyScoreEvolutionArtifact scoreEvolution,
        ResearchVersionComparisonArtifact researchVersionComparison,
        Instant requestedAt
) {
    public KnowledgeEvolutionRequest {
        knowledgeEvolutionId = requireText(knowledgeEvolutionId, "knowledgeEvolutionId");
        packageId = requireText(packageId, "packageId");
        // A null version list becomes empty, which the engine reports as insufficient evidence; a
        // given list is copied, so later changes by the caller have no effect.
        researchVersions = researchVersions == null ? List.of() : List.copyOf(researchVersions);
        scoreEvolution = Objects.requireNonNull(scoreEvolution, "scoreEvolution");
        researchVersionComparison = Objects.requireNonNull(researchVersionComparison, "researchVersionComparison");
        requestedAt = Objects.requireNonNull(requestedAt, "requestedAt");
    }

    /**
     * Throws IllegalArgumentException naming the field, so a bad request fails at construction
     * rather than inside the engine.
     */
    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }
}
