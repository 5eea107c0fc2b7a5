/*
 * Aggregate of one scenario's probe diagnostics. It holds counts at each gate, average capture
 * scores and invalidation distance, and reason and confirmation histograms. It also holds
 * per-setup summaries, a nested market-model report, the raw diagnostics, and a causality note and
 * recommendation text. empty() supplies a neutral instance for runs that produced no diagnostics.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public record PreConfirmationRetestProbeReport(
        String scenario,
        String executionMode,
        long candidateCount,
        long operationalConfirmationPassCount,
        long economicConfirmationPassCount,
        long shadowProbeAuthorizedCount,
        long netCapturableCount,
        long costDominatedProbeCount,
        BigDecimal probeFraction,
        BigDecimal avgExpectedCaptureEfficiencyScore,
        BigDecimal avgRealizedCaptureEfficiencyScore,
        BigDecimal avgInvalidationDistance,
        Map<String, Long> blockedReasons,
        Map<String, Long> operationalVsEconomicConfirmationMatrix,
        List<PreConfirmationRetestProbeSetupSummary> captureEfficiencyBySetup,
        MarketModelInvestigationReport marketModelInvestigationReport,
        List<PreConfirmationRetestProbeDiagnostic> diagnostics,
        String causalityNote,
        String recommendation) {
    /**
     * scenario and executionMode are null here, so readers must handle them missing. Counts and
     * averages are zero, collections are empty immutable instances, and the recommendation is
     * NOT_EVALUATED.
     */
    public static PreConfirmationRetestProbeReport empty() {
        return new PreConfirmationRetestProbeReport(
                null,
                null,
                0,
                0,
                0,
                0,
                0,
                0,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                Map.of(),
                Map.of(),
                List.of(),
                MarketModelInvestigationReport.empty(),
                List.of(),
                "No pre-confirmation retest probe shadow diagnostics were produced.",
                "NOT_EVALUATED");
    }
}
