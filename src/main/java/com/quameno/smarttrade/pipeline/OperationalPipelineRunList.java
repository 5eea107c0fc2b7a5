/*
 * Holds one listed run with every text field trimmed and null turned into an empty string. A null
 * sortKey becomes the epoch instant, which keeps the list comparator free of nulls and places such
 * runs last in the newest-first order.
 */
package com.quameno.smarttrade.pipeline;

import java.time.Instant;

public record OperationalPipelineRunList(
        String runId,
        String strategyId,
        String symbol,
        String timeframe,
        String pipelineStatus,
        String readinessStatus,
        String sandboxStatus,
        String createdAt,
        Instant sortKey
) {
    public OperationalPipelineRunList {
        runId = defaultText(runId);
        strategyId = defaultText(strategyId);
        symbol = defaultText(symbol);
        timeframe = defaultText(timeframe);
        pipelineStatus = defaultText(pipelineStatus);
        readinessStatus = defaultText(readinessStatus);
        sandboxStatus = defaultText(sandboxStatus);
        createdAt = defaultText(createdAt);
        sortKey = sortKey == null ? Instant.EPOCH : sortKey;
    }

    private static String defaultText(String value) {
        return value == null ? "" : value.trim();
    }
}
