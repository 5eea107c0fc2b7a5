/*
 * Input to the comparison engine: an optional comparison id, the versions to compare, and the
 * request time. A blank id becomes empty, so the engine generates one. A null item list becomes
 * empty, which the engine reports as INSUFFICIENT_DATA.
 */
package com.quameno.smarttrade.research.comparison;

import com.quameno.smarttrade.lab.paper.RunComparisonArtifact;
import com.quameno.smarttrade.lab.paper.StrategyMetricsArtifact;
import com.quameno.smarttrade.lab.paper.StrategyScoreArtifact;
import com.quameno.smarttrade.research.version.ResearchVersionArtifact;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record ResearchVersionComparisonRequest(
        String comparisonId,
        List<InputItem> items,
        Instant requestedAt
) {

    public ResearchVersionComparisonRequest {
        comparisonId = normalize(comparisonId);
        items = items == null ? List.of() : List.copyOf(items);
        requestedAt = Objects.requireNonNull(requestedAt, "requestedAt");
    }

    /**
     * Same as the canonical constructor, including its normalization.
     */
    public static ResearchVersionComparisonRequest of(String comparisonId, List<InputItem> items, Instant requestedAt) {
        return new ResearchVersionComparisonRequest(comparisonId, items, requestedAt);
    }

    /**
     * One version with its required metrics and score. runComparison may be null, and the engine's
     * safety check then skips it.
     */
    public record InputItem(
            ResearchVersionArtifact researchVersion,
            StrategyMetricsArtifact strategyMetrics,
            StrategyScoreArtifact strategyScore,
            RunComparisonArtifact runComparison
    ) {

        public InputItem {
            researchVersion = Objects.requireNonNull(researchVersion, "researchVersion");
            strategyMetrics = Objects.requireNonNull(strategyMetrics, "strategyMetrics");
            strategyScore = Objects.requireNonNull(strategyScore, "strategyScore");
        }
    }

    private static String normalize(String value) {
        return value == null || value.isBlank() ? "" : value.trim();
    }
}
