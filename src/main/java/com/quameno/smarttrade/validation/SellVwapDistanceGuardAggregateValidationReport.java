/*
 * Aggregate of the monthly results of the sell 5m VWAP distance guard: candidate, accepted,
 * rejected and trade totals, PnL and fee totals, pooled ratios, drawdown across months, the share
 * of positive months, worst, best and median month, a global outlier label and stability score,
 * and a decision with its reason.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record SellVwapDistanceGuardAggregateValidationReport(
        long totalCandidateCount,
        long totalAccepted,
        long totalRejected,
        long totalTradeCount,
        BigDecimal totalNetPnl,
        BigDecimal totalGrossPnl,
        BigDecimal totalFees,
        BigDecimal aggregateExpectancy,
        BigDecimal aggregateProfitFactor,
        BigDecimal aggregateWinRate,
        BigDecimal aggregateFeeRatio,
        BigDecimal aggregateMaxDrawdown,
        BigDecimal monthlyPositiveRate,
        BigDecimal worstMonthNetPnl,
        BigDecimal bestMonthNetPnl,
        BigDecimal monthlyMedianNetPnl,
        String outlierDependencyGlobal,
        BigDecimal stabilityScoreGlobal,
        String decision,
        String decisionReason
) {
    /**
     * No traded month: zero totals, outlier label NONE and decision CONTINUE_SHADOW.
     */
    public static SellVwapDistanceGuardAggregateValidationReport empty() {
        BigDecimal zero = BigDecimal.ZERO.setScale(8);
        return new SellVwapDistanceGuardAggregateValidationReport(
                0,
                0,
                0,
                0,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                "NONE",
                zero,
                "CONTINUE_SHADOW",
                "NO_MONTHLY_TRADES"
        );
    }
}
