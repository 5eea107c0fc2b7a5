/*
 * Outcome of exhaustion detection. The compact constructor clamps the score to 0–100, replaces a
 * null state with HEALTHY and copies reasons into an unmodifiable list, while the exhausted flag
 * is kept as passed.
 */
package com.quameno.smarttrade.brain.breakout;

import java.util.List;

public record BreakoutExhaustionResult(boolean exhausted,
                                       int exhaustionScore,
                                       BreakoutExhaustionState state,
                                       List<String> reasons) {
    public BreakoutExhaustionResult {
        exhaustionScore = Math.max(0, Math.min(100, exhaustionScore));
        state = state == null ? BreakoutExhaustionState.HEALTHY : state;
        reasons = reasons == null ? List.of() : List.copyOf(reasons);
    }

    public static BreakoutExhaustionResult clear() {
        return new BreakoutExhaustionResult(false, 0, BreakoutExhaustionState.HEALTHY, List.of());
    }
}
