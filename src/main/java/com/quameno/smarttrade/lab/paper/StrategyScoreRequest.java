/*
 * Input to StrategyScoreEngine.score: an optional score id and the strategy metrics to score. A
 * blank id becomes empty text, which makes the engine derive one from its clock.
 */
package com.quameno.smarttrade.lab.paper;

public record StrategyScoreRequest(
        String scoreId,
        StrategyMetricsArtifact strategyMetrics
) {

    public StrategyScoreRequest {
        scoreId = scoreId == null || scoreId.isBlank() ? "" : scoreId.trim();
    }

    /**
     * Leaves scoreId empty, so the engine generates one.
     */
    public static StrategyScoreRequest of(StrategyMetricsArtifact strategyMetrics) {
        return new StrategyScoreRequest(null, strategyMetrics);
    }
}
