/*
 * Clamped quality score with its per-component breakdown, evidence and warnings, plus the
 * thresholds that turn the score into probe or high-quality decisions.
 */
package com.quameno.smarttrade.brain.breakout;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public record BreakoutQualityScore(int totalScore,
                                   BigDecimal estimatedProbability,
                                   Map<String, Integer> components,
                                   List<String> evidence,
                                   List<String> warnings) {

    /**
     * Keeps values in range whoever builds the record: the score is clamped to 0–100, a null
     * probability becomes 0, and the collections become unmodifiable copies.
     */
    public BreakoutQualityScore {
        totalScore = Math.max(0, Math.min(100, totalScore));
        estimatedProbability = BreakoutMath.clamp(value(estimatedProbability), BigDecimal.ZERO, BigDecimal.ONE);
        components = components == null ? Map.of() : Map.copyOf(components);
        evidence = evidence == null ? List.of() : List.copyOf(evidence);
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
    }

    /**
     * Probe entries need at least 55; for example, 54 fails and 55 passes.
     */
    public boolean probeEligible() {
        return totalScore >= 55;
    }

    /**
     * A stricter bar at 70 or more.
     */
    public boolean highQuality() {
        return totalScore >= 70;
    }

    private static BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
