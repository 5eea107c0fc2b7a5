/*
 * Outcome of one VWAP distance guard variant in one window (time window, walk-forward split or
 * month) of the sell 5m out-of-sample study: candidate, accepted, rejected and trade counts, PnL
 * and fee totals, per-trade ratios, loss and drawdown, median trade, top-trade contributions with
 * an outlier label and a stability score, MFE and VWAP-distance averages, and breakdowns by exit
 * reason and by reject reason.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.Map;

public record SellVwapDistanceGuardOutOfSampleVariantReport(
        String window,
        String variant,
        long candidates,
        long accepted,
        long rejected,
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
        BigDecimal medianTrade,
        BigDecimal avgNetPnlPerTrade,
        BigDecimal topTradeContribution,
        BigDecimal top3TradeContribution,
        String outlierDependency,
        BigDecimal stabilityScore,
        BigDecimal avgMfeAfterCost,
        BigDecimal avgMfeCostCoverageRatio,
        BigDecimal avgDistanceFromVwapAtr,
        Map<String, ExitReasonCostAggregate> exitReasonAggregation,
        Map<String, Long> rejectReasons
) {
    /**
     * Zeroed report for the given window and variant, with scale-8 zeros, outlier label NONE and
     * empty immutable maps.
     */
    public static SellVwapDistanceGuardOutOfSampleVariantReport empty(String window, String variant) {
        BigDecimal zero = BigDecimal.ZERO.setScale(8);
        return new SellVwapDistanceGuardOutOfSampleVariantReport(
                window,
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
                zero,
                zero,
                zero,
                "NONE",
                zero,
                zero,
                zero,
                zero,
                Map.of(),
                Map.of()
        );
    }
}
