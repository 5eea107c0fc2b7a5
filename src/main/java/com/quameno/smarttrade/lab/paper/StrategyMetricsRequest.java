/*
 * Carries the input for StrategyMetricsEngine and normalises it so that no component is ever null:
 * text becomes trimmed or empty, and the run list becomes an unmodifiable copy.
 */
package com.quameno.smarttrade.lab.paper;

import java.util.List;

public record StrategyMetricsRequest(
        String metricsId,
        String strategyId,
        List<PaperPnlMetricsArtifact> paperPnlMetrics
) {

    public StrategyMetricsRequest {
        metricsId = defaultText(metricsId, "");
        strategyId = defaultText(strategyId, "");
        // Copying means later changes to the caller's list do not reach the engine.
        paperPnlMetrics = paperPnlMetrics == null ? List.of() : List.copyOf(paperPnlMetrics);
    }

    /**
     * Leaves metricsId empty, so the engine generates one.
     */
    public static StrategyMetricsRequest of(String strategyId, List<PaperPnlMetricsArtifact> paperPnlMetrics) {
        return new StrategyMetricsRequest(null, strategyId, paperPnlMetrics);
    }

    private static String defaultText(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }
}
