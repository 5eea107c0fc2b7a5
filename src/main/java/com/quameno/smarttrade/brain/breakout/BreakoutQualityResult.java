/*
 * Immutable outcome of one breakout evaluation, bundling the phase, eligibility flags, broken
 * level, score and collaborator results with an ordered audit trail.
 */
package com.quameno.smarttrade.brain.breakout;

import java.math.BigDecimal;
import java.util.List;

public record BreakoutQualityResult(BreakoutDirection direction,
                                    BreakoutStructuralPhase phase,
                                    boolean breakoutCandidate,
                                    boolean initialEntryEligible,
                                    boolean scaleInEligible,
                                    BigDecimal brokenLevel,
                                    BreakoutQualityScore qualityScore,
                                    BreakoutExhaustionResult exhaustion,
                                    BreakoutFollowThroughResult followThrough,
                                    MarketMicrostructureSnapshot microstructure,
                                    List<String> auditTrail) {

    /**
     * Null direction and phase default to NONE and NO_SETUP. The audit list is copied
     * unmodifiably, so later changes to the caller's list do not leak in.
     */
    public BreakoutQualityResult {
        direction = direction == null ? BreakoutDirection.NONE : direction;
        phase = phase == null ? BreakoutStructuralPhase.NO_SETUP : phase;
        auditTrail = auditTrail == null ? List.of() : List.copyOf(auditTrail);
    }
}
