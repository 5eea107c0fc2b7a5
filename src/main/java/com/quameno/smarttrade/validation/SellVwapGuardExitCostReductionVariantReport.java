/*
 * Aggregated outcome of one exit variant. It holds candidate, accepted and rejected counts, trade
 * count, PnL, fee and per-trade averages, and move capture against break-even. It also counts
 * trades above three fee-ratio thresholds and breaks results down by exit reason and by reject
 * reason.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.Map;

public record SellVwapGuardExitCostReductionVariantReport(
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
        BigDecimal avgBarsHeld,
        BigDecimal avgGrossPnlPerTrade,
        BigDecimal avgNetPnlPerTrade,
        BigDecimal avgFeePerTrade,
        BigDecimal avgActualMoveCaptured,
        BigDecimal avgBreakEvenMoveRequired,
        BigDecimal avgMoveCaptureVsBreakEven,
        long tradesWithFeeRatioAbove_0_50,
        long tradesWithFeeRatioAbove_0_75,
        long tradesWithFeeRatioAbove_1_00,
        Map<String, ExitReasonCostAggregate> exitReasonAggregation,
        Map<String, Long> rejectReasonAggregation
) {
    /**
     * Zeroed report for the given variant name: all counts are 0 and all sixteen decimals share
     * one scale-8 zero. Both breakdown maps are immutable Map.of() instances, so callers must
     * build new maps rather than add to these.
     */
    public static SellVwapGuardExitCostReductionVariantReport empty(String variant) {
        BigDecimal zero = BigDecimal.ZERO.setScale(8);
        // Arguments are positional, so adding or reordering a component means editing this call at
        // the matching spot; swapping two decimals would still compile.
        return new SellVwapGuardExitCostReductionVariantReport(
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
                zero,
                zero,
                zero,
                0,
                0,
                0,
                Map.of(),
                Map.of()
        );
    }
}
