/*
 * Summary of the executable candidate plans of one strategy-profile scenario: how many plans were
 * generated, executable and rejected by profile, risk or cost, how many trades followed, the
 * average executable reward-risk and net reward and risk, the win rate needed to break even, the
 * scenario's payoff, fee ratio, expectancy and profit factor, and the promotion verdict with its
 * reason and the rejection-reason tallies.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.Map;

public record ProfileExecutablePlanReport(
        int candidatesGenerated,
        int executablePlansCreated,
        int rejectedByProfile,
        int rejectedByRisk,
        int rejectedByCost,
        int tradesExecuted,
        BigDecimal avgExecutableRR,
        BigDecimal avgNetRewardPct,
        BigDecimal avgNetRiskPct,
        BigDecimal payoffRatio,
        BigDecimal requiredWinRateToBreakEven,
        BigDecimal feeRatio,
        BigDecimal expectancyNet,
        BigDecimal profitFactor,
        boolean promotable,
        String promotionReason,
        Map<String, Long> rejectionReasons
) {
    /**
     * Report for a scenario without executable plans: zero counts and figures, not promotable,
     * reason NO_EXECUTABLE_PLANS and no rejection reasons.
     */
    public static ProfileExecutablePlanReport empty() {
        return new ProfileExecutablePlanReport(
                0,
                0,
                0,
                0,
                0,
                0,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                false,
                "NO_EXECUTABLE_PLANS",
                Map.of()
        );
    }
}
