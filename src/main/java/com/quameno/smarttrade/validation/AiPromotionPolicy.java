/*
 * Thresholds for AiPromotionGate: a minimum sample count, minimums for each ratio and rate, a
 * maximum false-positive rate, and whether average MFE must exceed average MAE.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record AiPromotionPolicy(
        int minSamples,
        BigDecimal minMfeMaeRatio,
        BigDecimal minReachedRR1Rate,
        BigDecimal minReachedRR15Rate,
        BigDecimal minRealizedRewardRisk,
        BigDecimal minCostCoverageRatio,
        BigDecimal maxFalsePositiveRate,
        boolean requirePositiveAfterCost
) {
    /**
     * Rates are fractions from 0 to 1; for example, 0.55 means at least 55 percent of samples
     * reached RR1.
     */
    public static AiPromotionPolicy conservativeDefault() {
        return new AiPromotionPolicy(
                30,
                new BigDecimal("1.20"),
                new BigDecimal("0.55"),
                new BigDecimal("0.35"),
                new BigDecimal("1.00"),
                new BigDecimal("1.00"),
                new BigDecimal("0.35"),
                true
        );
    }
}
