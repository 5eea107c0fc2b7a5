/*
 * Summary of a structural-scalp replay. It holds scenario and execution-mode labels, signal and
 * trade counts, counts of opened probes, starters and adds, capture and timing averages, nested
 * shadow-audit and cost-structure reports, blocked-reason tallies and per-trade diagnostics. Every
 * field is positional, so construction must supply all arguments in declared order.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public record StructuralScalpReport(
        String scenario,
        String executionMode,
        long assessedSignals,
        long executedTrades,
        long blockedSignals,
        long costDominatedTrades,
        long microProbesOpened,
        long startersOpened,
        long add1Opened,
        long add2Opened,
        BigDecimal captureEfficiency,
        BigDecimal netMoveRetention,
        BigDecimal avgMoveBeforeExit,
        BigDecimal avgAvailableMove,
        BigDecimal capturedVsAvailableMoveRatio,
        BigDecimal avgTradeDuration,
        BigDecimal avgTimeToBreakeven,
        BigDecimal avgProtectedProfit,
        StructuralScalpMoveCaptureAuditReport moveCaptureAudit,
        PreConfirmationRetestProbeReport preConfirmationRetestProbeReport,
        FastExpansionRetestReport fastExpansionRetestReport,
        MarketRegimeShadowAuditReport marketRegimeShadowAuditReport,
        DelayedExpansionRetestReport delayedExpansionRetestReport,
        CostStructureComparisonReport costStructureComparisonReport,
        Map<String, Long> blockedReasons,
        List<StructuralScalpTradeDiagnostic> tradeDiagnostics
) {

    /**
     * Scenario and execution mode are null. Counts and averages are zero, each nested report uses
     * its own empty value, and the map and list are immutable and empty, so the nested reports are
     * never null here.
     */
    public static StructuralScalpReport empty() {
        return new StructuralScalpReport(
                null,
                null,
                0,
                0,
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
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                StructuralScalpMoveCaptureAuditReport.empty(),
                PreConfirmationRetestProbeReport.empty(),
                FastExpansionRetestReport.empty(),
                MarketRegimeShadowAuditReport.empty(),
                DelayedExpansionRetestReport.empty(),
                CostStructureComparisonReport.empty(),
                Map.of(),
                List.of()
        );
    }
}
