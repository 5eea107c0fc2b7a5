/*
 * Replays a candle series through the retest policy at every index from 24 on, keeps at most one
 * diagnostic per breakout candle and audits each with later candles. The audited diagnostics then
 * become one rejection event each, an aggregated retest report, and a structural report that
 * embeds it. simulate runs these steps in that order and returns them inside a replay result whose
 * other list slots are passed empty, so no decision, order or position comes out of it.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shadow-only replay collector. It does not construct decisions,
 * orders, simulated runtime positions, starters, adds or micro-probes.
 */
public class FastExpansionRetestShadowReplaySimulator {

    private static final int SCALE = 8;

    private final FastExpansionRetestPolicy policy =
            new FastExpansionRetestPolicy();
    private final ExpansionEfficiencyAnalyzer efficiencyAnalyzer =
            new ExpansionEfficiencyAnalyzer();

    public StructuralScalpReplayResult simulate(
            String scenario,
            ExecutionMode mode,
            List<MarketData> candles,
            PaperTestConfig config) {
        List<FastExpansionRetestDiagnostic> diagnostics =
                diagnostics(candles, config);
        List<RejectionEvent> rejections = rejections(diagnostics);
        FastExpansionRetestReport investigation =
                report(scenario, mode, diagnostics);
        StructuralScalpReport structural = structuralReport(
                scenario,
                mode,
                diagnostics,
                investigation,
                MarketRegimeShadowAuditReport.empty());
        // The first field is the diagnostic count; the remaining list slots are empty.
        return new StructuralScalpReplayResult(
                diagnostics.size(),
                List.of(),
                List.copyOf(rejections),
                List.of(),
                structural);
    }

    /**
     * Requires non-null candles and config, since the list size is read before any check.
     */
    List<FastExpansionRetestDiagnostic> diagnostics(
            List<MarketData> candles,
            PaperTestConfig config) {
        List<FastExpansionRetestDiagnostic> diagnostics = new ArrayList<>();
        // The same breakout can be found at two follow-through indices, by lag 1 at b+2 and by lag
        // 2 at b+3. Indices rise, so the earlier one is kept and add returns false for the later.
        Set<Integer> recordedBreakouts = new HashSet<>();
        for (int index = 24; index < candles.size(); index++) {
            FastExpansionRetestDiagnostic diagnostic = policy.evaluate(
                    candles,
                    index,
                    config.feeRate(),
                    config.slippageRate());
            if (diagnostic != null
                    && recordedBreakouts.add(diagnostic.breakoutCandleIndex())) {
                // The audit may look at candles after the follow-through; this reading is kept
                // apart from the causal one used for qualification.
                FastExpansionRetestDiagnostic audited =
                        diagnostic.withRealizedEfficiency(
                                efficiencyAnalyzer.auditOutcome(
                                        diagnostic,
                                        candles));
                diagnostics.add(audited);
            }
        }
        return List.copyOf(diagnostics);
    }

    List<RejectionEvent> rejections(
            List<FastExpansionRetestDiagnostic> diagnostics) {
        List<RejectionEvent> rejections = new ArrayList<>();
        // Every diagnostic yields a rejection, qualified ones included; a non-qualified one always
        // has at least one reason, since a failed operational check or the cost reason is always
        // recorded.
        for (FastExpansionRetestDiagnostic audited : diagnostics) {
            rejections.add(new RejectionEvent(
                    RejectionStage.SIGNAL,
                    audited.side(),
                    SignalStrength.WEAK,
                    "FAST_EXPANSION_RETEST_SHADOW "
                            + (audited.shadowQualified()
                            ? "QUALIFIED_NOT_EXECUTED"
                            : String.join(" ", audited.blockedReasons()))));
        }
        return List.copyOf(rejections);
    }

    StructuralScalpReport structuralReport(
            String scenario,
            ExecutionMode mode,
            List<FastExpansionRetestDiagnostic> diagnostics,
            FastExpansionRetestReport investigation,
            MarketRegimeShadowAuditReport marketRegimeShadowAuditReport) {
        // Both the detected count and a second count carry the diagnostic total; the cost count,
        // the move before mean reversion and the blocked tallies come from the retest report, and
        // the other metrics and sub-reports are zero or empty.
        return new StructuralScalpReport(
                scenario,
                mode.name(),
                diagnostics.size(),
                0L,
                diagnostics.size(),
                investigation.costDominatedCount(),
                0L,
                0L,
                0L,
                0L,
                zero(),
                zero(),
                zero(),
                investigation.avgMoveBeforeMeanReversion(),
                zero(),
                zero(),
                zero(),
                zero(),
                StructuralScalpMoveCaptureAuditReport.empty(),
                PreConfirmationRetestProbeReport.empty(),
                investigation,
                marketRegimeShadowAuditReport,
                DelayedExpansionRetestReport.empty(),
                CostStructureComparisonReport.empty(),
                investigation.blockedReasons(),
                List.of());
    }

    FastExpansionRetestReport report(
            String scenario,
            ExecutionMode mode,
            List<FastExpansionRetestDiagnostic> diagnostics) {
        Map<String, Long> blocked = new LinkedHashMap<>();
        Map<String, Long> sides = new LinkedHashMap<>();
        Map<Integer, Long> lags = new LinkedHashMap<>();
        for (FastExpansionRetestDiagnostic diagnostic : diagnostics) {
            // A reason is counted at most once per diagnostic, since the policy never records it
            // twice.
            diagnostic.blockedReasons().forEach(
                    reason -> blocked.merge(reason, 1L, Long::sum));
            // Sides come from a breakout candidate, so they are BUY or SELL and name() has a
            // value.
            sides.merge(diagnostic.side().name(), 1L, Long::sum);
            lags.merge(diagnostic.retestLagCandles(), 1L, Long::sum);
        }
        List<FastExpansionRetestDiagnostic> qualified = diagnostics.stream()
                .filter(FastExpansionRetestDiagnostic::shadowQualified)
                .toList();
        List<ExpansionEfficiencyAnalyzer.ExpansionEfficiency> causal =
                diagnostics.stream()
                        .map(FastExpansionRetestDiagnostic::causalEfficiency)
                        .toList();
        List<ExpansionEfficiencyAnalyzer.ExpansionEfficiency> realized =
                diagnostics.stream()
                        .map(FastExpansionRetestDiagnostic::realizedEfficiency)
                        .toList();
        List<ExpansionEfficiencyAnalyzer.ExpansionEfficiency> qualifiedRealized =
                qualified.stream()
                        .map(FastExpansionRetestDiagnostic::realizedEfficiency)
                        .toList();
        // Suggests further research only with at least 30 qualified candidates whose average
        // realized move before mean reversion is positive.
        boolean continueResearch = qualified.size() >= 30
                && average(qualifiedRealized.stream()
                        .map(ExpansionEfficiencyAnalyzer.ExpansionEfficiency::moveBeforeMeanReversion)
                        .toList()).compareTo(BigDecimal.ZERO) > 0;
        // Velocity, time to follow-through, cost ratio, reaction speed and impulse come from
        // causal readings; move before mean reversion and persistence come from realized ones. The
        // cost-dominated count uses the causal flag, not the cost reason, which is recorded only
        // for operational candidates. Map.copyOf does not keep the insertion order of the
        // LinkedHashMap tallies.
        return new FastExpansionRetestReport(
                scenario,
                mode.name(),
                diagnostics.size(),
                diagnostics.stream().filter(
                        FastExpansionRetestDiagnostic::operationalConfirmationPassed).count(),
                diagnostics.stream().filter(
                        FastExpansionRetestDiagnostic::economicObservationPassed).count(),
                qualified.size(),
                diagnostics.stream()
                        .filter(item -> item.causalEfficiency().costDominated()).count(),
                average(causal.stream()
                        .map(ExpansionEfficiencyAnalyzer.ExpansionEfficiency::expansionVelocity)
                        .toList()),
                average(causal.stream()
                        .map(item -> BigDecimal.valueOf(item.timeToFollowThroughCandles()))
                        .toList()),
                average(realized.stream()
                        .map(ExpansionEfficiencyAnalyzer.ExpansionEfficiency::moveBeforeMeanReversion)
                        .toList()),
                average(causal.stream()
                        .map(ExpansionEfficiencyAnalyzer.ExpansionEfficiency::costToExpansionRatio)
                        .toList()),
                average(realized.stream()
                        .map(ExpansionEfficiencyAnalyzer.ExpansionEfficiency::expansionPersistence)
                        .toList()),
                average(causal.stream()
                        .map(ExpansionEfficiencyAnalyzer.ExpansionEfficiency::retestReactionSpeed)
                        .toList()),
                average(causal.stream()
                        .map(ExpansionEfficiencyAnalyzer.ExpansionEfficiency::impulseDisplacement)
                        .toList()),
                Map.copyOf(blocked),
                Map.copyOf(sides),
                Map.copyOf(lags),
                List.copyOf(diagnostics),
                "Aggregate efficiency metrics describe all detected candidates. "
                        + "Qualification uses only breakout, retest and follow-through candles "
                        + "closed by f. moveBeforeMeanReversion and realized persistence inspect "
                        + "later candles for audit only; no order, simulated runtime position, starter, add or micro-probe is created.",
                continueResearch
                        ? "CONTINUAR_INVESTIGACAO_FAST_EXPANSION_RETEST_FORA_DA_JANELA"
                        : "MANTER_SOMENTE_SHADOW_FAST_EXPANSION_RETEST_SEM_EDGE_DEMONSTRADO");
    }

    /**
     * Plain mean at scale 8, rounded half up: values 1 and 2 give 1.50000000; an empty list gives
     * a scaled zero.
     */
    private BigDecimal average(List<BigDecimal> values) {
        return values.isEmpty() ? zero()
                : values.stream().reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(values.size()), SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal zero() {
        // Scaled so that zero fields match the scale of computed averages.
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }
}
