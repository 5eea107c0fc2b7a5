/*
 * Per-variant stability across walk-forward splits: degradation from in-sample, a pass flag,
 * profitable and losing split counts, the worst and best split net PnL, the median and variance of
 * expectancy, and an overfit risk label.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record SellVwapDistanceGuardStabilityReport(
        String variant,
        BigDecimal performanceDegradationFromInSample,
        boolean outOfSamplePass,
        long profitableSplits,
        long losingSplits,
        BigDecimal worstSplitNetPnl,
        BigDecimal bestSplitNetPnl,
        BigDecimal medianSplitExpectancy,
        BigDecimal varianceOfExpectancy,
        String overfitRiskLevel
) {
    /**
     * Zeroed report for one variant; a null riskLevel becomes "UNKNOWN" so that label is never
     * null, while variant is stored as given.
     */
    public static SellVwapDistanceGuardStabilityReport empty(String variant, String riskLevel) {
        return new SellVwapDistanceGuardStabilityReport(
                variant,
                BigDecimal.ZERO.setScale(8),
                false,
                0,
                0,
                BigDecimal.ZERO.setScale(8),
                BigDecimal.ZERO.setScale(8),
                BigDecimal.ZERO.setScale(8),
                BigDecimal.ZERO.setScale(8),
                riskLevel == null ? "UNKNOWN" : riskLevel
        );
    }
}
