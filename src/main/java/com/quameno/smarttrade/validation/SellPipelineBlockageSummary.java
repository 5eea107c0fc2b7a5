/*
 * Immutable summary of why sell candidates stall: a primary and a secondary blocker label, two
 * yes/no verdicts and the next experiment to run.
 */
package com.quameno.smarttrade.validation;

public record SellPipelineBlockageSummary(
        String primarySellBlocker,
        String secondarySellBlocker,
        boolean whetherSellCandidatesAreEconomicallyValid,
        boolean whetherSellIsBlockedByPolicyMismatch,
        String recommendedNextExperiment
) {
    /**
     * No-sample default: both blockers are "NONE" and both verdicts are false.
     */
    public static SellPipelineBlockageSummary empty() {
        return new SellPipelineBlockageSummary(
                "NONE",
                "NONE",
                false,
                false,
                "COLETAR_AMOSTRA_SELL_ECONOMICA"
        );
    }
}
