/*
 * Market-model investigation of the breakout-retest probe candidates: how many there were and how
 * many passed the operational and economic confirmations or were net capturable, the projected
 * minimum and available expansion (all candidates and the economically eligible ones), the
 * realised net move and capture efficiency of the eligible ones, counts and bucket summaries by
 * expansion burst regime, retest velocity and both together, the diagnostics themselves, a
 * causality note and a recommendation code.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public record MarketModelInvestigationReport(
        String scenario,
        long breakoutRetestCandidates,
        long operationalConfirmationPassCount,
        long economicConfirmationPassCount,
        long netCapturableCount,
        BigDecimal avgMinimumProjectedExpansionAfterRetestAtr,
        BigDecimal avgProjectedAvailableExpansionAtr,
        BigDecimal avgProjectedExpansionSurplusAfterCost,
        BigDecimal avgMinimumProjectedExpansionAfterRetestAtrForEconomicallyEligible,
        BigDecimal avgProjectedAvailableExpansionAtrForEconomicallyEligible,
        BigDecimal avgRealisticallyCapturableNetMoveForEconomicallyEligible,
        BigDecimal avgRealizedCaptureEfficiencyForEconomicallyEligible,
        Map<String, Long> expansionBurstRegimes,
        Map<String, Long> retestVelocityClasses,
        List<MarketModelBucketSummary> byExpansionBurst,
        List<MarketModelBucketSummary> byRetestVelocity,
        List<MarketModelBucketSummary> byExpansionBurstAndRetestVelocity,
        List<MarketModelDiagnostic> diagnostics,
        String causalityNote,
        String recommendation) {

    /**
     * Used outside the investigation scenario: null scenario, zero counts and averages, empty
     * immutable collections and the NOT_EVALUATED recommendation.
     */
    public static MarketModelInvestigationReport empty() {
        return new MarketModelInvestigationReport(
                null,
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
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                "No market model investigation diagnostics were produced.",
                "NOT_EVALUATED");
    }
}
