/*
 * Holds one variant's results in one window: trade count, PnL and fee totals, ratio metrics, loss
 * and drawdown, MFE capture and giveback averages, a count of trades with fee ratio above one,
 * per-exit-reason cost aggregates, and counts of how holding changed winners.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.Map;

public record SellVwapGuardHoldWinnersRobustnessVariantReport(
        String windowLabel,
        String variant,
        long trades,
        BigDecimal netPnl,
        BigDecimal grossPnl,
        BigDecimal totalFees,
        BigDecimal expectancy,
        BigDecimal profitFactor,
        BigDecimal feeRatio,
        BigDecimal winRate,
        BigDecimal maxLoss,
        BigDecimal maxDrawdown,
        BigDecimal avgBarsHeld,
        BigDecimal avgMfeAfterCost,
        BigDecimal avgMfeCapturedPercent,
        BigDecimal avgGivebackPercent,
        long tradesWithFeeRatioAbove_1_00,
        Map<String, ExitReasonCostAggregate> exitReasonAggregation,
        BigDecimal avgMfe,
        BigDecimal avgRealizedProfit,
        BigDecimal avgMfeCapturePercent,
        BigDecimal avgGivebackFromMfe,
        long winnersHeldLongerCount,
        long winnersTurnedLosersCount,
        long winnersImprovedByHoldingCount,
        long winnersDamagedByHoldingCount
) {
    public static SellVwapGuardHoldWinnersRobustnessVariantReport empty(String windowLabel, String variant) {
        // Zeros carry scale 8; BigDecimal.equals compares scale too, so compareTo is the
        // dependable test against other zero values.
        BigDecimal zero = BigDecimal.ZERO.setScale(8);
        // Arguments follow component order exactly; with so many BigDecimal and long slots side by
        // side, a reordered component would still compile but silently shift values.
        return new SellVwapGuardHoldWinnersRobustnessVariantReport(
                windowLabel,
                variant,
                0L,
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
                zero,
                0L,
                Map.of(),
                zero,
                zero,
                zero,
                zero,
                0L,
                0L,
                0L,
                0L
        );
    }
}
