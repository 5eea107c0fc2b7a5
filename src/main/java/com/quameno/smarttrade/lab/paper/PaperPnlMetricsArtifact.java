/*
 * Holds the immutable PnL summary for one strategy's paper fills. The compact constructor enforces
 * its rules: IDs must be non-blank and are trimmed, the run ID defaults to empty, and trade
 * counters must not be negative. Null amounts become zero and all amounts have trailing zeros
 * stripped. Bad input fails fast with IllegalArgumentException or NullPointerException.
 */
package com.quameno.smarttrade.lab.paper;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Objects;

public record PaperPnlMetricsArtifact(
        String metricsId,
        String strategyId,
        String laboratoryRunId,
        int numberOfTrades,
        int winningTrades,
        int losingTrades,
        BigDecimal grossProfit,
        BigDecimal grossLoss,
        BigDecimal totalFees,
        BigDecimal totalSlippage,
        BigDecimal netPnl,
        BigDecimal winRate,
        BigDecimal averageWin,
        BigDecimal averageLoss,
        boolean simulated,
        boolean live,
        Instant generatedAt
) {

    public PaperPnlMetricsArtifact {
        metricsId = requireText(metricsId, "metricsId");
        strategyId = requireText(strategyId, "strategyId");
        laboratoryRunId = defaultText(laboratoryRunId, "");
        // Each counter is checked only against zero. Their sums are not compared with
        // numberOfTrades.
        if (numberOfTrades < 0 || winningTrades < 0 || losingTrades < 0) {
            throw new IllegalArgumentException("trade counters must not be negative");
        }
        // Stripping trailing zeros means 1.50 is stored as 1.5. A null amount is stored as zero
        // rather than rejected.
        grossProfit = money(grossProfit);
        grossLoss = money(grossLoss);
        totalFees = money(totalFees);
        totalSlippage = money(totalSlippage);
        netPnl = money(netPnl);
        // winRate is a fraction such as 0.66666667, not a percentage. It goes through the same
        // normalization as the money fields.
        winRate = rate(winRate);
        averageWin = money(averageWin);
        averageLoss = money(averageLoss);
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt");
    }

    private static String requireText(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(fieldName + " must not be blank");
        }
        return value.trim();
    }

    private static String defaultText(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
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
