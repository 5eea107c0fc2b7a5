/*
 * Aggregated results of a strategy's runs: counts, money totals, win rate, best and worst run, and
 * a consistency label. The compact constructor requires non-blank trimmed ids, non-negative
 * counters, and a non-null status and timestamp. Null amounts become zero, with trailing zeros
 * stripped. Unlike RunComparisonArtifact, it keeps the simulated and live flags as given, which is
 * why RunComparisonEngine checks them itself.
 */
package com.quameno.smarttrade.lab.paper;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Objects;

public record StrategyMetricsArtifact(
        String metricsId,
        String strategyId,
        int sampleSize,
        int totalTrades,
        BigDecimal totalNetPnl,
        BigDecimal totalFees,
        BigDecimal totalSlippage,
        BigDecimal aggregatedWinRate,
        BigDecimal averageNetPnlPerRun,
        BigDecimal bestRunNetPnl,
        BigDecimal worstRunNetPnl,
        int profitableRuns,
        int losingRuns,
        StrategyMetricsConsistencyStatus consistencyStatus,
        Instant generatedAt,
        boolean simulated,
        boolean live) {

    public StrategyMetricsArtifact {
        metricsId = requireText(metricsId, "metricsId");
        strategyId = requireText(strategyId, "strategyId");
        // Zero counters are accepted, so an artifact can describe a strategy with no runs yet.
        if (sampleSize < 0 || totalTrades < 0 || profitableRuns < 0 || losingRuns < 0) {
            throw new IllegalArgumentException("strategy metrics counters must not be negative");
        }
        // A null amount becomes zero rather than failing, so partial metrics can still be built
        // and compared; 5.00 is stored as 5.
        totalNetPnl = money(totalNetPnl);
        totalFees = money(totalFees);
        totalSlippage = money(totalSlippage);
        aggregatedWinRate = rate(aggregatedWinRate);
        averageNetPnlPerRun = money(averageNetPnlPerRun);
        bestRunNetPnl = money(bestRunNetPnl);
        worstRunNetPnl = money(worstRunNetPnl);
        consistencyStatus = Objects.requireNonNull(consistencyStatus, "consistencyStatus");
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt");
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
