/*
 * Outcome of one variant of the shadow SELL mirror audit: candidate, signal and trade counts, net
 * PnL and per-trade ratios, the worst loss, MFE averages, and breakdowns by exit reason and by
 * reject reason.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.Map;

public record ShadowSellOperationalMirrorVariantReport(
        String variant,
        long candidates,
        long signals,
        long trades,
        BigDecimal netPnl,
        BigDecimal expectancy,
        BigDecimal profitFactor,
        BigDecimal feeRatio,
        BigDecimal winRate,
        BigDecimal maxLoss,
        BigDecimal avgMfeAfterCost,
        BigDecimal avgMfeCostCoverageRatio,
        Map<String, ExitReasonCostAggregate> exitReasonAggregation,
        Map<String, Long> rejectReasonAggregation
) {
    /**
     * Zeroed report for the given variant name, with scale-8 zeros and empty immutable maps.
     */
    public static ShadowSellOperationalMirrorVariantReport empty(String variant) {
        BigDecimal zero = BigDecimal.ZERO.setScale(8);
        return new ShadowSellOperationalMirrorVariantReport(
                variant,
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
                Map.of(),
                Map.of()
        );
    }
}
