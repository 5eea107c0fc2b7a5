/*
 * Aggregates delayed-expansion retest diagnostics for one replay scenario. It holds counts for
 * each pass flag, averages of the key measures, and tallies of blocked reasons, sides and
 * time-to-expansion. It also carries the diagnostics themselves, a causality note and a decision
 * string.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public record DelayedExpansionRetestReport(
        String scenario,
        String executionMode,
        long candidateCount,
        long operationalPassCount,
        long economicPassCount,
        long delayedExpansionPassCount,
        long costDominatedCount,
        BigDecimal avgMoveBeforeMeanReversion,
        BigDecimal avgCaptureEfficiency,
        BigDecimal avgTimeToExpansion,
        BigDecimal avgCompressionQuality,
        BigDecimal avgVwapIntegrity,
        Map<String, Long> blockedReasons,
        Map<String, Long> bySide,
        Map<Integer, Long> byTimeToExpansion,
        List<DelayedExpansionRetestDiagnostic> diagnostics,
        String causalityNote,
        String decision
) {
    /**
     * Used where no delayed-expansion replay ran: null scenario and mode, zero counts and
     * averages, empty maps and list, and decision NOT_EVALUATED.
     */
    public static DelayedExpansionRetestReport empty() {
        return new DelayedExpansionRetestReport(null, null, 0L, 0L, 0L, 0L, 0L,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                Map.of(), Map.of(), Map.of(), List.of(),
                "No DELAYED_EXPANSION_RETEST shadow diagnostics were produced.",
                "NOT_EVALUATED");
    }
}
