/*
 * Fractions of the full position that the hybrid sizing replay opens per leg, by execution mode.
 * The starter and the first add follow the breakout entry planner's staging (0.30 unconfirmed,
 * 0.70 after the first add, 1.0 after the second); the micro-probe uses the hybrid gate's 0.05.
 * SAFE opens no micro-probe and no second add, so it stops at the confirmed 0.70 exposure. A null
 * mode counts as SAFE.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.config.ExecutionMode;

import java.math.BigDecimal;

public record HybridSizingPolicy(
        BigDecimal microProbeFraction,
        BigDecimal starterFraction,
        BigDecimal add1Fraction,
        BigDecimal add2Fraction
) {
    private static final BigDecimal MICRO_PROBE = new BigDecimal("0.05");
    private static final BigDecimal STARTER = new BigDecimal("0.30");
    private static final BigDecimal ADD_1 = new BigDecimal("0.40");
    private static final BigDecimal ADD_2 = new BigDecimal("0.30");

    public static HybridSizingPolicy forMode(ExecutionMode mode) {
        if (mode == null || mode == ExecutionMode.SAFE) {
            return new HybridSizingPolicy(BigDecimal.ZERO, STARTER, ADD_1, BigDecimal.ZERO);
        }
        return new HybridSizingPolicy(MICRO_PROBE, STARTER, ADD_1, ADD_2);
    }
}
