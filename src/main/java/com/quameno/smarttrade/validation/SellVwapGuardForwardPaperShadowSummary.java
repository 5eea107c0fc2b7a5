/*
 * Holds the verdict of a forward paper shadow run as four yes/no flags, the best and worst exit
 * reasons and a suggested next experiment.
 */
package com.quameno.smarttrade.validation;

public record SellVwapGuardForwardPaperShadowSummary(
        boolean whetherForwardShadowPasses,
        boolean whetherFeeRatioIsAcceptable,
        boolean whetherExitPolicyNeedsAdjustment,
        boolean whetherCostBlocksPromotion,
        String bestExitReason,
        String worstExitReason,
        String recommendedNextExperiment
) {
    /**
     * With no data every pass flag is false and whetherCostBlocksPromotion is true, so an empty
     * summary never reads as ready to promote.
     */
    public static SellVwapGuardForwardPaperShadowSummary empty() {
        return new SellVwapGuardForwardPaperShadowSummary(
                false,
                false,
                false,
                true,
                "NONE",
                "NONE",
                "RUN_SELL_5M_VWAP_GUARD_FORWARD_PAPER_SHADOW_AFTER_MORE_HISTORY"
        );
    }
}
