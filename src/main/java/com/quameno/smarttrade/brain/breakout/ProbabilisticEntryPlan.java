/*
 * Outcome of ProbabilisticEntryPlanner: whether a breakout may be entered, which staged adds are
 * allowed, the exposure fraction for each stage and the price that invalidates the trade. The
 * compact constructor passes every fraction through unit and copies the audit reasons into an
 * unmodifiable list.
 */
package com.quameno.smarttrade.brain.breakout;

import java.math.BigDecimal;
import java.util.List;

public record ProbabilisticEntryPlan(
        boolean eligible,
        boolean probeEntryAllowed,
        boolean scaleInAllowed,
        boolean add1Allowed,
        boolean add2Allowed,
        BigDecimal initialExposureFraction,
        BigDecimal confirmationExposureFraction,
        BigDecimal maximumExposureFraction,
        BigDecimal invalidationPrice,
        BigDecimal confirmationLevel,
        String reasonCode,
        List<String> auditReasons) {

    public ProbabilisticEntryPlan {
        initialExposureFraction = BreakoutMath.unit(initialExposureFraction);
        confirmationExposureFraction = BreakoutMath.unit(confirmationExposureFraction);
        maximumExposureFraction = BreakoutMath.unit(maximumExposureFraction);
        auditReasons = auditReasons == null ? List.of() : List.copyOf(auditReasons);
    }

    /**
     * Used for every rejection: all flags are false, exposures are zero and both price levels are
     * null, so callers must check eligible before reading them.
     */
    public static ProbabilisticEntryPlan rejected(String reasonCode, List<String> auditReasons) {
        return new ProbabilisticEntryPlan(false, false, false, false, false, BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, null, null, reasonCode, auditReasons);
    }
}
