/*
 * Carries the soft-confirmation outcome, starter sizing and add permissions that
 * HybridBreakoutGate decides. The compact constructor bounds the exposure and freezes the reasons
 * list.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/** Result produced from one detector assessment and one soft evaluation. */
public record HybridBreakoutDecision(
        boolean softConfirmationApplicable,
        boolean softConfirmationApproved,
        boolean softConfirmationStrong,
        int softConfirmationScore,
        String softConfirmationReasonCode,
        int softConfirmationEntryIndex,
        String detectorVsSoftConfirmation,
        boolean starterAllowed,
        boolean microProbeOnly,
        BigDecimal starterExposureFraction,
        boolean add1Allowed,
        boolean add2Allowed,
        String starterDecision,
        String scaleInDecision,
        List<String> reasons
) {
    /**
     * List.copyOf gives an immutable list and throws if any reason is null.
     */
    public HybridBreakoutDecision {
        starterExposureFraction = unit(starterExposureFraction);
        reasons = reasons == null ? List.of() : List.copyOf(reasons);
    }

    /**
     * Clamps to [0, 1] at scale 8: 1.5 becomes 1.00000000, while -0.2 and null both become zero.
     */
    private static BigDecimal unit(BigDecimal value) {
        if (value == null) {
            return BigDecimal.ZERO.setScale(8);
        }
        return value.max(BigDecimal.ZERO)
                .min(BigDecimal.ONE)
                .setScale(8, RoundingMode.HALF_UP);
    }
}
