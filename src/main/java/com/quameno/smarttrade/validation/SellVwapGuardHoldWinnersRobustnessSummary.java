/*
 * Gives the study's conclusion: the best variant overall and out of sample, five yes/no findings
 * about which exit styles help, an overfit risk label and the next suggested experiment.
 */
package com.quameno.smarttrade.validation;

public record SellVwapGuardHoldWinnersRobustnessSummary(
        String bestVariantOverall,
        String bestVariantOutOfSample,
        boolean whetherHoldWinnersGeneralizes,
        boolean whetherConservativeIsSafer,
        boolean whetherAggressiveOverholds,
        boolean whetherGivebackCapImprovesRobustness,
        boolean whetherStructureInvalidationImprovesRobustness,
        String overfitRiskLevel,
        String recommendedNextExperiment
) {
    /**
     * Defaults to NONE for both variants, false for every finding and a HIGH_NO_SAMPLE risk label.
     */
    public static SellVwapGuardHoldWinnersRobustnessSummary empty() {
        return new SellVwapGuardHoldWinnersRobustnessSummary(
                "NONE",
                "NONE",
                false,
                false,
                false,
                false,
                false,
                "HIGH_NO_SAMPLE",
                "INGEST_MORE_SELL_5M_FORWARD_SAMPLE"
        );
    }
}
