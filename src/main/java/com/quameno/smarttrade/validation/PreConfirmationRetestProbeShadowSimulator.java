/*
 * Replays a candle series through a pre-confirmation retest probe policy without placing any
 * trade, and turns every candle where the policy returns a diagnostic into an audited record.
 * diagnostics walks the candles and asks the policy for a setup at each index. It then attaches a
 * forward-looking outcome measured over at most twelve candles after the entry. The result is
 * reported twice: as signal-stage rejection events in a replay result with no trades, and as a
 * probe report that counts, averages and groups the diagnostics by setup type and confirmation
 * outcome. In the investigation variant, breakout-retest diagnostics also go through three
 * market-model analyzers and are summarised by burst regime and retest velocity buckets.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class PreConfirmationRetestProbeShadowSimulator {
    /**
     * Scale for every averaged or netted value and for zero(), so all reported figures carry eight
     * decimal places.
     */
    private static final int SCALE = 8;
    /**
     * Number of candles after the entry candle that outcome inspects; the entry candle itself is
     * scanned too, so up to thirteen candles are read.
     */
    private static final int OUTCOME_HORIZON_CANDLES = 12;
    /**
     * Collaborators are created once per simulator and reused for every index and call.
     * economicAnalyzer only prices cost in outcome, and the other three analyzers are used only on
     * the market-model investigation path.
     */
    private final PreConfirmationRetestProbePolicy policy = new PreConfirmationRetestProbePolicy();
    private final EconomicConfirmationAnalyzer economicAnalyzer = new EconomicConfirmationAnalyzer();
    private final ExpansionBurstRegimeAnalyzer expansionBurstAnalyzer = new ExpansionBurstRegimeAnalyzer();
    private final CostAwareMinimumExpansionAnalyzer minimumExpansionAnalyzer = new CostAwareMinimumExpansionAnalyzer();
    private final RetestVelocityAnalyzer retestVelocityAnalyzer = new RetestVelocityAnalyzer();

    /**
     * Standard replay: diagnostics come from policy.evaluate, and the market-model report is left
     * empty.
     */
    public StructuralScalpReplayResult simulate(String scenario, ExecutionMode mode, List<MarketData> candles, PaperTestConfig config) {
        return simulate(scenario, mode, candles, config, false);
    }

    /**
     * Investigation replay: diagnostics come from the policy's breakout-retest investigation, and
     * a market-model report is built from the BREAKOUT_RETEST ones.
     */
    public StructuralScalpReplayResult simulateMarketModelInvestigation(String scenario, ExecutionMode mode,
            List<MarketData> candles, PaperTestConfig config) {
        return simulate(scenario, mode, candles, config, true);
    }

    private StructuralScalpReplayResult simulate(String scenario, ExecutionMode mode, List<MarketData> candles,
            PaperTestConfig config, boolean marketModelInvestigation) {
        // Diagnostics already carry their outcome here; everything below only reads them.
        List<PreConfirmationRetestProbeDiagnostic> diagnostics = diagnostics(mode, candles, config, marketModelInvestigation);
        List<RejectionEvent> rejections = new ArrayList<>();
        for (PreConfirmationRetestProbeDiagnostic diagnostic : diagnostics) {
            // Each diagnostic becomes one SIGNAL-stage rejection with WEAK strength, even when the
            // probe was authorized, because no order is ever placed. The reason text is the shadow
            // prefix followed by either AUTHORIZED_NOT_EXECUTED or the blocked reasons joined by
            // spaces.
            rejections.add(new RejectionEvent(RejectionStage.SIGNAL, diagnostic.side(), SignalStrength.WEAK,
                    "PRE_CONFIRMATION_RETEST_PROBE_SHADOW " + (diagnostic.shadowProbeAuthorized()
                    ? "AUTHORIZED_NOT_EXECUTED" : String.join(" ", diagnostic.blockedReasons()))));
        }
        // Outside the investigation path, the probe report receives
        // MarketModelInvestigationReport.empty().
        MarketModelInvestigationReport marketModelReport =
                marketModelInvestigation ? marketModelReport(scenario, diagnostics, candles) : MarketModelInvestigationReport.empty();
        PreConfirmationRetestProbeReport probeReport = report(scenario, mode, diagnostics, marketModelReport);
        // The diagnostic count fills two count positions, and the remaining counts and most
        // averages are zero. The only computed average is the mean of each diagnostic's
        // remaining-expansion available move estimate. Apart from the probe report and its
        // blocked-reason counts, every sub-report is empty.
        StructuralScalpReport structural = new StructuralScalpReport(
                scenario, mode.name(), diagnostics.size(), 0L, diagnostics.size(), 0L, 0L, 0L, 0L, 0L, zero(), zero(), zero(),
                average(diagnostics.stream().map(value -> value.remainingExpansion().availableMoveEstimate()).toList()),
                zero(), zero(), zero(), zero(), StructuralScalpMoveCaptureAuditReport.empty(),
                probeReport, FastExpansionRetestReport.empty(), MarketRegimeShadowAuditReport.empty(),
                DelayedExpansionRetestReport.empty(), CostStructureComparisonReport.empty(),
                probeReport.blockedReasons(), List.of());
        // The trade-related lists are empty, so the replay result reports candidates and
        // rejections only.
        return new StructuralScalpReplayResult(diagnostics.size(), List.of(), List.copyOf(rejections), List.of(), structural);
    }

    /**
     * Package-private so the diagnostic stream can be obtained without building reports; the
     * returned list is unmodifiable.
     */
    List<PreConfirmationRetestProbeDiagnostic> diagnostics(ExecutionMode mode, List<MarketData> candles,
                                                           PaperTestConfig config, boolean marketModelInvestigation) {
        List<PreConfirmationRetestProbeDiagnostic> diagnostics = new ArrayList<>();
        // Scanning starts at index 22 and ends at size minus two, so the last candle is never a
        // signal candle. With 23 or fewer candles the loop does not run and the result is empty.
        for (int index = 22; index < candles.size() - 1; index++) {
            PreConfirmationRetestProbeDiagnostic diagnostic = marketModelInvestigation
                    ? policy.evaluateBreakoutRetestInvestigation(candles, index, mode, config.feeRate(), config.slippageRate())
                    : policy.evaluate(candles, index, mode, config.feeRate(), config.slippageRate());
            // A null from the policy means there is no setup at this index, and nothing is
            // recorded.
            if (diagnostic != null) {
                diagnostics.add(outcome(diagnostic, candles, config));
            }
        }
        return List.copyOf(diagnostics);
    }

    /**
     * Values measured here use candles after the signal, so they serve audit only and must not
     * feed back into the policy's decision.
     */
    private PreConfirmationRetestProbeDiagnostic outcome(PreConfirmationRetestProbeDiagnostic diagnostic,
                                                                List<MarketData> candles, PaperTestConfig config) {
        int entryIndex = diagnostic.entryCandleIndex();
        // Entry price is the open of the entry candle chosen by the policy, and the
        // fee-plus-slippage cost is priced at that entry.
        BigDecimal entry = candles.get(entryIndex).getOpen();
        BigDecimal cost = economicAnalyzer.totalPointCost(entry, config.feeRate(), config.slippageRate());
        BigDecimal available = zero();
        BigDecimal capturableGross = zero();
        int invalidation = -1;
        int timeToCostPaid = -1;
        // Horizon end is clamped to the last candle, so a late entry gets a shorter window; the
        // bound is inclusive.
        int end = Math.min(candles.size() - 1, entryIndex + OUTCOME_HORIZON_CANDLES);
        for (int index = entryIndex; index <= end; index++) {
            MarketData candle = candles.get(index);
            // available tracks the best intrabar excursion (high for BUY, low for SELL), while
            // capturableGross tracks only the best favourable close.
            available = available.max(favorableExtreme(diagnostic.side(), entry, candle));
            BigDecimal favorableClose = directional(diagnostic.side(), entry, candle.getClose()).max(BigDecimal.ZERO);
            capturableGross = capturableGross.max(favorableClose);
            // First offset at which a close strictly beats the cost; it stays -1 if no close in
            // the window does.
            if (timeToCostPaid < 0 && favorableClose.compareTo(cost) > 0) {
                timeToCostPaid = index - entryIndex;
            }
            // First offset at which a close crosses the defended level; it stays -1 when the level
            // held for the whole window. Offsets count from the entry candle, so 0 means the entry
            // candle itself.
            if (invalidation < 0 && invalidated(diagnostic.side(), candle.getClose(), diagnostic.defendedLevel())) {
                invalidation = index - entryIndex;
            }
        }
        // Example: BUY, entry open 100, cost 0.5, defended level 99.5, closes 100.3, 100.8 and
        // 99.0. Favourable closes are 0.3 and 0.8, so cost is first beaten at offset 1. The close
        // of 99.0 below 99.5 gives invalidation 2, and net = 0.8 - 0.5 = 0.30000000.
        BigDecimal net = capturableGross.subtract(cost).setScale(SCALE, RoundingMode.HALF_UP);
        // The last flag marks the probe as cost dominated when the best close did not exceed cost,
        // that is, when net is zero or negative.
        return diagnostic.withOutcome(available.setScale(SCALE, RoundingMode.HALF_UP), net,
                invalidation, timeToCostPaid, net.compareTo(BigDecimal.ZERO) <= 0);
    }

    private PreConfirmationRetestProbeReport report(String scenario, ExecutionMode mode,
                                                           List<PreConfirmationRetestProbeDiagnostic> diagnostics,
                                                           MarketModelInvestigationReport marketModelReport) {
        // Counts how often each blocked reason appears across all diagnostics; a diagnostic with
        // several reasons adds one to each of them.
        Map<String, Long> blocked = new LinkedHashMap<>();
        diagnostics.stream().flatMap(value -> value.blockedReasons().stream())
                .forEach(reason -> blocked.merge(reason, 1L, Long::sum));
        // Builds one summary per setup type, in first-seen order, each from only that type's
        // diagnostics.
        List<PreConfirmationRetestProbeSetupSummary> summaries = diagnostics.stream()
                .map(PreConfirmationRetestProbeDiagnostic::setupType).distinct()
                .map(type -> summary(type, diagnostics.stream().filter(value -> value.setupType() == type).toList()))
                .toList();
        List<PreConfirmationRetestProbeDiagnostic> eligible = economicallyEligible(diagnostics);
        // Advancing needs at least 30 economically eligible diagnostics overall and at least one
        // setup type whose eligible diagnostics have a positive mean realized capture efficiency.
        // A type with no eligible diagnostics averages to zero and cannot qualify.
        boolean advance = eligible.size() >= 30 && summaries.stream()
                .anyMatch(summary -> summary.avgRealizedCaptureEfficiencyScore().compareTo(BigDecimal.ZERO) > 0);
        String recommendation = advance ? "PROSSEGUIR_PARA_REPLAY_MICRO_PROBE_SEM_STARTER"
                : "MANTER_DECISAO_SHADOW_AJUSTAR_GATILHO_OU_ECONOMIA";
        // Candidate, operational and authorized counts use all diagnostics. Net-capturable,
        // cost-dominated and the averages use only the economically eligible subset. The fixed
        // value depends only on whether mode is SAFE.
        return new PreConfirmationRetestProbeReport(
                scenario, mode.name(), diagnostics.size(),
                diagnostics.stream().filter(PreConfirmationRetestProbeDiagnostic::operationalConfirmationPassed).count(),
                eligible.size(),
                diagnostics.stream().filter(PreConfirmationRetestProbeDiagnostic::shadowProbeAuthorized).count(),
                eligible.stream().filter(value -> value.realisticallyCapturableNetMove().compareTo(BigDecimal.ZERO) > 0).count(),
                eligible.stream().filter(PreConfirmationRetestProbeDiagnostic::costDominatedProbe).count(),
                mode == ExecutionMode.SAFE ? zero() : new BigDecimal("0.01000000"),
                average(eligible.stream().map(value -> value.captureEfficiencyScore().expectedCaptureEfficiencyScore()).toList()),
                average(eligible.stream().map(value -> value.captureEfficiencyScore().realizedCaptureEfficiencyScore()).toList()),
                average(eligible.stream().map(PreConfirmationRetestProbeDiagnostic::invalidationDistance).toList()),
                Map.copyOf(blocked), confirmationMatrix(diagnostics), summaries, marketModelReport, List.copyOf(diagnostics),
                "Signals and economic gates use only candles closed at t. Outcome scores inspect later candles for audit only; no micro-probe trade or PnL is simulated in phase 1.",
                recommendation);
    }

    private MarketModelInvestigationReport marketModelReport(String scenario,
                                                                     List<PreConfirmationRetestProbeDiagnostic> diagnostics,
                                                                     List<MarketData> candles) {
        // Keeps only BREAKOUT_RETEST diagnostics and enriches each with burst, minimum-expansion
        // and retest-velocity analysis.
        List<MarketModelDiagnostic> values = diagnostics.stream()
                .filter(value -> value.setupType() == StructuralScalpSetupType.BREAKOUT_RETEST)
                .map(value -> modelDiagnostic(value, candles))
                .toList();
        Map<String, Long> bursts = countBy(values, value -> value.expansionBurst().regime().name());
        Map<String, Long> velocities = countBy(values, value -> value.retestVelocity().velocity().name());
        List<MarketModelDiagnostic> eligible = values.stream().filter(this::economicallyEligible).toList();
        // Crossed buckets key each diagnostic by burst regime and velocity joined with a pipe, for
        // example EXPANSION_BURST|FAST.
        List<MarketModelBucketSummary> crossed = buckets(values, value ->
                value.expansionBurst().regime().name() + "|" + value.retestVelocity().velocity().name());
        MarketModelBucketSummary strongest = crossed.stream()
                .filter(value -> "EXPANSION_BURST|FAST".equals(value.bucket()))
                .findFirst().orElse(null);
        MarketModelBucketSummary fast = buckets(values, value -> value.retestVelocity().velocity().name()).stream()
                .filter(value -> "FAST".equals(value.bucket())).findFirst().orElse(null);
        // The recommendation is picked in order. First comes the EXPANSION_BURST|FAST bucket, if
        // it has at least 10 eligible diagnostics and a positive mean realized capture efficiency.
        // Otherwise a FAST velocity bucket with any net-capturable eligible diagnostic wins.
        // Otherwise the last text applies. A bucket that never occurs is null and falls through.
        String recommendation = strongest != null && strongest.economicallyEligible() >= 10
                && strongest.avgRealizedCaptureEfficiencyScore().compareTo(BigDecimal.ZERO) > 0
                ? "TESTAR_MICRO_PROBE_SOMENTE_EM_EXPANSION_BURST_FAST_OUT_OF_SAMPLE"
                : fast != null && fast.netCapturable() > 0
                ? "BURST_NAO_CONFIRMADO_CONTINUAR_SHADOW_FAST_COST_AWARE_AMOSTRA_INSUFICIENTE"
                : "GEOMETRIA_ECONOMICA_NAO_DEMONSTRADA_NESTA_JANELA";
        // Averages over values include every breakout-retest diagnostic, while the eligible
        // averages and the net-capturable count use only those passing both confirmations.
        return new MarketModelInvestigationReport(
                scenario, values.size(), values.stream().filter(value -> value.probe().operationalConfirmationPassed()).count(),
                eligible.size(), eligible.stream()
                .filter(value -> value.probe().realisticallyCapturableNetMove().compareTo(BigDecimal.ZERO) > 0).count(),
                average(values.stream().map(value -> value.minimumExpansion().minimumProjectedExpansionAfterRetestAtr()).toList()),
                average(values.stream().map(value -> value.minimumExpansion().projectedAvailableExpansionAtr()).toList()),
                average(values.stream().map(value -> value.minimumExpansion().projectedExpansionSurplusAfterCost()).toList()),
                average(eligible.stream().map(value -> value.minimumExpansion().minimumProjectedExpansionAfterRetestAtr()).toList()),
                average(eligible.stream().map(value -> value.minimumExpansion().projectedAvailableExpansionAtr()).toList()),
                average(eligible.stream().map(value -> value.probe().realisticallyCapturableNetMove()).toList()),
                average(eligible.stream().map(value -> value.probe().captureEfficiencyScore().realizedCaptureEfficiencyScore()).toList()),
                bursts, velocities, buckets(values, value -> value.expansionBurst().regime().name()),
                buckets(values, value -> value.retestVelocity().velocity().name()), crossed, values,
                "Expansion burst, projected minimum expansion and retest velocity are calculated only from candles closed by the retest at t. Realized net capture uses future closes for audit only.",
                recommendation);
    }

    private MarketModelDiagnostic modelDiagnostic(PreConfirmationRetestProbeDiagnostic diagnostic, List<MarketData> candles) {
        // The context is built at the confirmation candle. Burst analysis starts at the setup
        // origin, and retest velocity spans origin to confirmation against the defended level.
        StructuralScalpContext context = StructuralScalpContext.from(candles, diagnostic.confirmationCandleIndex());
        return new MarketModelDiagnostic(
                diagnostic,
                expansionBurstAnalyzer.analyze(candles, diagnostic.setupOriginCandleIndex(), diagnostic.side()),
                minimumExpansionAnalyzer.analyze(diagnostic, context),
                retestVelocityAnalyzer.analyze(candles, diagnostic.setupOriginCandleIndex(),
                        diagnostic.confirmationCandleIndex(), diagnostic.side(), diagnostic.defendedLevel()));
    }

    /**
     * Counts members per key only; unlike buckets, it keeps no members or averages.
     */
    private Map<String, Long> countBy(List<MarketModelDiagnostic> diagnostics, Function<MarketModelDiagnostic, String> keyFunction) {
        Map<String, Long> result = new LinkedHashMap<>();
        diagnostics.forEach(value -> result.merge(keyFunction.apply(value), 1L, Long::sum));
        return Map.copyOf(result);
    }

    /**
     * Groups in first-seen key order and summarises each group; an empty input yields an empty
     * list.
     */
    private List<MarketModelBucketSummary> buckets(List<MarketModelDiagnostic> diagnostics,
                                                          Function<MarketModelDiagnostic, String> keyFunction) {
        Map<String, List<MarketModelDiagnostic>> groups = new LinkedHashMap<>();
        diagnostics.forEach(value -> groups.computeIfAbsent(keyFunction.apply(value), ignored -> new ArrayList<>()).add(value));
        return groups.entrySet().stream().map(entry -> bucketSummary(entry.getKey(), entry.getValue())).toList();
    }

    private MarketModelBucketSummary bucketSummary(String bucket, List<MarketModelDiagnostic> values) {
        // Within a bucket, the member and operational-pass counts use all members. Capture counts
        // and move averages use eligible members only, while the two expansion averages again use
        // all members.
        List<MarketModelDiagnostic> eligible = values.stream().filter(this::economicallyEligible).toList();
        return new MarketModelBucketSummary(
                bucket, values.size(), values.stream().filter(value -> value.probe().operationalConfirmationPassed()).count(),
                eligible.size(), eligible.stream().filter(value -> value.probe().realisticallyCapturableNetMove().compareTo(BigDecimal.ZERO) > 0).count(),
                eligible.stream().filter(value -> value.probe().costDominatedProbe()).count(),
                average(eligible.stream().map(value -> value.probe().expectedCapturableNetMoveAfterCost()).toList()),
                average(eligible.stream().map(value -> value.probe().realisticallyCapturableNetMove()).toList()),
                average(eligible.stream().map(value -> value.probe().captureEfficiencyScore().realizedCaptureEfficiencyScore()).toList()),
                average(values.stream().map(value -> value.minimumExpansion().minimumProjectedExpansionAfterRetestAtr()).toList()),
                average(values.stream().map(value -> value.minimumExpansion().projectedExpansionSurplusAfterCost()).toList()));
    }

    /**
     * Uses the same rule as the list overload below: both the operational and the economic
     * confirmation must pass.
     */
    private boolean economicallyEligible(MarketModelDiagnostic diagnostic) {
        return diagnostic.probe().operationalConfirmationPassed() && diagnostic.probe().economicConfirmationPassed();
    }

    /**
     * Keys combine the two pass/fail flags, giving at most four entries such as
     * OPERATIONAL_PASS_ECONOMIC_FAIL. Combinations that never occur are absent rather than counted
     * as zero.
     */
    private Map<String, Long> confirmationMatrix(List<PreConfirmationRetestProbeDiagnostic> diagnostics) {
        Map<String, Long> result = new LinkedHashMap<>();
        for (PreConfirmationRetestProbeDiagnostic value : diagnostics) {
            String key = (value.operationalConfirmationPassed() ? "OPERATIONAL_PASS" : "OPERATIONAL_FAIL")
                    + "_" + (value.economicConfirmationPassed() ? "ECONOMIC_PASS" : "ECONOMIC_FAIL");
            result.merge(key, 1L, Long::sum);
        }
        return Map.copyOf(result);
    }

    private PreConfirmationRetestProbeSetupSummary summary(StructuralScalpSetupType type,
                                                                  List<PreConfirmationRetestProbeDiagnostic> values) {
        // Uses the same split as the report: candidate, operational and authorized counts come
        // from all of this type's diagnostics, and the rest from its eligible ones.
        List<PreConfirmationRetestProbeDiagnostic> eligible = economicallyEligible(values);
        return new PreConfirmationRetestProbeSetupSummary(
                type, values.size(), values.stream().filter(PreConfirmationRetestProbeDiagnostic::operationalConfirmationPassed).count(),
                eligible.size(), values.stream().filter(PreConfirmationRetestProbeDiagnostic::shadowProbeAuthorized).count(),
                eligible.stream().filter(value -> value.realisticallyCapturableNetMove().compareTo(BigDecimal.ZERO) > 0).count(),
                eligible.stream().filter(PreConfirmationRetestProbeDiagnostic::costDominatedProbe).count(),
                average(eligible.stream().map(PreConfirmationRetestProbeDiagnostic::expectedCapturableNetMoveAfterCost).toList()),
                average(eligible.stream().map(value -> value.captureEfficiencyScore().expectedCaptureEfficiencyScore()).toList()),
                average(eligible.stream().map(value -> value.captureEfficiencyScore().realizedCaptureEfficiencyScore()).toList()),
                average(eligible.stream().map(PreConfirmationRetestProbeDiagnostic::invalidationDistance).toList()),
                average(eligible.stream().map(PreConfirmationRetestProbeDiagnostic::realisticallyCapturableNetMove).toList()));
    }

    private List<PreConfirmationRetestProbeDiagnostic> economicallyEligible(
            List<PreConfirmationRetestProbeDiagnostic> diagnostics) {
        return diagnostics.stream()
                .filter(value -> value.operationalConfirmationPassed() && value.economicConfirmationPassed())
                .toList();
    }

    /**
     * Only a close strictly beyond the defended level invalidates; a close exactly on it does not.
     */
    private boolean invalidated(SignalType side, BigDecimal close, BigDecimal defendedLevel) {
        return side == SignalType.BUY ? close.compareTo(defendedLevel) < 0 : close.compareTo(defendedLevel) > 0;
    }

    /**
     * Best excursion in the trade's favour within one candle, floored at zero so adverse candles
     * contribute nothing.
     */
    private BigDecimal favorableExtreme(SignalType side, BigDecimal entry, MarketData candle) {
        return side == SignalType.BUY
                ? candle.getHigh().subtract(entry).max(BigDecimal.ZERO)
                : entry.subtract(candle.getLow()).max(BigDecimal.ZERO);
    }

    /**
     * Signed move from start to end in the trade's direction; a positive result means favourable.
     */
    private BigDecimal directional(SignalType side, BigDecimal start, BigDecimal end) {
        return side == SignalType.BUY ? end.subtract(start) : start.subtract(end);
    }

    /**
     * Mean at eight decimals, rounded HALF_UP; for example, [1, 2] gives 1.50000000. Empty input
     * returns scaled zero instead of dividing by zero.
     */
    private BigDecimal average(List<BigDecimal> values) {
        return values.isEmpty() ? zero() : values.stream().reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(values.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Zero with scale eight, so empty averages and unused report fields carry the same scale as
     * computed ones.
     */
    private BigDecimal zero() { return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP); }
}
