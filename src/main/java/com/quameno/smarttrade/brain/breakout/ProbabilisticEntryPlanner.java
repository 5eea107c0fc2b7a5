/*
 * Converts a BreakoutQualityResult into a staged position plan. plan applies rejection gates in a
 * fixed order and then sizes a probe entry. A first add is allowed only after accepted
 * follow-through with at least two accepted closes and no blocking signals. A second add builds on
 * that and also needs strong follow-through, HEALTHY exhaustion, and a signal candle that closed
 * near its extreme with a directional body. The invalidation price sits a quarter ATR beyond the
 * broken level.
 */
package com.quameno.smarttrade.brain.breakout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class ProbabilisticEntryPlanner {
    /**
     * Exposures are fractions of the full position: a probe of 0.20 (0.30 for high quality), plus
     * 0.40 at the first add, with caps of 0.30, 0.70 and 1.0 for the unconfirmed, confirmed and
     * strongly confirmed stages; a high-quality probe plus the add-on reaches exactly 0.70.
     */
    private static final BigDecimal PROBE_EXPOSURE = new BigDecimal("0.20");
    private static final BigDecimal HIGH_QUALITY_PROBE_EXPOSURE = new BigDecimal("0.30");
    private static final BigDecimal CONFIRMATION_ADD_ON = new BigDecimal("0.40");
    private static final BigDecimal MAX_UNCONFIRMED_EXPOSURE = new BigDecimal("0.30");
    private static final BigDecimal MAX_CONFIRMED_EXPOSURE = new BigDecimal("0.70");
    private static final BigDecimal MAX_STRONG_CONFIRMED_EXPOSURE = BigDecimal.ONE;
    /**
     * Fraction of ATR placed beyond the broken level to get the invalidation price.
     */
    private static final BigDecimal INVALIDATION_ATR_BUFFER = new BigDecimal("0.25");

    public ProbabilisticEntryPlan plan(BreakoutQualityResult quality, BigDecimal atrPoints) {
        // Gates run in this order, so the first failing one decides the reason code and its audit
        // list; an exhausted breakout is reported as exhausted even if follow-through also
        // invalidated it.
        if (quality == null || !quality.breakoutCandidate()) {
            return ProbabilisticEntryPlan.rejected("BREAKOUT_ENTRY_NO_CANDIDATE", List.of());
        }
        if (quality.exhaustion().exhausted()) {
            return ProbabilisticEntryPlan.rejected("BREAKOUT_ENTRY_EXHAUSTED", quality.exhaustion().reasons());
        }
        if (quality.followThrough().invalidated()) {
            return ProbabilisticEntryPlan.rejected("BREAKOUT_ENTRY_INVALIDATED", quality.followThrough().evidence());
        }
        if (!quality.initialEntryEligible()) {
            return ProbabilisticEntryPlan.rejected("BREAKOUT_ENTRY_SCORE_BELOW_PROBE_THRESHOLD", quality.auditTrail());
        }

        // ATR 40 gives a buffer of 10, so a bullish broken level of 1000 invalidates at 990 and a
        // bearish one at 1010.
        BigDecimal atr = BreakoutMath.nonNegative(atrPoints);
        BigDecimal buffer = atr.multiply(INVALIDATION_ATR_BUFFER).setScale(8, RoundingMode.HALF_UP);
        BigDecimal invalidationPrice = invalidation(quality.direction(), quality.brokenLevel(), buffer);
        boolean add1Allowed = quality.scaleInEligible()
                && quality.followThrough().accepted()
                && quality.followThrough().closesAccepted() >= 2
                && quality.followThrough().blockingSignals().isEmpty();
        // Close location of at least 0.70 and body ratio of at least 0.30 come from the snapshot,
        // so a NONE direction, which zeroes both, can never reach the second add.
        boolean add2Allowed = add1Allowed
                && quality.followThrough().strong()
                && quality.exhaustion().state() == BreakoutExhaustionState.HEALTHY
                && quality.microstructure().directionalCloseLocation().compareTo(new BigDecimal("0.70")) >= 0
                && quality.microstructure().directionalBodyRatio().compareTo(new BigDecimal("0.30")) >= 0;
        BigDecimal initial = quality.qualityScore().highQuality()
                ? HIGH_QUALITY_PROBE_EXPOSURE
                : PROBE_EXPOSURE;
        BigDecimal addOn = add1Allowed ? CONFIRMATION_ADD_ON : BigDecimal.ZERO;
        // The cap follows the highest stage reached: 0.30 for probe only, 0.70 with the first add,
        // 1.0 with both.
        BigDecimal maximum = add1Allowed
                ? (add2Allowed ? MAX_STRONG_CONFIRMED_EXPOSURE : MAX_CONFIRMED_EXPOSURE)
                : MAX_UNCONFIRMED_EXPOSURE;

        // Audit order is fixed: score, add-1 state, two add-2 states, any blocking signals, then
        // the invalidation note; blocking signals appear only when add 1 was refused, since
        // add1Allowed requires none.
        List<String> reasons = new ArrayList<>();
        reasons.add("QUALITY_SCORE=" + quality.qualityScore().totalScore());
        reasons.add(add1Allowed ? "ADD_1_FOLLOW_THROUGH_VALID" : "AWAITING_VALID_ACCEPTANCE_FOR_ADD_1");
        reasons.add(add2Allowed ? "ADD_2_FOLLOW_THROUGH_STRONG" : "ADD_2_REQUIRES_STRONG_ACCEPTANCE");
        reasons.add(add2Allowed ? "ADD_2_MICROSTRUCTURE_ACCEPTANCE_STRONG" : "ADD_2_REQUIRES_STRONG_MICROSTRUCTURE_ACCEPTANCE");
        reasons.addAll(quality.followThrough().blockingSignals());
        reasons.add("INVALIDATE_BEYOND_BROKEN_LEVEL_ATR_BUFFER");

        // scaleInAllowed and add1Allowed carry the same flag, and the broken level doubles as the
        // confirmation level.
        return new ProbabilisticEntryPlan(true, true, add1Allowed, add1Allowed, add2Allowed,
                initial, addOn, maximum, invalidationPrice, quality.brokenLevel(),
                add2Allowed ? "BREAKOUT_ENTRY_ADD_2_READY"
                        : add1Allowed ? "BREAKOUT_ENTRY_ADD_1_READY" : "BREAKOUT_ENTRY_PROBE_ONLY",
                reasons);
    }

    /**
     * Any direction other than BULLISH, NONE included, places the stop above the level; a null
     * level yields no invalidation price.
     */
    private BigDecimal invalidation(BreakoutDirection direction, BigDecimal brokenLevel, BigDecimal buffer) {
        if (brokenLevel == null) {
            return null;
        }
        return (direction == BreakoutDirection.BULLISH ? brokenLevel.subtract(buffer) : brokenLevel.add(buffer))
                .setScale(8, RoundingMode.HALF_UP);
    }
}
