/*
 * Verdict block for the RSI study: the best variant by three metrics, the best and worst RSI
 * bucket, two yes/no conclusions and a next step.
 */
package com.quameno.smarttrade.validation;

public record SellRsiStructuralStudySummary(
        String bestSellRsiVariantByNetPnl,
        String bestSellRsiVariantByExpectancy,
        String bestSellRsiVariantByFeeRatio,
        String bestRsiBucket,
        String worstRsiBucket,
        boolean whetherCurrentSellRsiIsOverRestrictive,
        boolean whetherRsiShouldBeVetoOnlyForSell5m,
        String recommendedNextExperiment
) {
    /**
     * No-sample placeholder: every name is "NONE", both conclusions are false, and the next step
     * names the missing sample.
     */
    public static SellRsiStructuralStudySummary empty() {
        return new SellRsiStructuralStudySummary(
                "NONE",
                "NONE",
                "NONE",
                "NONE",
                "NONE",
                false,
                false,
                "NO_SELL_5M_RSI_STRUCTURAL_SAMPLE_AVAILABLE"
        );
    }
}
