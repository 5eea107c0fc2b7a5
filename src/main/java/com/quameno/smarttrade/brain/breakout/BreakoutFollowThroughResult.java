/*
 * Carries the outcome of a breakout follow-through check. It holds flags for acceptance, strength,
 * invalidation, retest, continuation and range re-entry, along with counts of observed and
 * accepted closes, a retained-move fraction, a reason code and two lists of signal names.
 */
package com.quameno.smarttrade.brain.breakout;

import java.math.BigDecimal;
import java.util.List;

public record BreakoutFollowThroughResult(boolean evaluated,
                                          boolean accepted,
                                          boolean strong,
                                          boolean invalidated,
                                          int acceptanceScore,
                                          int candlesObserved,
                                          int closesAccepted,
                                          BigDecimal retainedMovePct,
                                          boolean retestHeld,
                                          boolean continuation,
                                          boolean rangeReentry,
                                          boolean rejectionPressureHigh,
                                          String reasonCode,
                                          List<String> blockingSignals,
                                          List<String> evidence) {
    /**
     * Clamps acceptanceScore to 0–100 and forces retainedMovePct into 0–1 at scale 8, with null
     * becoming zero, e.g. 1.4 becomes 1.00000000. Both lists become unmodifiable copies, with null
     * becoming empty.
     */
    public BreakoutFollowThroughResult {
        acceptanceScore = Math.max(0, Math.min(100, acceptanceScore));
        retainedMovePct = BreakoutMath.unit(retainedMovePct);
        blockingSignals = blockingSignals == null ? List.of() : List.copyOf(blockingSignals);
        evidence = evidence == null ? List.of() : List.copyOf(evidence);
    }

    /**
     * Placeholder for when nothing has been evaluated yet: every flag is false, every count zero
     * and the reason code PENDING. Its zero move is normalised to 0.00000000 by the constructor.
     */
    public static BreakoutFollowThroughResult pending() {
        return new BreakoutFollowThroughResult(
                false,
                false,
                false,
                false,
                0,
                0,
                0,
                BigDecimal.ZERO,
                false,
                false,
                false,
                false,
                "BREAKOUT_FOLLOW_THROUGH_PENDING",
                List.of(),
                List.of());
    }
}
