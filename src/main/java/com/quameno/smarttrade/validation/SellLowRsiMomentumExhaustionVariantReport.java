/*
 * Outcome of one variant in the sell 5m low-RSI momentum versus exhaustion study: candidate,
 * accepted, rejected and trade counts, net PnL and per-trade ratios, the worst loss, MFE, MAE and
 * VWAP-distance averages, and breakdowns by exit reason and by reject reason.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.Map;

public record SellLowRsiMomentumExhaustionVariantReport(
        String variant,
        long candidates,
        long accepted,
        long rejected,
        long trades,
        BigDecimal netPnl,
        BigDecimal expectancy,
        BigDecimal profitFactor,
        BigDecimal feeRatio,
        BigDecimal winRate,
        BigDecimal maxLoss,
        BigDecimal avgMfeAfterCost,
        BigDecimal avgMfeCostCoverageRatio,
        BigDecimal avgMaeBeforeMfe,
        BigDecimal avgAbsDistanceFromVwap,
        Map<String, ExitReasonCostAggregate> exitReasonAggregation,
        Map<String, Long> rejectReasons
) {
    /**
     * Zeroed report for the given variant name, with scale-8 zeros and empty immutable maps.
     */
    public static SellLowRsiMomentumExhaustionVariantReport empty(String variant) {
        BigDecimal zero = BigDecimal.ZERO.setScale(8);
        return new SellLowRsiMomentumExhaustionVariantReport(
                variant,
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
                Map.of(),
                Map.of()
        );
    }
}
