/*
 * Input to RunComparisonEngine.compare: an optional comparison id plus metrics and score lists
 * paired by index. Null lists become empty, and a blank id becomes empty text, which makes the
 * engine generate one.
 */
package com.quameno.smarttrade.lab.paper;

import java.util.List;

public record RunComparisonRequest(
        String comparisonId,
        List<StrategyMetricsArtifact> strategyMetrics,
        List<StrategyScoreArtifact> strategyScores) {

    public RunComparisonRequest {
        comparisonId = defaultText(comparisonId, "");
        strategyMetrics = strategyMetrics == null ? List.of() : List.copyOf(strategyMetrics);
        strategyScores = strategyScores == null ? List.of() : List.copyOf(strategyScores);
    }

    public static RunComparisonRequest of(
            List<StrategyMetricsArtifact> strategyMetrics,
            List<StrategyScoreArtifact> strategyScores) {
        // Leaves the id unset so the engine derives it from its clock.
        return new RunComparisonRequest(null, strategyMetrics, strategyScores);
    }

    private static String defaultText(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }
}
