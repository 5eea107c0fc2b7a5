/*
 * Shadow audit of the market regime classifier over fast-expansion retest candidates: candidate
 * counts overall and in the eligible regimes, the eligible share, economic pass, cost-dominated
 * and capture-efficiency figures for both sets, the text answers to the audit questions, the
 * gating decision with its causality note, aggregates by regime, setup, side, retest velocity,
 * economic confirmation, cost domination, diagnostic reason and capture-efficiency bucket, and
 * the audited diagnostics.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public record MarketRegimeShadowAuditReport(
        String scenario,
        String executionMode,
        long candidateCount,
        long eligibleRegimeCandidateCount,
        BigDecimal eligibleRegimeCandidateRate,
        BigDecimal overallEconomicPassRate,
        BigDecimal eligibleRegimeEconomicPassRate,
        BigDecimal overallCostDominatedRate,
        BigDecimal eligibleRegimeCostDominatedRate,
        BigDecimal overallAverageCaptureEfficiency,
        BigDecimal eligibleRegimeAverageCaptureEfficiency,
        String usefulCasesRegimeConcentrationAnswer,
        String costBlocksRegimeConcentrationAnswer,
        String eligibleRegimeCostDominatedAnswer,
        String eligibleRegimeEconomicPassAnswer,
        String eligibleRegimeCaptureEfficiencyAnswer,
        String statisticalSeparationAnswer,
        String decision,
        String causalityNote,
        Map<String, MarketRegimeAggregate> byRegime,
        Map<String, MarketRegimeAggregate> bySetupType,
        Map<String, MarketRegimeAggregate> bySide,
        Map<String, MarketRegimeAggregate> byRetestVelocity,
        Map<String, MarketRegimeAggregate> byEconomicConfirmation,
        Map<String, MarketRegimeAggregate> byCostDomination,
        Map<String, MarketRegimeAggregate> byDiagnosticReason,
        Map<String, MarketRegimeAggregate> byCaptureEfficiency,
        List<MarketRegimeAuditDiagnostic> diagnostics) {

    /**
     * Used by every scenario that does not run the audit: null scenario and mode, zero counts and
     * rates, NOT_EVALUATED answers and decision, and empty immutable collections.
     */
    public static MarketRegimeShadowAuditReport empty() {
        return new MarketRegimeShadowAuditReport(
                null,
                null,
                0,
                0,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                "NOT_EVALUATED",
                "NOT_EVALUATED",
                "NOT_EVALUATED",
                "NOT_EVALUATED",
                "NOT_EVALUATED",
                "NOT_EVALUATED",
                "NOT_EVALUATED",
                "No market regime shadow audit diagnostics were produced.",
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                List.of());
    }
}
