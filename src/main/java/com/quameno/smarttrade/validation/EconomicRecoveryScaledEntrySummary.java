/*
 * Holds the headline conclusions of the scaled-entry experiment: which variant led on net PnL,
 * expectancy, fee ratio and maximum loss, whether any score bucket was profitable, and the
 * suggested next experiment.
 */
package com.quameno.smarttrade.validation;

public record EconomicRecoveryScaledEntrySummary(
        String bestVariantByNetPnl,
        String bestVariantByExpectancy,
        String bestVariantByFeeRatio,
        String safestVariantByMaxLoss,
        boolean whetherAnyScoreBucketIsProfitable,
        String recommendedNextExperiment
) {
    public static EconomicRecoveryScaledEntrySummary empty() {
        return new EconomicRecoveryScaledEntrySummary(
                "NONE",
                "NONE",
                "NONE",
                "NONE",
                false,
                "AMPLIAR_AMOSTRA_LAB"
        );
    }
}
