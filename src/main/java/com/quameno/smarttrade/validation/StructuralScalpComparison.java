/*
 * Holds one comparison of structural-scalp trade metrics against thresholds. It carries the
 * measured values, the sample and cost-dominated trade counts, one pass flag per criterion and a
 * recommendation string.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record StructuralScalpComparison(
        BigDecimal expectancy,
        BigDecimal profitFactor,
        BigDecimal feeRatio,
        BigDecimal winRate,
        BigDecimal averageRewardRisk,
        BigDecimal maxDrawdown,
        long sampleSize,
        long costDominatedTrades,
        BigDecimal capturedVsAvailableMoveRatio,
        boolean passesExpectancy,
        boolean passesProfitFactor,
        boolean passesFeeRatio,
        boolean passesWinRate,
        boolean passesAverageRewardRisk,
        boolean passesMinimumSample,
        String recommendation
) {

    /**
     * Returns zeroed metrics with every check failing, plus a fixed recommendation marking the
     * scenario as not structural-scalp.
     */
    public static StructuralScalpComparison empty() {
        return new StructuralScalpComparison(
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                0,
                0,
                BigDecimal.ZERO,
                false,
                false,
                false,
                false,
                false,
                false,
                "NOT_STRUCTURAL_SCALP_SCENARIO"
        );
    }
}
