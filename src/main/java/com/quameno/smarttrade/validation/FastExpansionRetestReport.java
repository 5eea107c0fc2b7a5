/*
 * Aggregated summary of one shadow replay: candidate and pass counts, averaged efficiency metrics,
 * tallies by blocked reason, side and retest lag, the diagnostics themselves, a causality note and
 * a recommendation code.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public record FastExpansionRetestReport(
        String scenario,
        String executionMode,
        long candidateCount,
        long operationalConfirmationPassCount,
        long economicObservationPassCount,
        long shadowQualifiedCount,
        long costDominatedCount,
        BigDecimal avgExpansionVelocity,
        BigDecimal avgTimeToFollowThrough,
        BigDecimal avgMoveBeforeMeanReversion,
        BigDecimal avgCostToExpansionRatio,
        BigDecimal avgExpansionPersistence,
        BigDecimal avgRetestReactionSpeed,
        BigDecimal avgImpulseDisplacement,
        Map<String, Long> blockedReasons,
        Map<String, Long> bySide,
        Map<Integer, Long> byRetestLag,
        List<FastExpansionRetestDiagnostic> diagnostics,
        String causalityNote,
        String recommendation) {

    /**
     * Used when nothing was evaluated: scenario and mode are null, counts are zero, averages are
     * unscaled zeros rather than the scale-8 zeros the replay produces, and the recommendation is
     * NOT_EVALUATED.
     */
    public static FastExpansionRetestReport empty() {
        return new FastExpansionRetestReport(
                null,
                null,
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
                Map.of(),
                Map.of(),
                Map.of(),
                List.of(),
                "No FAST_EXPANSION_RETEST shadow diagnostics were produced.",
                "NOT_EVALUATED");
    }
}
