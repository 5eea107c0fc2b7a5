/*
 * Replays a list of historical candles through the trading pipeline to produce an expectancy
 * report for one paper-test scenario. Some scenarios hand the whole candle list to a dedicated
 * shadow simulator and return its report at once. All other scenarios walk the candles one
 * decision at a time, in this order: indicators, market context, signal, AI review, risk, sizing,
 * order plan, normalization and simulated exit. Every rejection, sample and closed trade is
 * collected along the way. Shadow auditors and runtimes gather per-cycle evidence during the loop
 * and build their reports after it ends, and all of it goes into one report.
 */
package com.quameno.smarttrade.validation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.brain.ai.AIDecisionEngine;
import com.quameno.smarttrade.brain.ai.AIMarketDossierDecision;
import com.quameno.smarttrade.brain.ai.AIMarketDossierObserver;
import com.quameno.smarttrade.brain.ai.AIPromptBuilder;
import com.quameno.smarttrade.brain.ai.AIResponseParser;
import com.quameno.smarttrade.brain.ai.PromptDrivenAIDecisionEngine;
import com.quameno.smarttrade.brain.ai.StubAIClient;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.brain.context.MarketContextAnalyzer;
import com.quameno.smarttrade.brain.indicator.ExponentialMovingAverageCalculator;
import com.quameno.smarttrade.brain.indicator.RelativeStrengthIndexCalculator;
import com.quameno.smarttrade.brain.indicator.TechnicalIndicatorEngine;
import com.quameno.smarttrade.brain.indicator.VolumeAnalysisCalculator;
import com.quameno.smarttrade.brain.signal.TechnicalSignalEngine;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.exchange.DefaultExecutionNormalizer;
import com.quameno.smarttrade.executor.exchange.DefaultPositionSizer;
import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.exchange.ExecutionPolicy;
import com.quameno.smarttrade.executor.exchange.NormalizedExecutionRequest;
import com.quameno.smarttrade.executor.exchange.PositionSizingResult;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.ExecutableOrderPlan;
import com.quameno.smarttrade.executor.model.OrderRequest;
import com.quameno.smarttrade.executor.protection.AdaptiveProtectionPolicy;
import com.quameno.smarttrade.lab.run.LabRunControl;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.memory.store.InMemoryTradeHistoryStore;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.AIDecisionRequest;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.risk.DefaultRiskManager;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class ReplayBacktestRunner {
    /**
     * Shared with the stub AI client, prompt builder, response parser and dossier observer built
     * inside run.
     */
    private final ObjectMapper objectMapper;
    /**
     * Builds the final report in every branch. The shadow-simulator branches use the shorter
     * argument list, and the candle loop uses the longer one.
     */
    private final ExpectancyReportService reportService;
    private final AgentLogger logger;
    /**
     * Passed to the out-of-sample VWAP guard auditor and to the temporal cost walk-forward audit.
     * It stays optional, so either may receive an empty value.
     */
    private final Optional<LabRunControl> labRunControl;

    /**
     * Result of one hybrid-sizing cycle. The loop always keeps the outcomes. A trade is counted
     * only when it is non-null, and then the loop jumps ahead to exitIndex.
     */
    private record HybridCycleResult(List<CandidateOutcomeDiagnostics> outcomes, PaperTrade trade, int exitIndex) {
    }

    /**
     * Closed simulated trade with the candle index where it exited and the risk decision that was
     * recorded with it in the trade history store.
     */
    private record SimulatedExit(PaperTrade trade, int exitIndex, RiskDecision riskDecision) {
        /**
         * Builds an exit with no risk decision, so riskDecision() returns null for exits created
         * this way.
         */
        private SimulatedExit(PaperTrade trade, int exitIndex) {
            this(trade, exitIndex, null);
        }
    }

    /**
     * Runs one scenario over the candles and returns its report. Scenario checks decide whether a
     * shadow simulator takes over or the step-by-step loop runs. State such as trade history,
     * collected lists and auditors is fresh on every call, so separate runs share nothing except
     * the injected fields.
     */
    public ExpectancyReport run(
            AgentConfig baseConfig,
            PaperTestConfig paperConfig,
            PaperTestScenario scenario,
            List<MarketData> candles
    ) {
        // Every engine below reads the scenario-adjusted config, not baseConfig. The report also
        // receives a further scenario-specific view of this config.
        AgentConfig config = scenarioConfig(baseConfig, scenario);
        // Its requiredCandles() decides where the loop starts, so raising an indicator window
        // delays the first decision.
        TechnicalIndicatorEngine indicatorEngine = new TechnicalIndicatorEngine(
                config,
                new ExponentialMovingAverageCalculator(),
                new RelativeStrengthIndexCalculator(),
                new VolumeAnalysisCalculator(),
                logger
        );
        TechnicalSignalEngine signalEngine = new TechnicalSignalEngine(config, logger);
        MarketContextAnalyzer marketContextAnalyzer = new MarketContextAnalyzer();
        // The AI engine uses a stub client, so replay never calls a real model. The two percent
        // settings are turned into fractions with movePointLeft(2), so a configured 0.15 becomes
        // 0.0015.
        AIDecisionEngine aiDecisionEngine = new PromptDrivenAIDecisionEngine(
                new StubAIClient(objectMapper, config),
                new AIPromptBuilder(objectMapper),
                new AIResponseParser(objectMapper),
                logger,
                config.isAiRelaxedPolicyEnabled(),
                config.isAiRelaxedPolicyAllowInLiveSpotMargin(),
                config.isAiRelaxedPolicyAllowBuy(),
                config.isAiRelaxedPolicyAllowSell(),
                BigDecimal.valueOf(config.getAiRelaxedPolicyNormalMinVolumeRatio()),
                config.isAiRelaxedPolicyAggressiveAllowMedium(),
                config.isAiRelaxedPolicyBlockOnWeakTrend(),
                config.isAiRelaxedPolicyBlockOnUnclearStructure(),
                config.isAiRelaxedPolicySellAllowInLiveSpotMargin(),
                config.isPositionScaleInEnabled(),
                BigDecimal.valueOf(config.getPositionScaleInInitialPct()),
                config.isAntiChopEnabled(),
                BigDecimal.valueOf(config.getAntiChopMinEmaSpreadPct()).movePointLeft(2),
                BigDecimal.valueOf(config.getAntiChopRsiLow()),
                BigDecimal.valueOf(config.getAntiChopRsiHigh()),
                BigDecimal.valueOf(config.getAntiChopMinVolumeRatio()),
                config.getAntiChopRangeLookback(),
                BigDecimal.valueOf(config.getAntiChopMaxRangePct()).movePointLeft(2)
        );
        // Fresh per run and seeded with the paper starting balance. The loop records every
        // executed trade here, and account snapshots for later decisions are built from it.
        InMemoryTradeHistoryStore tradeHistoryStore = new InMemoryTradeHistoryStore(paperConfig.initialBalance());
        // Gets the same history store the loop records into, so later risk checks in this run can
        // see trades closed earlier in the same replay.
        DefaultRiskManager riskManager = new DefaultRiskManager(config, tradeHistoryStore, logger);
        DefaultPositionSizer positionSizer = new DefaultPositionSizer(config, logger);
        DefaultExecutionNormalizer normalizer = new DefaultExecutionNormalizer(logger);
        // Instrument rules and execution policy are built once per run and reused by the sizer and
        // normalizer on every cycle.
        ExchangeInstrumentRules rules = exchangeRules(config, paperConfig);
        ExecutionPolicy policy = executionPolicy(config);

        // Built from the configured timeframe profile. It adjusts protection levels just before an
        // order request is built.
        AdaptiveProtectionPolicy adaptiveProtectionPolicy = new AdaptiveProtectionPolicy(timeframeProfile(config));
        // Accumulators filled during the loop and passed straight to the final report.
        List<PaperTrade> trades = new ArrayList<>();
        List<RejectionEvent> rejections = new ArrayList<>();
        List<CostCoverageSample> costCoverageSamples = new ArrayList<>();
        List<ExpansionCandidateSample> expansionCandidateSamples = new ArrayList<>();
        List<CandidateOutcomeDiagnostics> candidateOutcomeSamples = new ArrayList<>();
        List<AIMarketDossierDecision> aiObserverDecisions = new ArrayList<>();
        List<ExecutableCandidatePlan> executableCandidatePlans = new ArrayList<>();
        // Per-exit-policy trade lists exist only in exit-diagnostics scenarios. In other scenarios
        // this is the immutable empty Map.of(), and the report gets it unchanged.
        Map<ExitPolicyVariant, List<PaperTrade>> exitPolicyVariantTrades = exitDiagnosticsScenario(scenario)
                ? initializedExitPolicyVariantTrades()
                : Map.of();
        EconomicRecoveryScaledEntrySimulator scaledEntrySimulator = new EconomicRecoveryScaledEntrySimulator();
        List<EconomicRecoveryScaledTradeDiagnostic> scaledEntryDiagnostics = new ArrayList<>();
        // Lives across all cycles, while each cycle passes only its own outcomes to the
        // scaled-entry diagnostics step.
        Set<String> scaledEntryCandidateIds = new HashSet<>();
        // These auditors and runtimes each hold state for the whole run. They get record or
        // evaluate calls inside the loop and a single report call after it.
        SellPipelineBlockageAuditor sellPipelineBlockageAuditor = new SellPipelineBlockageAuditor();
        ShadowSellOperationalMirrorAuditor shadowSellOperationalMirrorAuditor = new ShadowSellOperationalMirrorAuditor();
        SellRsiStructuralStudyAuditor sellRsiStructuralStudyAuditor = new SellRsiStructuralStudyAuditor();
        SellLowRsiMomentumExhaustionAuditor sellLowRsiMomentumExhaustionAuditor = new SellLowRsiMomentumExhaustionAuditor();
        // The only auditor built with the lab run control.
        SellVwapDistanceGuardOutOfSampleAuditor sellVwapDistanceGuardOutOfSampleAuditor =
                new SellVwapDistanceGuardOutOfSampleAuditor(labRunControl);
        SellVwapGuardForwardPaperShadowRunner sellVwapGuardForwardPaperShadowRunner = new SellVwapGuardForwardPaperShadowRunner();
        SellVwapGuardExitCostReductionAuditor sellVwapGuardExitCostReductionAuditor = new SellVwapGuardExitCostReductionAuditor();
        SellVwapGuardHoldWinnersRobustnessAuditor sellVwapGuardHoldWinnersRobustnessAuditor = new SellVwapGuardHoldWinnersRobustnessAuditor();
        ShadowStrategyRuntime shadowStrategyRuntime = new ShadowStrategyRuntime();
        CandidateOutcomeAnalyzer candidateOutcomeAnalyzer = new CandidateOutcomeAnalyzer();
        ExpectedGrossDisplacementCalibrator displacementCalibrator = new ExpectedGrossDisplacementCalibrator();
        CandidateSelectionEngine candidateSelectionEngine = new CandidateSelectionEngine();
        // Observer decisions are gathered into aiObserverDecisions by observeMarketDossier on each
        // loop cycle that reaches it.
        AIMarketDossierObserver aiMarketDossierObserver = new AIMarketDossierObserver(objectMapper, null);
        // One instance for the whole run, passed to the executable-profile trade simulation on
        // every cycle.
        BreakoutEpisodeControl breakoutEpisodeControl = new BreakoutEpisodeControl();
        // Shadow simulators take precedence in this order: cost structure, delayed retest, regime audit, fast retest.
        if (isCostStructureComparisonScenario(scenario)) {
            // The simulator processes the full candle list on its own, so none of the engines,
            // stores or auditors built above are used in this path.
            StructuralScalpReplayResult structural = new CostStructureComparisonShadowReplaySimulator()
                    .simulate(
                            scenario.name(),
                            config.getExecutionMode(),
                            candles,
                            paperConfig
                    );
            // Signals, trades, rejections and cost samples come from the simulator. Expansion
            // samples, candidate outcomes, observer decisions and executable plans are sent as
            // empty lists.
            return reportService.build(
                    scenario.name(),
                    scenarioEffectiveConfig(config, scenario),
                    candles.size(),
                    structural.totalSignals(),
                    structural.trades(),
                    structural.rejections(),
                    structural.costCoverageSamples(),
                    List.of(),
                    List.of(),
                    List.of(),
                    List.of(),
                    structural.report()
            );
        }
        // Checked only when the cost-structure scenario did not match.
        if (isDelayedExpansionRetestScenario(scenario)) {
            StructuralScalpReplayResult structural = new DelayedExpansionRetestShadowReplaySimulator()
                    .simulate(
                            scenario.name(),
                            config.getExecutionMode(),
                            candles,
                            paperConfig
                    );
            return reportService.build(
                    scenario.name(),
                    scenarioEffectiveConfig(config, scenario),
                    candles.size(),
                    structural.totalSignals(),
                    structural.trades(),
                    structural.rejections(),
                    structural.costCoverageSamples(),
                    List.of(),
                    List.of(),
                    List.of(),
                    List.of(),
                    structural.report()
            );
        }
        // Same early return as above, using the regime classifier's audit simulation.
        if (isMarketRegimeShadowAuditScenario(scenario)) {
            StructuralScalpReplayResult structural = new MarketRegimeClassifierShadowAuditSimulator()
                    .simulate(
                            scenario.name(),
                            config.getExecutionMode(),
                            candles,
                            paperConfig
                    );
            return reportService.build(
                    scenario.name(),
                    scenarioEffectiveConfig(config, scenario),
                    candles.size(),
                    structural.totalSignals(),
                    structural.trades(),
                    structural.rejections(),
                    structural.costCoverageSamples(),
                    List.of(),
                    List.of(),
                    List.of(),
                    List.of(),
                    structural.report()
            );
        }
        // The last single-simulator retest check before the shared probe simulator.
        if (isFastExpansionRetestScenario(scenario)) {
            StructuralScalpReplayResult structural = new FastExpansionRetestShadowReplaySimulator()
                    .simulate(
                            scenario.name(),
                            config.getExecutionMode(),
                            candles,
                            paperConfig
                    );
            return reportService.build(
                    scenario.name(),
                    scenarioEffectiveConfig(config, scenario),
                    candles.size(),
                    structural.totalSignals(),
                    structural.trades(),
                    structural.rejections(),
                    structural.costCoverageSamples(),
                    List.of(),
                    List.of(),
                    List.of(),
                    List.of(),
                    structural.report()
            );
        }
        // Both scenario kinds share one simulator instance. The market-model investigation check
        // wins inside the branch when both would match.
        if (isPreConfirmationRetestProbeScenario(scenario) || isMarketModelInvestigationScenario(scenario)) {
            PreConfirmationRetestProbeShadowSimulator simulator = new PreConfirmationRetestProbeShadowSimulator();
            StructuralScalpReplayResult structural = isMarketModelInvestigationScenario(scenario)
                    ? simulator.simulateMarketModelInvestigation(
                            scenario.name(),
                            config.getExecutionMode(),
                            candles,
                            paperConfig
                    )
                    : simulator.simulate(
                            scenario.name(),
                            config.getExecutionMode(),
                            candles,
                            paperConfig
                    );
            return reportService.build(
                    scenario.name(),
                    scenarioEffectiveConfig(config, scenario),
                    candles.size(),
                    structural.totalSignals(),
                    structural.trades(),
                    structural.rejections(),
                    structural.costCoverageSamples(),
                    List.of(),
                    List.of(),
                    List.of(),
                    List.of(),
                    structural.report()
            );
        }
        // Checked after all shadow simulators, so a scenario matching one of them never reaches
        // the structural scalp simulator or the loop below.
        if (isStructuralScalpScenario(scenario)) {
            StructuralScalpReplayResult structural = new StructuralScalpReplaySimulator()
                    .simulate(
                            scenario.name(),
                            config.getExecutionMode(),
                            candles,
                            paperConfig
                    );
            return reportService.build(
                    scenario.name(),
                    scenarioEffectiveConfig(config, scenario),
                    candles.size(),
                    structural.totalSignals(),
                    structural.trades(),
                    structural.rejections(),
                    structural.costCoverageSamples(),
                    List.of(),
                    List.of(),
                    List.of(),
                    List.of(),
                    structural.report()
            );
        }

        // Counts signals differently per path. Hybrid, executable-profile and top-1 paths count
        // only when a trade results. The AI-shadow path counts before its simulation. The normal
        // path counts every non-NONE signal that passed the filters, even if it is later rejected.
        int totalSignals = 0;
        int requiredCandles = indicatorEngine.requiredCandles();

        // Starting at requiredCandles - 1 gives the first decision a full indicator window. With
        // requiredCandles 50, the first decision is at index 49, covering candles 0 to 49.
        int index = requiredCandles - 1;
        // Stops before the last candle so at least one later candle exists for exit simulation,
        // which starts at index + 1. It also stops once maxTrades trades have closed, even if
        // candles remain.
        while (index < candles.size() - 1 && trades.size() < paperConfig.maxTrades()) {
            // Moves the calibrator to the current decision index before any candidate analysis in
            // this cycle can use it.
            displacementCalibrator.advanceTo(index);
            // Random per cycle, so trace ids differ between runs over the same candles.
            String traceId = "paper-" + scenario.name() + "-" + UUID.randomUUID();
            // The window is taken from candles up to the decision index only, so indicators never
            // see later candles.
            List<MarketData> recentCandles = recentCandles(candles, index, config);
            MarketData decisionCandle = candles.get(index);
            // Called before any branch can skip the cycle. Candles stepped over while a trade is
            // open, when the loop jumps to the exit index, are never passed here.
            shadowStrategyRuntime.onCandle(scenario, decisionCandle);
            IndicatorResult indicators = indicatorEngine.calculate(recentCandles);
            MarketContext marketContext = marketContextAnalyzer.analyze(recentCandles, indicators, config, config.getExecutionMode());
            // Runs on every loop cycle, before scenario-specific rejections, so expansion samples
            // cover cycles that are rejected later.
            collectExpansionCandidates(
                    scenario.name(),
                    marketContext,
                    candles,
                    index,
                    paperConfig,
                    expansionCandidateSamples
            );
            // The hybrid path skips the scenario context rejection, the side filter, the shadow
            // auditors and the AI and risk chain below. It handles the whole cycle itself.
            if (isHybridSizingScenario(scenario)) {
                HybridCycleResult hybridCycle = simulateHybridSizingCycle(
                        scenario,
                        config,
                        marketContext,
                        indicators,
                        indicatorEngine,
                        marketContextAnalyzer,
                        candles,
                        index,
                        traceId,
                        paperConfig,
                        candidateOutcomeAnalyzer,
                        displacementCalibrator
                );
                // Outcomes are kept whether or not the hybrid cycle produced a trade.
                candidateOutcomeSamples.addAll(hybridCycle.outcomes());
                if (hybridCycle.trade() != null) {
                    totalSignals++;
                    trades.add(hybridCycle.trade());
                    // Math.max makes sure the loop always moves forward. From index 100, an
                    // exitIndex of 100 moves to 101, and an exitIndex of 112 makes 112 the next
                    // decision candle.
                    index = Math.max(index + 1, hybridCycle.exitIndex());
                    continue;
                }
                index++;
                continue;
            }
            // A non-null reason rejects the cycle before any signal is generated. That is why the
            // rejection records signal type NONE with WEAK strength.
            String scenarioContextRejection = scenarioContextRejection(scenario, marketContext);
            if (scenarioContextRejection != null) {
                rejections.add(new RejectionEvent(
                        RejectionStage.SIGNAL,
                        SignalType.NONE,
                        SignalStrength.WEAK,
                        scenarioContextRejection
                ));
                // Context rejections still add a cost-coverage sample, marked as not rejected by
                // cost and with no reason.
                costCoverageSamples.add(costCoverageSample(scenario.name(), marketContext, false, null));
                index++;
                continue;
            }

            // Generated from the same indicators and context that were already used for expansion
            // sampling.
            Signal signal = signalEngine.generate(indicators, marketContext);
            // The side filter applies only outside executable-profile scenarios and only to real
            // signals. A NONE signal passes here and is rejected further down.
            if (!isExecutableProfileScenario(scenario)
                    && scenario.sideFilter() != null
                    && signal.getSignalType() != SignalType.NONE
                    && signal.getSignalType() != scenario.sideFilter()) {
                rejections.add(new RejectionEvent(
                        RejectionStage.SIGNAL,
                        signal.getSignalType(),
                        signal.getStrength(),
                        "SCENARIO_FILTER_SIDE required=" + scenario.sideFilter() + " actual=" + signal.getSignalType()
                ));
                costCoverageSamples.add(costCoverageSample(scenario.name(), marketContext, false, null));
                index++;
                continue;
            }
            // New for each cycle. It feeds the auditors and the top-1 selection for this decision
            // only.
            List<CandidateOutcomeDiagnostics> cycleCandidateOutcomes = new ArrayList<>();

            // Candidate outcomes and all shadow auditors run only for non-executable-profile
            // scenarios. Executable-profile runs produce their outcome samples inside their own
            // simulation.
            if (!isExecutableProfileScenario(scenario)) {
                collectCandidateOutcomes(
                        scenario,
                        config,
                        marketContext,
                        signal,
                        candles,
                        index,
                        candidateOutcomeAnalyzer,
                        cycleCandidateOutcomes
                );
                // Outcomes are added to the run-wide list before the auditors run. The auditors
                // receive only this cycle's list.
                candidateOutcomeSamples.addAll(cycleCandidateOutcomes);
                addEconomicRecoveryScaledEntryDiagnostics(
                        scenario,
                        config,
                        scaledEntrySimulator,
                        scaledEntryDiagnostics,
                        scaledEntryCandidateIds,
                        cycleCandidateOutcomes,
                        marketContext,
                        candles,
                        index,
                        paperConfig
                );
                // Every auditor below gets the same cycle outcomes, indicators, candles and index.
                // They only record evidence and never skip the cycle or change the signal.
                sellPipelineBlockageAuditor.record(
                        scenario,
                        config,
                        cycleCandidateOutcomes,
                        marketContext,
                        indicators,
                        signal,
                        candles,
                        index,
                        paperConfig
                );
                // This auditor and the ones after it also receive the replay timeframe derived
                // from the config.
                shadowSellOperationalMirrorAuditor.record(
                        scenario,
                        config,
                        cycleCandidateOutcomes,
                        indicators,
                        candles,
                        index,
                        paperConfig,
                        replayTimeframe(config)
                );
                sellRsiStructuralStudyAuditor.record(
                        scenario,
                        config,
                        cycleCandidateOutcomes,
                        indicators,
                        candles,
                        index,
                        paperConfig,
                        replayTimeframe(config)
                );
                sellLowRsiMomentumExhaustionAuditor.record(
                        scenario,
                        config,
                        cycleCandidateOutcomes,
                        indicators,
                        candles,
                        index,
                        paperConfig,
                        replayTimeframe(config)
                );
                sellVwapDistanceGuardOutOfSampleAuditor.record(
                        scenario,
                        config,
                        cycleCandidateOutcomes,
                        indicators,
                        candles,
                        index,
                        paperConfig,
                        replayTimeframe(config)
                );
                sellVwapGuardForwardPaperShadowRunner.record(
                        scenario,
                        config,
                        cycleCandidateOutcomes,
                        indicators,
                        candles,
                        index,
                        paperConfig,
                        replayTimeframe(config)
                );
                sellVwapGuardExitCostReductionAuditor.record(
                        scenario,
                        config,
                        cycleCandidateOutcomes,
                        indicators,
                        candles,
                        index,
                        paperConfig,
                        replayTimeframe(config)
                );
                sellVwapGuardHoldWinnersRobustnessAuditor.record(
                        scenario,
                        config,
                        cycleCandidateOutcomes,
                        indicators,
                        candles,
                        index,
                        paperConfig,
                        replayTimeframe(config)
                );
                // The strategy runtime is evaluated last, after every auditor has seen this cycle.
                shadowStrategyRuntime.evaluate(
                        scenario,
                        config,
                        cycleCandidateOutcomes,
                        indicators,
                        candles,
                        index,
                        paperConfig,
                        replayTimeframe(config)
                );
            }

            // Executable-profile scenarios always end the cycle inside this block. They never
            // reach the observer, top-1 selection or the AI and risk chain below.
            if (isExecutableProfileScenario(scenario)) {
                SimulatedExit executablePlanExit = simulateExecutableProfileTrade(
                        scenario,
                        config,
                        marketContext,
                        signal,
                        recentCandles,
                        decisionCandle,
                        candles,
                        index,
                        traceId,
                        paperConfig,
                        tradeHistoryStore,
                        riskManager,
                        positionSizer,
                        normalizer,
                        rules,
                        policy,
                        executableCandidatePlans,
                        costCoverageSamples,
                        breakoutEpisodeControl,
                        candidateOutcomeAnalyzer,
                        candidateOutcomeSamples,
                        rejections
                );
                // A non-null exit means a trade closed. It is counted, kept, and recorded with its
                // risk decision in the history store, so later account snapshots include it.
                if (executablePlanExit != null) {
                    totalSignals++;
                    PaperTrade trade = executablePlanExit.trade();
                    trades.add(trade);
                    tradeHistoryStore.record(toTradeRecord(trade, executablePlanExit.riskDecision()));
                    index = Math.max(index + 1, executablePlanExit.exitIndex());
                    continue;
                }
                // Daytrade risk-calibration scenarios also count real signals that produced no
                // trade, so their signal total includes rejected ones.
                if (isDaytradeRiskCalibrationScenario(scenario) && signal.getSignalType() != SignalType.NONE) {
                    totalSignals++;
                }
                index++;
                continue;
            }

            // Runs on every non-executable cycle, including NONE signals. Its decision is used
            // below to decide whether an AI shadow trade is opened.
            AIMarketDossierDecision observerDecision = observeMarketDossier(
                    scenario,
                    config,
                    aiMarketDossierObserver,
                    marketContext,
                    signal,
                    recentCandles,
                    candles,
                    index,
                    candidateOutcomeAnalyzer,
                    candidateOutcomeSamples,
                    aiObserverDecisions
            );

            // When a top-1 trade closes, the cycle ends there. If it returns null, the loop falls
            // through to the AI-shadow and normal paths for the same candle.
            if (isCandidateSelectionTop1Simulated(scenario)) {
                SimulatedExit candidateSelectionExit = simulateTop1CandidateTrade(
                        scenario,
                        config,
                        candidateSelectionEngine,
                        cycleCandidateOutcomes,
                        marketContext,
                        recentCandles,
                        decisionCandle,
                        candles,
                        index,
                        traceId,
                        paperConfig,
                        tradeHistoryStore,
                        riskManager,
                        positionSizer,
                        normalizer,
                        rules,
                        policy,
                        adaptiveProtectionPolicy,
                        exitPolicyVariantTrades,
                        scaledEntrySimulator,
                        scaledEntryDiagnostics,
                        rejections
                );
                if (candidateSelectionExit != null) {
                    totalSignals++;
                    PaperTrade trade = candidateSelectionExit.trade();
                    trades.add(trade);
                    // Closed top-1 trades also count as baseline trades for the exit-policy
                    // variant comparison.
                    addExitPolicyVariantTrade(exitPolicyVariantTrades, ExitPolicyVariant.EXIT_BASELINE_CURRENT, trade);
                    tradeHistoryStore.record(toTradeRecord(trade, candidateSelectionExit.riskDecision()));
                    index = Math.max(index + 1, candidateSelectionExit.exitIndex());
                    continue;
                }
            }

            // The AI-shadow trade is tried only when the signal engine found nothing and the
            // observer expressed an open opinion. The signal is counted before simulating, even if
            // no trade results.
            if (scenario.aiShadowToSimulatedTrades()
                    && signal.getSignalType() == SignalType.NONE
                    && isOpenOpinion(observerDecision)) {
                totalSignals++;
                SimulatedExit shadowExit = simulateShadowObserverTrade(
                        scenario,
                        config,
                        observerDecision,
                        marketContext,
                        recentCandles,
                        decisionCandle,
                        candles,
                        index,
                        traceId,
                        paperConfig,
                        tradeHistoryStore,
                        riskManager,
                        positionSizer,
                        normalizer,
                        rules,
                        policy,
                        adaptiveProtectionPolicy,
                        rejections
                );
                // If the shadow simulation returns null, the cycle continues and is then rejected
                // below, because the signal is still NONE.
                if (shadowExit != null) {
                    PaperTrade trade = shadowExit.trade();
                    trades.add(trade);
                    tradeHistoryStore.record(toTradeRecord(trade, shadowExit.riskDecision()));
                    index = Math.max(index + 1, shadowExit.exitIndex());
                    continue;
                }
            }

            // Treats a NONE signal as cost-rejected only when its reason mentions COST_FILTER. A
            // null reason counts as not rejected by cost.
            boolean rejectedByCost = signal.getSignalType() == SignalType.NONE
                    && signal.getReason() != null
                    && signal.getReason().contains("COST_FILTER");
            // Taken for every cycle that gets this far. Cycles that already closed a top-1 or
            // AI-shadow trade ended earlier and add no sample here.
            costCoverageSamples.add(costCoverageSample(scenario.name(), marketContext, rejectedByCost,
                    rejectedByCost ? signal.getReason() : null));

            // A NONE signal ends the cycle here with its reason stored as a signal-stage
            // rejection.
            if (signal.getSignalType() == SignalType.NONE) {
                rejections.add(new RejectionEvent(
                        RejectionStage.SIGNAL,
                        signal.getSignalType(),
                        signal.getStrength(),
                        signal.getReason()
                ));
                index++;
                continue;
            }
            totalSignals++;

            // Snapshot of the recorded history, priced at the decision candle's close. It feeds
            // both the AI request and the risk context.
            AccountSnapshot accountSnapshot = accountSnapshot(config, tradeHistoryStore, decisionCandle.getClose());
            AIDecisionRequest aiRequest = aiRequest(traceId, config, signal, marketContext, indicators, recentCandles, decisionCandle, accountSnapshot, tradeHistoryStore);
            // Review uses the stub client, so the verdict depends only on the request, the stub
            // and the policy settings given at construction.
            AIDecision aiDecision = aiDecisionEngine.review(aiRequest);
            if (!aiDecision.isApproved()) {
                rejections.add(new RejectionEvent(
                        RejectionStage.AI,
                        signal.getSignalType(),
                        signal.getStrength(),
                        aiDecision.getReason()
                ));
                index++;
                continue;
            }

            // Risk is assessed only for AI-approved decisions, using the same snapshot and close
            // price as the AI request.
            RiskDecision riskDecision = riskManager.assess(aiDecision, riskContext(config, accountSnapshot, decisionCandle.getClose()));
            if (!riskDecision.isApproved()) {
                rejections.add(new RejectionEvent(
                        RejectionStage.RISK,
                        signal.getSignalType(),
                        signal.getStrength(),
                        riskDecision.getReason()
                ));
                index++;
                continue;
            }

            // Without the dust fix, the sizer gets the risk decision with its sizing plan removed.
            // With the fix, it gets the risk decision unchanged.
            RiskDecision sizingDecision = scenario.useSizingDustFix()
                    ? riskDecision
                    : withoutSizingPlan(riskDecision);
            // A non-executable sizing result rejects the cycle at the sizer stage.
            PositionSizingResult sizingResult = positionSizer.size(accountSnapshot, sizingDecision, aiDecision, rules, policy);
            if (!sizingResult.isExecutable()) {
                rejections.add(new RejectionEvent(
                        RejectionStage.SIZER,
                        signal.getSignalType(),
                        signal.getStrength(),
                        sizingResult.getRejectionReason()
                ));
                index++;
                continue;
            }

            // With the dust fix, the risk manager's own plan is used. Without it, a legacy plan is
            // built from the sizing result at the AI entry price.
            ExecutableOrderPlan plan = scenario.useSizingDustFix()
                    ? riskDecision.getExecutableOrderPlan()
                    : legacyPlan(config, rules, sizingResult, aiDecision.getEntryPrice());
            // A missing plan is rejected with a fixed reason, and a non-executable plan with its
            // own reason.
            if (plan == null || !plan.isExecutable()) {
                String reason = plan == null ? "missing executable order plan" : plan.getRejectionReason();
                rejections.add(new RejectionEvent(
                        RejectionStage.EXECUTOR,
                        signal.getSignalType(),
                        signal.getStrength(),
                        reason
                ));
                index++;
                continue;
            }

            // Adaptive protection is applied after sizing and planning, so the plan quantity comes
            // from the unadjusted decision. Only the order and the exit simulation use the
            // protected decision.
            RiskDecision protectedRiskDecision =
                    applyAdaptiveProtection(config, adaptiveProtectionPolicy, signal, marketContext, riskDecision, recentCandles, decisionCandle.getClose());
            OrderRequest orderRequest = orderRequest(config, protectedRiskDecision, plan);
            // Normalized against the instrument rules at the AI entry price, and rejected at the
            // executor stage if it cannot be executed.
            NormalizedExecutionRequest normalizedRequest = normalizer.normalize(orderRequest, rules, aiDecision.getEntryPrice(), policy);
            if (!normalizedRequest.isExecutable()) {
                rejections.add(new RejectionEvent(
                        RejectionStage.EXECUTOR,
                        signal.getSignalType(),
                        signal.getStrength(),
                        normalizedRequest.getRejectionReason()
                ));
                index++;
                continue;
            }

            // Numbers the trade one past the trades already closed, and starts exit simulation at
            // the candle after the decision candle.
            SimulatedExit simulatedExit = simulateExit(
                    trades.size() + 1,
                    traceId,
                    signal,
                    marketContext,
                    protectedRiskDecision,
                    plan,
                    candles,
                    index + 1,
                    paperConfig,
                    scenario
            );
            PaperTrade trade = simulatedExit.trade();
            trades.add(trade);
            // Normal-path trades also count as baseline exit-policy variant trades, the same as
            // top-1 trades.
            addExitPolicyVariantTrade(exitPolicyVariantTrades, ExitPolicyVariant.EXIT_BASELINE_CURRENT, trade);
            // Recorded with the protected decision, so later snapshots and risk checks see this
            // trade.
            tradeHistoryStore.record(toTradeRecord(trade, protectedRiskDecision));
            // Jumps to the exit candle, so no new entry is considered while this trade is open.
            index = Math.max(index + 1, simulatedExit.exitIndex());
        }

        // Built after the loop from the signal total and the closed trades. In every path that
        // reaches the loop, these auditors received only record calls during it.
        SellPipelineBlockageReport sellPipelineBlockageReport =
                sellPipelineBlockageAuditor.report(totalSignals, trades);
        ShadowSellOperationalMirrorReport shadowSellOperationalMirrorReport =
                shadowSellOperationalMirrorAuditor.report(totalSignals, trades);
        // These reports come only from the evidence each auditor recorded during the loop.
        SellRsiStructuralStudyReport sellRsiStructuralStudyReport =
                sellRsiStructuralStudyAuditor.report();
        SellLowRsiMomentumExhaustionStudyReport sellLowRsiMomentumExhaustionStudyReport =
                sellLowRsiMomentumExhaustionAuditor.report();
        SellVwapDistanceGuardOutOfSampleReport sellVwapDistanceGuardOutOfSampleReport =
                sellVwapDistanceGuardOutOfSampleAuditor.report();
        SellVwapGuardForwardPaperShadowReport sellVwapGuardForwardPaperShadowReport =
                sellVwapGuardForwardPaperShadowRunner.report();
        SellVwapGuardExitCostReductionReport sellVwapGuardExitCostReductionReport =
                sellVwapGuardExitCostReductionAuditor.report();
        SellVwapGuardHoldWinnersRobustnessReport sellVwapGuardHoldWinnersRobustnessReport =
                sellVwapGuardHoldWinnersRobustnessAuditor.report();
        ShadowRuntimeReport shadowRuntimeReport = shadowStrategyRuntime.report();
        // Combines the eight sell-side reports above, so it must be built after all of them.
        SellVwapGuardPromotionReadinessReport sellVwapGuardPromotionReadinessReport =
                new SellVwapGuardPromotionReadinessReportBuilder().build(
                        sellPipelineBlockageReport,
                        shadowSellOperationalMirrorReport,
                        sellRsiStructuralStudyReport,
                        sellLowRsiMomentumExhaustionStudyReport,
                        sellVwapDistanceGuardOutOfSampleReport,
                        sellVwapGuardForwardPaperShadowReport,
                        sellVwapGuardExitCostReductionReport,
                        sellVwapGuardHoldWinnersRobustnessReport
                );
        // Works on the full candle list and the out-of-sample report, independent of which cycles
        // the loop visited.
        SellVwapGuardTemporalCostWalkForwardAuditReport sellVwapGuardTemporalCostWalkForwardAuditReport =
                new SellVwapGuardTemporalCostWalkForwardAuditor().audit(
                        config,
                        candles,
                        sellVwapDistanceGuardOutOfSampleReport,
                        labRunControl
                );
        // Full report for the candle loop. The structural scalp section is empty, and every loop
        // accumulator and shadow report is included.
        return reportService.build(
                scenario.name(),
                scenarioEffectiveConfig(config, scenario),
                candles.size(),
                totalSignals,
                trades,
                rejections,
                costCoverageSamples,
                expansionCandidateSamples,
                candidateOutcomeSamples,
                aiObserverDecisions,
                executableCandidatePlans,
                StructuralScalpReport.empty(),
                exitPolicyVariantTrades,
                scaledEntrySimulator.report(scaledEntryDiagnostics),
                sellPipelineBlockageReport,
                shadowSellOperationalMirrorReport,
                sellRsiStructuralStudyReport,
                sellLowRsiMomentumExhaustionStudyReport,
                sellVwapDistanceGuardOutOfSampleReport,
                sellVwapGuardForwardPaperShadowReport,
                sellVwapGuardExitCostReductionReport,
                sellVwapGuardHoldWinnersRobustnessReport,
                sellVwapGuardPromotionReadinessReport,
                sellVwapGuardTemporalCostWalkForwardAuditReport,
                shadowRuntimeReport
        );
    }

}
