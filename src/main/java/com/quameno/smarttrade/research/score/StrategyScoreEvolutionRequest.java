/*
 * Input for StrategyScoreEvolutionEngine.consolidate, holding an id, the batch run the scores come
 * from, and pairs of a research version with its strategy score.
 */
package com.quameno.smarttrade.research.score;

import com.quameno.smarttrade.lab.paper.StrategyScoreArtifact;
import com.quameno.smarttrade.research.batchpaper.BatchPaperAutomationArtifact;
import com.quameno.smarttrade.research.version.ResearchVersionArtifact;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record StrategyScoreEvolutionRequest(
        String evolutionId,
        BatchPaperAutomationArtifact batchPaperAutomation,
        List<InputItem> items,
        Instant requestedAt
) {
    public StrategyScoreEvolutionRequest {
        evolutionId = requireText(evolutionId, "evolutionId");
        batchPaperAutomation = Objects.requireNonNull(batchPaperAutomation, "batchPaperAutomation");
        // A null list becomes empty, which the engine reports as EMPTY once the batch itself is
        // usable; a given list is copied.
        items = items == null ? List.of() : List.copyOf(items);
        requestedAt = Objects.requireNonNull(requestedAt, "requestedAt");
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    public record InputItem(
            ResearchVersionArtifact researchVersion,
            StrategyScoreArtifact strategyScore
    ) {
        /**
         * Both halves of a pair are required, so the engine reads the version and the score
         * without null checks.
         */
        public InputItem {
            researchVersion = Objects.requireNonNull(researchVersion, "researchVersion");
            strategyScore = Objects.requireNonNull(strategyScore, "strategyScore");
        }
    }
}
