/*
 * Holds three yes/no verdicts about shadow SELL results under a mirror policy, plus a recommended
 * next experiment; empty() gives all false with a default experiment code.
 */
package com.quameno.smarttrade.validation;

public record ShadowSellOperationalMirrorSummary(
        boolean whetherSellWouldBeProfitableUnderMirrorPolicy,
        boolean whetherSellPromotionCriteriaAreTooStrict,
        boolean whetherSellRsiFilterIsMainBlockerAfterPromotionGate,
        String recommendedNextExperiment
) {
    public static ShadowSellOperationalMirrorSummary empty() {
        return new ShadowSellOperationalMirrorSummary(
                false,
                false,
                false,
                "COLETAR_AMOSTRA_SELL_5M_SHADOW"
        );
    }
}
