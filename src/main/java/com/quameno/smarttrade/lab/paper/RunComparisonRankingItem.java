/*
 * One row of a run comparison ranking, joining a strategy's metrics and its score. The compact
 * constructor requires non-blank trimmed ids, a score from 0 to 100, non-null band and consistency
 * status, and non-negative counts, and it throws on any breach.
 */
package com.quameno.smarttrade.lab.paper;

import java.math.BigDecimal;
import java.util.Objects;

public record RunComparisonRankingItem(
        String metricsId,
        String scoreId,
        String strategyId,
        int score,
        StrategyScoreBand scoreBand,
        BigDecimal totalNetPnl,
        BigDecimal aggregatedWinRate,
        StrategyMetricsConsistencyStatus consistencyStatus,
        int sampleSize,
        int totalTrades) {

    public RunComparisonRankingItem {
        metricsId = requireText(metricsId, "metricsId");
        scoreId = requireText(scoreId, "scoreId");
        strategyId = requireText(strategyId, "strategyId");
        if (score < 0 || score > 100) {
            throw new IllegalArgumentException("score must be between 0 and 100");
        }
        scoreBand = Objects.requireNonNull(scoreBand, "scoreBand");
        // Null amounts and rates become zero with trailing zeros stripped, so 0.500 is stored as
        // 0.5 and equal values are equal under record equality.
        totalNetPnl = money(totalNetPnl);
        aggregatedWinRate = rate(aggregatedWinRate);
        consistencyStatus = Objects.requireNonNull(consistencyStatus, "consistencyStatus");
        if (sampleSize < 0 || totalTrades < 0) {
            throw new IllegalArgumentException("sampleSize and totalTrades must not be negative");
        }
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    private static BigDecimal money(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.stripTrailingZeros();
    }

    private static BigDecimal rate(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.stripTrailingZeros();
    }
}
