/*
 * Walk-forward summary: split counts, the positive-validation rate that the comparator treats as
 * higher-is-better, degradation and overfit indicators, and a verdict.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.List;

public record SellVwapGuardWalkForwardReport(
        List<SellVwapGuardWalkForwardSplitReport> splits,
        int splitCount,
        int positiveValidationSplits,
        BigDecimal positiveValidationRate,
        int recurringDegradationSplits,
        boolean overfitSuspected,
        String walkForwardVerdict
) {
    /**
     * Gives no splits, zero counts, a zero rate at scale 8 and verdict NEEDS_MORE_DATA.
     */
    public static SellVwapGuardWalkForwardReport empty() {
        return new SellVwapGuardWalkForwardReport(
                List.of(),
                0,
                0,
                BigDecimal.ZERO.setScale(8),
                0,
                false,
                "NEEDS_MORE_DATA");
    }
}
