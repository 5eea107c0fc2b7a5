/*
 * Conclusions of the exit cost study: the best variant under four metrics, a fee-ratio threshold
 * flag, whether net PnL stays positive, whether cost still blocks promotion, the main cause and a
 * next step.
 */
package com.quameno.smarttrade.validation;

public record SellVwapGuardExitCostReductionSummary(
        String bestVariantByNetPnl,
        String bestVariantByFeeRatio,
        String bestVariantByExpectancy,
        String bestVariantByProfitFactor,
        boolean whetherAnyVariantReducesFeeRatioBelow_0_60,
        boolean whetherAnyVariantKeepsNetPnlPositive,
        boolean whetherCostStillBlocksPromotion,
        String mainCauseOfHighFeeRatio,
        String recommendedNextExperiment
) {
    /**
     * Unlike the other flags, whetherCostStillBlocksPromotion defaults to true, so an empty study
     * reads as blocked.
     */
    public static SellVwapGuardExitCostReductionSummary empty() {
        return new SellVwapGuardExitCostReductionSummary(
                "NONE",
                "NONE",
                "NONE",
                "NONE",
                false,
                false,
                true,
                "NO_SAMPLE",
                "INGEST_MORE_FORWARD_SAMPLE_BEFORE_PROMOTION"
        );
    }
}
