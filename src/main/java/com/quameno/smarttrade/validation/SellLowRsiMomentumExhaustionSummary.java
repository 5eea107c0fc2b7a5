/*
 * Study conclusions: the variant names that led on net PnL, expectancy and profit factor, the
 * worst exhaustion and best momentum flags, and two yes-or-no recommendations.
 */
package com.quameno.smarttrade.validation;

public record SellLowRsiMomentumExhaustionSummary(
        String bestVariantByNetPnl,
        String bestVariantByExpectancy,
        String bestVariantByProfitFactor,
        String worstExhaustionFlag,
        String bestMomentumFlag,
        boolean whetherLowRsiShouldBeAllowedForSell5m,
        boolean whetherLowRsiNeedsExhaustionGuard,
        String recommendedNextExperiment
) {
    /**
     * Uses NONE for every name and false for both recommendations, so a report with no sample
     * draws no conclusion.
     */
    public static SellLowRsiMomentumExhaustionSummary empty() {
        return new SellLowRsiMomentumExhaustionSummary(
                "NONE",
                "NONE",
                "NONE",
                "NONE",
                "NONE",
                false,
                false,
                "NO_SELL_LOW_RSI_SAMPLE_AVAILABLE"
        );
    }
}
