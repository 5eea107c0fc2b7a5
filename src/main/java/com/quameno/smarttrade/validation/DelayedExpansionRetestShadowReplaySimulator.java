/*
 * Replays candles through the delayed-expansion policy without trading, turning each distinct
 * candidate into a diagnostic, a summary report and a rejection event. simulate calls diagnostics,
 * then report, then wraps the report into a structural scalp report whose other sections are
 * empty. It returns that report together with the rejections. Even qualifying candidates are
 * logged as not executed.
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

public class DelayedExpansionRetestShadowReplaySimulator {

    private static final int SCALE = 8;
    private final DelayedExpansionRetestPolicy policy = new DelayedExpansionRetestPolicy();

    public StructuralScalpReplayResult simulate(
            String scenario,
            ExecutionMode executionMode,
            List<MarketData> candles,
            PaperTestConfig config
    ) {
        List<DelayedExpansionRetestDiagnostic> diagnostics = diagnostics(candles, config);
        DelayedExpansionRetestReport report = report(scenario, executionMode, diagnostics);
        // Only this setup's diagnostic count, cost-dominated count, average move and blocked
        // reasons are filled in; every other metric is zero and every other sub-report is its
        // empty form.
        StructuralScalpReport structural = new StructuralScalpReport(
                scenario,
                executionMode.name(),
                diagnostics.size(),
                0L,
                diagnostics.size(),
                report.costDominatedCount(),
                0L,
                0L,
                0L,
                0L,
                zero(),
                zero(),
                zero(),
                report.avgMoveBeforeMeanReversion(),
                zero(),
                zero(),
                zero(),
                zero(),
                StructuralScalpMoveCaptureAuditReport.empty(),
                PreConfirmationRetestProbeReport.empty(),
                FastExpansionRetestReport.empty(),
                MarketRegimeShadowAuditReport.empty(),
                report,
                CostStructureComparisonReport.empty(),
                report.blockedReasons(),
                List.of()
        );
        // Every diagnostic becomes a WEAK signal-stage rejection. Qualifiers read
        // QUALIFIED_NOT_EXECUTED, and the others list their blocked reasons separated by spaces.
        List<RejectionEvent> rejections = diagnostics.stream()
                .map(item -> new RejectionEvent(
                        RejectionStage.SIGNAL,
                        item.side(),
                        SignalStrength.WEAK,
                        "DELAYED_EXPANSION_RETEST_SHADOW "
                                + (item.delayedExpansionPass()
                                ? "QUALIFIED_NOT_EXECUTED"
                                : String.join(" ", item.blockedReasons()))
                ))
                .toList();
        return new StructuralScalpReplayResult(diagnostics.size(), List.of(), rejections, List.of(), structural);
    }

    /**
     * Scans every expansion index from 28, the policy's minimum, and keeps one diagnostic per
     * breakout and retest pair. Because indices rise, the earliest expansion matched to a pair is
     * kept, and later matches of the same retest are dropped.
     */
    List<DelayedExpansionRetestDiagnostic> diagnostics(List<MarketData> candles, PaperTestConfig config) {
        List<DelayedExpansionRetestDiagnostic> diagnostics = new ArrayList<>();
        Set<String> represented = new HashSet<>();
        for (int index = 28; index < candles.size(); index++) {
            DelayedExpansionRetestDiagnostic candidate = policy.evaluate(
                    candles, index, config.feeRate(), config.slippageRate());
            if (candidate != null && represented.add(candidate.breakoutCandleIndex() + ":" + candidate.retestCandleIndex())) {
                diagnostics.add(candidate);
            }
        }
        return List.copyOf(diagnostics);
    }

    DelayedExpansionRetestReport report(
            String scenario,
            ExecutionMode executionMode,
            List<DelayedExpansionRetestDiagnostic> diagnostics
    ) {
        Map<String, Long> blockedReasons = new LinkedHashMap<>();
        Map<String, Long> bySide = new LinkedHashMap<>();
        Map<Integer, Long> byTimeToExpansion = new LinkedHashMap<>();
        diagnostics.forEach(item -> {
            item.blockedReasons().forEach(reason -> blockedReasons.merge(reason, 1L, Long::sum));
            bySide.merge(item.side().name(), 1L, Long::sum);
            byTimeToExpansion.merge(item.timeToExpansion(), 1L, Long::sum);
        });
        // delayedExpansionPass requires both the operational and the economic pass.
        long qualifications = diagnostics.stream().filter(DelayedExpansionRetestDiagnostic::delayedExpansionPass).count();
        long economicPasses = diagnostics.stream().filter(DelayedExpansionRetestDiagnostic::economicPass).count();
        // Capture is averaged over qualified diagnostics only; it is zero when none qualified,
        // which fails the candidate test below.
        BigDecimal qualifiedCapture = average(diagnostics.stream()
                .filter(DelayedExpansionRetestDiagnostic::delayedExpansionPass)
                .map(DelayedExpansionRetestDiagnostic::captureEfficiency)
                .toList());
        // Advancing needs at least 30 diagnostics, 10 qualified and a positive qualified capture;
        // otherwise five or more economic passes means gathering more data. For example, 25
        // diagnostics with 12 qualified and 6 economic passes still gives
        // CONTINUE_SHADOW_MORE_DATA.
        boolean candidate = diagnostics.size() >= 30
                && qualifications >= 10
                && qualifiedCapture.compareTo(BigDecimal.ZERO) > 0;
        String decision = candidate
                ? "PHASE_2_CANDIDATE_ONLY_IF_OUT_OF_SAMPLE_CONFIRMS"
                : economicPasses >= 5
                ? "CONTINUE_SHADOW_MORE_DATA"
                : "DO_NOT_ADVANCE_PHASE_2";
        return new DelayedExpansionRetestReport(
                scenario,
                executionMode.name(),
                diagnostics.size(),
                diagnostics.stream().filter(DelayedExpansionRetestDiagnostic::operationalPass).count(),
                economicPasses,
                qualifications,
                diagnostics.stream().filter(DelayedExpansionRetestDiagnostic::costDominated).count(),
                average(diagnostics.stream().map(DelayedExpansionRetestDiagnostic::moveBeforeMeanReversion).toList()),
                average(diagnostics.stream().map(DelayedExpansionRetestDiagnostic::captureEfficiency).toList()),
                average(diagnostics.stream().map(item -> BigDecimal.valueOf(item.timeToExpansion())).toList()),
                average(diagnostics.stream().map(DelayedExpansionRetestDiagnostic::compressionQuality).toList()),
                average(diagnostics.stream().map(DelayedExpansionRetestDiagnostic::vwapIntegrity).toList()),
                Map.copyOf(blockedReasons),
                Map.copyOf(bySide),
                Map.copyOf(byTimeToExpansion),
                List.copyOf(diagnostics),
                "Operational and economic flags use only candles through delayedExpansionCandleIndex. "
                        + "moveBeforeMeanReversion and captureEfficiency inspect later candles for report-only audit. "
                        + "The replay creates no order, runtime position, micro-probe, starter or add.",
                decision
        );
    }

    /**
     * Arithmetic mean at eight decimals, rounded half up; an empty list gives zero instead of
     * dividing by zero.
     */
    private BigDecimal average(List<BigDecimal> values) {
        if (values.isEmpty()) {
            return zero();
        }
        return values.stream()
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(values.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Zero at scale 8, matching the scale of the computed averages.
     */
    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }
}
