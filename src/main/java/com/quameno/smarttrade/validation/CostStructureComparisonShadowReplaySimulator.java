/*
 * Replays candles through three shadow diagnostics (breakout retest, fast-expansion retest and
 * delayed-expansion retest) and maps each candidate into a common sample. It then reprices every
 * sample under each cost model. simulate builds the samples first, then the comparison report, and
 * wraps the report in a StructuralScalpReport whose other sub-reports and trade lists are empty.
 * The aggregates group samples by setup, measure every model against the current model's average
 * net for that setup, and give each aggregate a decision; overallDecision then ranks those
 * decisions. The only shared state is the evaluator.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CostStructureComparisonShadowReplaySimulator {

    /**
     * All derived decimals are rounded HALF_UP to eight places.
     */
    private static final int SCALE = 8;

    /**
     * The evaluator prices each model from entry price, fee rate and slippage rate, and it is
     * reused for every sample and model.
     */
    private final CostStructureModelEvaluator evaluator = new CostStructureModelEvaluator();

    public StructuralScalpReplayResult simulate(String scenario,
                                               ExecutionMode mode,
                                               List<MarketData> candles,
                                               PaperTestConfig config) {
        List<CostStructureComparisonSample> samples = samples(mode, candles, config);
        CostStructureComparisonReport report = report(scenario, mode, samples, config);
        // Only SPOT_MARGIN_CURRENT aggregates feed the summed costDominated count, so each sample
        // counts once rather than once per model. The average gross move is taken over all samples
        // regardless of setup.
        StructuralScalpReport structural = new StructuralScalpReport(
                scenario, mode.name(), samples.size(), 0, samples.size(),
                report.aggregates().stream()
                        .filter(item -> item.costModel() == CostStructureModel.SPOT_MARGIN_CURRENT)
                        .mapToLong(CostStructureComparisonAggregate::costDominated)
                        .sum(),
                0, 0, 0, 0,
                zero(), zero(), zero(),
                average(samples.stream()
                        .map(CostStructureComparisonSample::grossMoveBeforeMeanReversion)
                        .toList()),
                zero(), zero(), zero(), zero(),
                StructuralScalpMoveCaptureAuditReport.empty(),
                PreConfirmationRetestProbeReport.empty(),
                FastExpansionRetestReport.empty(),
                MarketRegimeShadowAuditReport.empty(),
                DelayedExpansionRetestReport.empty(),
                report,
                Map.of(),
                List.of());
        // No trades are produced: the result carries the sample count, three empty lists and the
        // structural report.
        return new StructuralScalpReplayResult(samples.size(), List.of(), List.of(), List.of(), structural);
    }

    /**
     * Concatenates the three sources in a fixed order (breakout retest, then fast expansion, then
     * delayed expansion). Because grouping keeps first-seen order, this order also fixes the setup
     * order of the aggregates.
     */
    List<CostStructureComparisonSample> samples(ExecutionMode mode,
                                               List<MarketData> candles,
                                               PaperTestConfig config) {
        List<CostStructureComparisonSample> samples = new ArrayList<>();
        samples.addAll(breakoutRetestSamples(mode, candles, config));
        samples.addAll(fastExpansionSamples(candles, config));
        samples.addAll(delayedExpansionSamples(candles, config));
        return List.copyOf(samples);
    }

    CostStructureComparisonReport report(String scenario,
                                         ExecutionMode mode,
                                         List<CostStructureComparisonSample> samples,
                                         PaperTestConfig config) {
        List<CostStructureComparisonAggregate> aggregates = aggregates(samples, config);
        // The trade count is always 0, and the note is fixed text stating that the comparison is
        // report-only.
        return new CostStructureComparisonReport(
                scenario,
                mode.name(),
                samples.size(),
                0,
                aggregates,
                List.copyOf(samples),
                "Setup detection and current-model baseline flags come from existing shadow diagnostics. "
                        + "Alternative cost models reprice realized movement for report-only comparison; "
                        + "ZERO_COST_ORACLE is a ceiling and cannot change any operational decision. "
                        + "No trade, micro-probe, starter, add, live executor or gate is touched.",
                overallDecision(aggregates));
    }

    private List<CostStructureComparisonSample> breakoutRetestSamples(ExecutionMode mode,
                                                                     List<MarketData> candles,
                                                                     PaperTestConfig config) {
        PreConfirmationRetestProbeShadowSimulator simulator = new PreConfirmationRetestProbeShadowSimulator();
        // Only BREAKOUT_RETEST items from the pre-confirmation probe diagnostics are kept; other
        // setup types from this source are dropped.
        return simulator.diagnostics(mode, candles, config, false).stream()
                .filter(item -> item.setupType() == StructuralScalpSetupType.BREAKOUT_RETEST)
                .map(item -> {
                    BigDecimal currentCost = item.estimatedRoundTripCost();
                    BigDecimal currentNet = item.realisticallyCapturableNetMove();
                    // The gross move is rebuilt as net plus cost, so net 1.2 and cost 0.3 give
                    // 1.50000000. The entry price is the open of the entry candle.
                    return new CostStructureComparisonSample(
                            item.setupType(),
                            item.side(),
                            item.operationalConfirmationPassed(),
                            item.economicConfirmationPassed(),
                            item.shadowProbeAuthorized(),
                            item.costDominatedProbe(),
                            candles.get(item.entryCandleIndex()).getOpen(),
                            currentNet.add(currentCost).setScale(SCALE, RoundingMode.HALF_UP),
                            currentNet,
                            currentCost,
                            "PRE_CONFIRMATION_RETEST_PROBE_SHADOW");
                })
                .toList();
    }

    private List<CostStructureComparisonSample> fastExpansionSamples(List<MarketData> candles,
                                                                     PaperTestConfig config) {
        FastExpansionRetestShadowReplaySimulator simulator = new FastExpansionRetestShadowReplaySimulator();
        return simulator.diagnostics(candles, config).stream()
                .map(item -> {
                    ExpansionEfficiencyAnalyzer.ExpansionEfficiency realized = item.realizedEfficiency();
                    // Gross, net and cost come from the realized efficiency, while the
                    // cost-dominated flag comes from the causal efficiency. The entry price is the
                    // retest candle's close.
                    return new CostStructureComparisonSample(
                            item.setupType(),
                            item.side(),
                            item.operationalConfirmationPassed(),
                            item.economicObservationPassed(),
                            item.shadowQualified(),
                            item.causalEfficiency().costDominated(),
                            candles.get(item.retestCandleIndex()).getClose(),
                            realized.observedExpansion(),
                            realized.netExpansionAvailable(),
                            realized.estimatedRoundTripCost(),
                            "FAST_EXPANSION_RETEST_SHADOW");
                })
                .toList();
    }

    private List<CostStructureComparisonSample> delayedExpansionSamples(List<MarketData> candles,
                                                                        PaperTestConfig config) {
        DelayedExpansionRetestShadowReplaySimulator simulator = new DelayedExpansionRetestShadowReplaySimulator();
        // The move before mean reversion serves as the current net, and gross is rebuilt by adding
        // the round-trip cost back. The delayedExpansionPass flag fills the shadow-qualified slot.
        return simulator.diagnostics(candles, config).stream()
                .map(item -> new CostStructureComparisonSample(
                        item.setupType(),
                        item.side(),
                        item.operationalPass(),
                        item.economicPass(),
                        item.delayedExpansionPass(),
                        item.costDominated(),
                        candles.get(item.retestCandleIndex()).getClose(),
                        item.moveBeforeMeanReversion().add(item.estimatedRoundTripCost())
                                .setScale(SCALE, RoundingMode.HALF_UP),
                        item.moveBeforeMeanReversion(),
                        item.estimatedRoundTripCost(),
                        "DELAYED_EXPANSION_RETEST_SHADOW"))
                .toList();
    }

    private List<CostStructureComparisonAggregate> aggregates(List<CostStructureComparisonSample> samples,
                                                              PaperTestConfig config) {
        Map<StructuralScalpSetupType, List<CostStructureComparisonSample>> bySetup = new LinkedHashMap<>();
        // Grouping uses a LinkedHashMap so that setups stay in first-seen sample order.
        samples.forEach(item -> bySetup.computeIfAbsent(item.setupType(), ignored -> new ArrayList<>()).add(item));
        // The current-model average net per setup is computed before the model loop, so every
        // model's delta is measured against the same baseline.
        Map<StructuralScalpSetupType, BigDecimal> currentAvgNet = new EnumMap<>(StructuralScalpSetupType.class);
        for (Map.Entry<StructuralScalpSetupType, List<CostStructureComparisonSample>> entry : bySetup.entrySet()) {
            currentAvgNet.put(entry.getKey(), average(entry.getValue().stream()
                    .map(CostStructureComparisonSample::currentNetMoveAfterCost)
                    .toList()));
        }
        List<CostStructureComparisonAggregate> result = new ArrayList<>();
        for (Map.Entry<StructuralScalpSetupType, List<CostStructureComparisonSample>> entry : bySetup.entrySet()) {
            // Each setup yields one aggregate per model in enum order, so two setups produce ten
            // aggregates.
            for (CostStructureModel model : CostStructureModel.values()) {
                CostStructureComparisonAggregate base = aggregate(entry.getKey(), model, entry.getValue(), config,
                        currentAvgNet.get(entry.getKey()));
                result.add(base);
            }
        }
        return List.copyOf(result);
    }

    private CostStructureComparisonAggregate aggregate(StructuralScalpSetupType setup,
                                                       CostStructureModel model,
                                                       List<CostStructureComparisonSample> samples,
                                                       PaperTestConfig config,
                                                       BigDecimal currentAvgNet) {
        List<BigDecimal> grossMoves = new ArrayList<>();
        List<BigDecimal> netMoves = new ArrayList<>();
        List<BigDecimal> capture = new ArrayList<>();
        List<BigDecimal> feeRatios = new ArrayList<>();
        List<BigDecimal> interestRatios = new ArrayList<>();
        List<BigDecimal> spreadSlippageRatios = new ArrayList<>();
        long adjusted = 0;
        long shadow = 0;
        long dominated = 0;
        for (CostStructureComparisonSample sample : samples) {
            BigDecimal gross = sample.grossMoveBeforeMeanReversion();
            // SPOT_MARGIN_CURRENT keeps the sample's recorded round-trip cost as its total but
            // takes its fee, interest and spread-slippage parts from the evaluator. Its net
            // therefore follows the diagnostics, while its ratios follow the evaluator. All other
            // models are priced entirely by the evaluator.
            CostStructureEstimate estimate = model == CostStructureModel.SPOT_MARGIN_CURRENT
                    ? new CostStructureEstimate(model, sample.currentRoundTripCost(),
                    evaluator.estimate(model, sample.entryPrice(), config.feeRate(), config.slippageRate()).feeCost(),
                    evaluator.estimate(model, sample.entryPrice(), config.feeRate(), config.slippageRate()).interestCost(),
                    evaluator.estimate(model, sample.entryPrice(), config.feeRate(), config.slippageRate()).spreadSlippageCost())
                    : evaluator.estimate(model, sample.entryPrice(), config.feeRate(), config.slippageRate());
            // Other models reprice net as gross minus the model's total cost, so gross 1.5 and
            // total 0.4 give 1.10000000.
            BigDecimal net = model == CostStructureModel.SPOT_MARGIN_CURRENT
                    ? sample.currentNetMoveAfterCost()
                    : gross.subtract(estimate.totalCost()).setScale(SCALE, RoundingMode.HALF_UP);
            // For other models the gate passes only with an operational pass and a strictly
            // positive repriced net. The current model reuses the recorded economic flag.
            boolean costGate = model == CostStructureModel.SPOT_MARGIN_CURRENT
                    ? sample.currentEconomicPass()
                    : sample.operationalPass() && net.compareTo(BigDecimal.ZERO) > 0;
            // For other models, shadow qualification equals the cost gate, because the gate
            // already requires the operational pass.
            boolean shadowQualified = model == CostStructureModel.SPOT_MARGIN_CURRENT
                    ? sample.currentShadowQualified()
                    : sample.operationalPass() && costGate;
            // Under other models, a net of exactly zero counts as cost-dominated.
            boolean costDominated = model == CostStructureModel.SPOT_MARGIN_CURRENT
                    ? sample.currentCostDominated()
                    : net.compareTo(BigDecimal.ZERO) <= 0;
            if (costGate) {
                adjusted++;
            }
            if (shadowQualified) {
                shadow++;
            }
            if (costDominated) {
                dominated++;
            }
            grossMoves.add(gross);
            netMoves.add(net);
            // Capture is net over gross, and it is recorded as zero whenever gross is zero or
            // negative.
            capture.add(ratio(net, gross));
            // The cost ratios divide by the absolute gross, so a negative gross still gives a
            // ratio and only a zero gross gives zero.
            feeRatios.add(ratio(estimate.feeCost(), gross.abs()));
            interestRatios.add(ratio(estimate.interestCost(), gross.abs()));
            spreadSlippageRatios.add(ratio(estimate.spreadSlippageCost(), gross.abs()));
        }
        BigDecimal avgNet = average(netMoves);
        // For SPOT_MARGIN_CURRENT the delta is always zero, because both averages are taken over
        // the same net values.
        BigDecimal delta = avgNet.subtract(currentAvgNet).setScale(SCALE, RoundingMode.HALF_UP);
        // The operational-pass count is the same for every model of a setup. The dominated rate is
        // dominated over candidates, and it is zero when there are no candidates.
        return new CostStructureComparisonAggregate(
                setup,
                model,
                samples.size(),
                samples.stream().filter(CostStructureComparisonSample::operationalPass).count(),
                adjusted,
                shadow,
                dominated,
                ratio(BigDecimal.valueOf(dominated), BigDecimal.valueOf(samples.size())),
                average(grossMoves),
                avgNet,
                average(capture),
                median(capture),
                average(feeRatios),
                average(interestRatios),
                average(spreadSlippageRatios),
                delta,
                decision(model, samples.size(), adjusted, shadow, dominated, avgNet, delta));
    }

    private CostStructureDecision decision(CostStructureModel model,
                                           long candidates,
                                           long adjusted,
                                           long shadow,
                                           long dominated,
                                           BigDecimal avgNet,
                                           BigDecimal delta) {
        // An empty group never advances.
        if (candidates == 0) {
            return CostStructureDecision.DO_NOT_ADVANCE;
        }
        // For the oracle, the result is EDGE_ABSENT_EVEN_ZERO_COST when no sample passed the gate
        // or the average net is not positive; otherwise it is TIMEFRAME_INVESTIGATION_REQUIRED.
        if (model == CostStructureModel.ZERO_COST_ORACLE) {
            return adjusted == 0 || avgNet.compareTo(BigDecimal.ZERO) <= 0
                    ? CostStructureDecision.EDGE_ABSENT_EVEN_ZERO_COST
                    : CostStructureDecision.TIMEFRAME_INVESTIGATION_REQUIRED;
        }
        // The current model reports cost killing the edge only when some samples passed and
        // dominated samples outnumber the passes. For example, 3 passes with 5 dominated gives
        // EDGE_EXISTS_BUT_COST_KILLS, while 5 with 5 gives DO_NOT_ADVANCE.
        if (model == CostStructureModel.SPOT_MARGIN_CURRENT) {
            return adjusted > 0 && dominated > adjusted
                    ? CostStructureDecision.EDGE_EXISTS_BUT_COST_KILLS
                    : CostStructureDecision.DO_NOT_ADVANCE;
        }
        // Each perpetual model needs at least 10 shadow-qualified samples and a positive average
        // net.
        if (model == CostStructureModel.PERPETUAL_MAKER_ENTRY_TAKER_EXIT
                && shadow >= 10 && avgNet.compareTo(BigDecimal.ZERO) > 0) {
            return CostStructureDecision.MAKER_EXECUTION_WORTH_INVESTIGATING;
        }
        if (model == CostStructureModel.PERPETUAL_TAKER
                && shadow >= 10 && avgNet.compareTo(BigDecimal.ZERO) > 0) {
            return CostStructureDecision.PERPETUAL_WORTH_INVESTIGATING;
        }
        // SPOT_NO_BORROW, and perpetual models that miss their thresholds, end here. They report
        // EDGE_EXISTS_BUT_COST_KILLS when their average net beats the current baseline and at
        // least one sample passed.
        if (delta.compareTo(BigDecimal.ZERO) > 0 && adjusted > 0) {
            return CostStructureDecision.EDGE_EXISTS_BUT_COST_KILLS;
        }
        return CostStructureDecision.DO_NOT_ADVANCE;
    }

    /**
     * Ranks aggregate decisions in this order: maker execution first, then perpetual, then
     * timeframe investigation.
     */
    private CostStructureDecision overallDecision(List<CostStructureComparisonAggregate> aggregates) {
        if (aggregates.stream().anyMatch(item -> item.decision() == CostStructureDecision.MAKER_EXECUTION_WORTH_INVESTIGATING)) {
            return CostStructureDecision.MAKER_EXECUTION_WORTH_INVESTIGATING;
        }
        if (aggregates.stream().anyMatch(item -> item.decision() == CostStructureDecision.PERPETUAL_WORTH_INVESTIGATING)) {
            return CostStructureDecision.PERPETUAL_WORTH_INVESTIGATING;
        }
        if (aggregates.stream().anyMatch(item -> item.decision() == CostStructureDecision.TIMEFRAME_INVESTIGATION_REQUIRED)) {
            return CostStructureDecision.TIMEFRAME_INVESTIGATION_REQUIRED;
        }
        // This holds when every ZERO_COST_ORACLE aggregate found no edge. With no samples there
        // are no aggregates, so allMatch is vacuously true and an empty replay returns here.
        if (aggregates.stream()
                .allMatch(item -> item.costModel() != CostStructureModel.ZERO_COST_ORACLE
                        || item.decision() == CostStructureDecision.EDGE_ABSENT_EVEN_ZERO_COST)) {
            return CostStructureDecision.EDGE_ABSENT_EVEN_ZERO_COST;
        }
        if (aggregates.stream().anyMatch(item -> item.decision() == CostStructureDecision.EDGE_EXISTS_BUT_COST_KILLS)) {
            return CostStructureDecision.EDGE_EXISTS_BUT_COST_KILLS;
        }
        return CostStructureDecision.DO_NOT_ADVANCE;
    }

    /**
     * Sorts the values and takes the middle one, or the mean of the two middle values for an even
     * count: [1, 2, 4, 7] gives 3.00000000, and an empty list gives zero.
     */
    private BigDecimal median(List<BigDecimal> values) {
        if (values.isEmpty()) {
            return zero();
        }
        List<BigDecimal> sorted = values.stream().sorted(Comparator.naturalOrder()).toList();
        int mid = sorted.size() / 2;
        if (sorted.size() % 2 == 1) {
            return sorted.get(mid).setScale(SCALE, RoundingMode.HALF_UP);
        }
        return sorted.get(mid - 1).add(sorted.get(mid))
                .divide(BigDecimal.valueOf(2), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Returns the arithmetic mean at eight places, and zero for an empty list instead of dividing
     * by zero.
     */
    private BigDecimal average(List<BigDecimal> values) {
        return values.isEmpty() ? zero() : values.stream().reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(values.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Returns zero instead of failing when the denominator is null, zero or negative.
     */
    private BigDecimal ratio(BigDecimal numerator, BigDecimal denominator) {
        return denominator == null || denominator.compareTo(BigDecimal.ZERO) <= 0
                ? zero()
                : numerator.divide(denominator, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Zero is given scale 8 so that empty results match the scale of computed ones.
     */
    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }
}
