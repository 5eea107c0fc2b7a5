/*
 * Fractions of the full quantity that the structural scalp replay opens for the starter and the
 * two adds, by execution mode. The staging follows the breakout entry planner: a 0.30 starter, a
 * 0.40 first add reaching 0.70, and a 0.30 second add reaching the full position. SAFE takes no
 * second add and stops at 0.70. A null mode counts as SAFE.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.config.ExecutionMode;

import java.math.BigDecimal;

public record StructuralScalpSizingPolicy(
        BigDecimal starterFraction,
        BigDecimal add1Fraction,
        BigDecimal add2Fraction
) {
    private static final BigDecimal STARTER = new BigDecimal("0.30");
    private static final BigDecimal ADD_1 = new BigDecimal("0.40");
    private static final BigDecimal ADD_2 = new BigDecimal("0.30");

    public static StructuralScalpSizingPolicy forMode(ExecutionMode mode) {
        if (mode == null || mode == ExecutionMode.SAFE) {
            return new StructuralScalpSizingPolicy(STARTER, ADD_1, BigDecimal.ZERO);
        }
        return new StructuralScalpSizingPolicy(STARTER, ADD_1, ADD_2);
    }
}
