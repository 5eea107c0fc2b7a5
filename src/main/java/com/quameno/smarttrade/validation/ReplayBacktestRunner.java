/*
 * Holds the fixed decimal and candle-count thresholds for replay backtests, along with the
 * collaborators used during a replay. The two-argument constructor delegates to the three-argument
 * one with no lab run control. Only the object mapper, report service and optional lab control
 * come from the caller; the logger, shadow evaluator and sizing simulator are always created
 * internally.
 */
package com.quameno.smarttrade.validation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.brain.ai.AIDecisionEngine;
import com.quameno.smarttrade.brain.ai.AIMarketDossierDecision;
import com.quameno.smarttrade.brain.ai.AIMarketDossierObserver;
import com.quameno.smarttrade.brain.ai.AIMarketOpinion;
import com.quameno.smarttrade.brain.ai.AIPromptBuilder;
import com.quameno.smarttrade.brain.ai.AIResponseParser;
import com.quameno.smarttrade.brain.ai.PromptDrivenAIDecisionEngine;
import com.quameno.smarttrade.brain.ai.StubAIClient;
import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.EntryWindowState;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.brain.context.MarketContextAnalyzer;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.brain.context.TrendStrengthClassification;
import com.quameno.smarttrade.brain.cost.FeeAwareEntryFilter;
import com.quameno.smarttrade.brain.cost.TradingCostEstimate;
import com.quameno.smarttrade.brain.indicator.ExponentialMovingAverageCalculator;
import com.quameno.smarttrade.brain.indicator.RelativeStrengthIndexCalculator;
import com.quameno.smarttrade.brain.indicator.TechnicalIndicatorEngine;
import com.quameno.smarttrade.brain.indicator.VolumeAnalysisCalculator;
import com.quameno.smarttrade.brain.signal.TechnicalSignalEngine;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.CandidateSelectionConfig;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.FeeAwareFilterMode;
import com.quameno.smarttrade.config.StrategyProfile;
import com.quameno.smarttrade.config.StrategyProfileSettings;
import com.quameno.smarttrade.config.TimeframeProfile;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.exchange.DefaultExecutionNormalizer;
import com.quameno.smarttrade.executor.exchange.DefaultPositionSizer;
import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.exchange.ExchangePrecisionPolicy;
import com.quameno.smarttrade.executor.exchange.ExecutionPolicy;
import com.quameno.smarttrade.executor.exchange.NormalizedExecutionRequest;
import com.quameno.smarttrade.executor.exchange.PositionSizingResult;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.BorrowingStatus;
import com.quameno.smarttrade.executor.model.BorrowingStatusClassification;
import com.quameno.smarttrade.executor.model.DustAction;
import com.quameno.smarttrade.executor.model.DustClassification;
import com.quameno.smarttrade.executor.model.ExecutableOrderPlan;
import com.quameno.smarttrade.executor.model.OrderRequest;
import com.quameno.smarttrade.executor.model.TruthLevel;
import com.quameno.smarttrade.executor.protection.AdaptiveProtectionPolicy;
import com.quameno.smarttrade.lab.run.LabRunControl;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.memory.store.InMemoryTradeHistoryStore;
import com.quameno.smarttrade.memory.store.TradeOutcome;
import com.quameno.smarttrade.memory.store.TradeRecord;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.AIDecisionRequest;
import com.quameno.smarttrade.model.AIDecisionStatus;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.risk.DefaultRiskManager;
import com.quameno.smarttrade.risk.RiskContext;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class ReplayBacktestRunner {

    private static final BigDecimal ONE_MINUTE_MIN_NET_CAPTURE_POINTS = new BigDecimal("280");
    /**
     * Built from strings so the scale is exact: "2.00" has scale 2, which affects equals but not
     * compareTo.
     */
    private static final BigDecimal ONE_MINUTE_MIN_COST_COVERAGE = new BigDecimal("2.00");
    private static final BigDecimal ECONOMIC_PARTIAL_TRIGGER_COST_MULTIPLE = new BigDecimal("2.25");
    private static final BigDecimal GIVEBACK_EXIT_TRIGGER_RATIO = new BigDecimal("0.45");
    private static final BigDecimal PROBE_TIMEOUT_COST_MULTIPLE = new BigDecimal("1.10");
    private static final int PROBE_TIMEOUT_CANDLES = 3;

    private final ObjectMapper objectMapper;
    private final ExpectancyReportService reportService;
    private final AgentLogger logger;
    private final BreakoutShadowEvaluator breakoutShadowEvaluator;
    private final HybridSizingReplaySimulator hybridSizingReplaySimulator;
    private final Optional<LabRunControl> labRunControl;

    public ReplayBacktestRunner(ObjectMapper objectMapper,
                                ExpectancyReportService reportService) {
        // Passing Optional.empty means no lab run control is attached.
        this(objectMapper, reportService, Optional.empty());
    }

    public ReplayBacktestRunner(ObjectMapper objectMapper,
                                ExpectancyReportService reportService,
                                Optional<LabRunControl> labRunControl) {
        this.objectMapper = objectMapper;
        this.reportService = reportService;
        // Not injected, so both constructors always get a fresh NoOpAgentLogger.
        this.logger = new NoOpAgentLogger();
        this.breakoutShadowEvaluator = new BreakoutShadowEvaluator();
        this.hybridSizingReplaySimulator = new HybridSizingReplaySimulator();
        // Null is normalised to empty, so this field is never null and needs no null checks.
        this.labRunControl = labRunControl == null ? Optional.empty() : labRunControl;
    }

    /*
     * Replays a list of historical candles through the trading pipeline to produce an expectancy
     * report for one paper-test scenario. Some scenarios hand the whole candle list to a dedicated
     * shadow simulator and return its report at once. All other scenarios walk the candles one
     * decision at a time, in this order: indicators, market context, signal, AI review, risk, sizing,
     * order plan, normalization and simulated exit. Every rejection, sample and closed trade is
     * collected along the way. Shadow auditors and runtimes gather per-cycle evidence during the loop
     * and build their reports after it ends, and all of it goes into one report.
     */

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

    /*
     * Derives per-scenario agent configurations for replay backtests from a base AgentConfig and
     * reports the resulting settings as a flat map. scenarioConfig builds the config on one of two
     * paths: layering scenario switches onto the base, or rewriting the fee, protection, edge and AI
     * observer fields outright. In both paths applyStarterOverride and applyStrategyProfile then
     * adjust sizing, interval, stop bounds and partial closes, and because builder calls overwrite
     * each other, later steps win. Scenario kinds are recognised only by scenario name, through exact
     * matches and prefixes, so the same predicates drive both the built config and the
     * effective-config report. Other helpers filter market contexts against scenario requirements,
     * replace stop-loss and take-profit with an adaptive protection plan, and pick a side for cost
     * coverage samples.
     */

    private AgentConfig scenarioConfig(AgentConfig baseConfig, PaperTestScenario scenario) {
        // Preserve path: start from the base config and only switch features on. A scenario flag
        // that is false leaves the base value alone, so adaptiveProtectionEnabled false does not
        // turn off protection already enabled in the base.
        if (scenario.preserveBaseStrategy()) {
            AgentConfig.AgentConfigBuilder builder = baseConfig.toBuilder();

            // A null mode keeps the base fee-aware settings; otherwise the filter counts as
            // enabled only for ENFORCE.
            if (scenario.feeAwareFilterMode() != null) {
                builder.feeAwareFilterMode(scenario.feeAwareFilterMode())
                        .feeAwareFilterEnabled(scenario.feeAwareFilterMode() == FeeAwareFilterMode.ENFORCE);
            }

            if (scenario.adaptiveProtectionEnabled()) {
                builder.adaptiveProtectionEnabled(true);
            }

            if (scenario.expansionEdgeEnabled()) {
                builder.expansionEdgeEnabled(true)
                        .expansionEdgeShortEnabled(scenario.expansionEdgeShortEnabled());
            }

            // Runs before applyStrategyProfile, so a SCALP_5M profile later forces scale-in off
            // even when the starter fraction turned it on.
            applyStarterOverride(builder, scenario);

            if (scenario.executionModeOverride() != null) {
                builder.executionMode(scenario.executionModeOverride());
            }

            // Unlike the non-preserve path, this keeps the base candidate-selection thresholds and
            // only forces enabled and simulation-only.
            if (isCandidateSelectionScenario(scenario)) {
                builder.candidateSelection(baseConfig.candidateSelection().toBuilder()
                        .enabled(true)
                        .simulationOnly(true)
                        .build());
            }

            applyStrategyProfile(builder, scenario);
            // Shadow-only scenarios run in simulation with scale-in, AI observer and relaxed AI policy forced off.
            if (isFastExpansionRetestScenario(scenario) || isMarketRegimeShadowAuditScenario(scenario)
                    || isDelayedExpansionRetestScenario(scenario) || isCostStructureComparisonScenario(scenario)) {
                builder.simulationMode(true)
                        .executionSimulationMode(true)
                        .positionScaleInEnabled(false)
                        .aiMarketDossierObserverEnabled(false)
                        .aiObserverBeforeTechnicalRejectEnabled(false)
                        .aiObserverLiveEnabled(false)
                        .aiObserverAllowOverrideTechnicalNone(false)
                        .aiObserverAllowOverrideTechnicalNoneInSimulation(false)
                        .aiRelaxedPolicyEnabled(false)
                        .aiRelaxedPolicyAllowInLiveSpotMargin(false)
                        .aiRelaxedPolicyAllowBuy(false)
                        .aiRelaxedPolicyAllowSell(false)
                        .aiRelaxedPolicySellAllowInLiveSpotMargin(false);
            }

            return builder.build();
        }
        // Non-preserve path: scenario fields overwrite the base outright. simulationMode is true
        // if either the structural gate is on or the base was already simulating, so a structural
        // gate can never leave the run live.
        AgentConfig.AgentConfigBuilder builder = baseConfig.toBuilder()
                .simulationMode(scenario.structuralGateEnabled() || baseConfig.isSimulationMode())
                .structuralGateEnabled(scenario.structuralGateEnabled())
                .feeAwareFilterEnabled(scenario.feeAwareFilterMode() == FeeAwareFilterMode.ENFORCE)
                .feeAwareFilterMode(scenario.feeAwareFilterMode())
                .adaptiveProtectionEnabled(scenario.adaptiveProtectionEnabled())
                .expansionEdgeEnabled(scenario.expansionEdgeEnabled())
                .expansionEdgeShortEnabled(scenario.expansionEdgeShortEnabled())
                .aiMarketDossierObserverEnabled(scenario.aiObserverPassive())
                .aiObserverBeforeTechnicalRejectEnabled(scenario.aiObserverPassive())
                .aiObserverLiveEnabled(false)
                .aiObserverOnlyWhenNearSetup(true)
                .aiObserverAllowOverrideTechnicalNone(false)
                .aiObserverAllowOverrideTechnicalNoneInSimulation(true)
                .expansionEdgeMinRewardRisk(2.0);

        // Starts from CandidateSelectionConfig defaults rather than the base, so base
        // candidate-selection tuning does not carry into these scenarios.
        if (isCandidateSelectionScenario(scenario)) {
            builder.candidateSelection(CandidateSelectionConfig.defaults().toBuilder()
                    .enabled(true)
                    .simulationOnly(true)
                    .build());
        }

        applyStarterOverride(builder, scenario);

        // Math.min only ever lowers thresholds. For example, a base aiMinConfidence of 0.70
        // becomes 0.55, while a base of 0.50 stays 0.50. aiMinRiskReward set here is later
        // replaced if a strategy profile applies.
        if (scenario.relaxedFilters()) {
            builder.weakSignalEnabled(true)
                    .strongVolumeMultiplier(Math.min(baseConfig.getStrongVolumeMultiplier(), 1.10))
                    .aiMinConfidence(Math.min(baseConfig.getAiMinConfidence(), 0.55))
                    .aiMinRiskReward(Math.min(baseConfig.getAiMinRiskReward(), 1.5))
                    .executionMode(ExecutionMode.AGGRESSIVE);
        }

        // Applied after relaxedFilters so an explicit override beats the AGGRESSIVE mode that
        // relaxedFilters sets.
        if (scenario.executionModeOverride() != null) {
            builder.executionMode(scenario.executionModeOverride());
        }

        // Called last, so profile settings override the fee-aware mode, aiMinRiskReward and
        // scale-in choices made above.
        applyStrategyProfile(builder, scenario);
        return builder.build();
    }

    /**
     * Package-private entry point that lets tests reach the private scenarioConfig with identical
     * behaviour.
     */
    AgentConfig scenarioConfigForTesting(AgentConfig baseConfig, PaperTestScenario scenario) {
        return scenarioConfig(baseConfig, scenario);
    }

    /**
     * Does nothing when the scenario name maps to no profile. Otherwise it forces fee-aware
     * ENFORCE and turns the profile gate on, whatever the scenario asked for.
     */
    private void applyStrategyProfile(AgentConfig.AgentConfigBuilder builder, PaperTestScenario scenario) {
        StrategyProfile profile = profileForScenario(scenario);
        if (profile == null) {
            return;
        }
        StrategyProfileSettings s = StrategyProfileSettings.forProfile(profile);
        // The minimum stop is 65% of the profile's maximum stop; for example, a maxStopPct of 0.80
        // gives a minimum of 0.52. The same cost-coverage value feeds both the coverage ratio and
        // the expected-move multiplier.
        builder
                .strategyProfile(profile)
                .strategyProfileGateEnabled(true)
                .minCostCoverageRatio(s.getMinCostCoverage().doubleValue())
                .minExpectedMoveCostMultiplier(s.getMinCostCoverage().doubleValue())
                .minStopDistancePct(s.getMaxStopPct().multiply(new BigDecimal("0.65")).doubleValue())
                .maxStopDistancePct(s.getMaxStopPct().doubleValue())
                .feeAwareFilterEnabled(true)
                .feeAwareFilterMode(FeeAwareFilterMode.ENFORCE);

        // The 5-minute profile disables scale-in and all partial closes, so positions exit in one
        // piece.
        if (profile == StrategyProfile.SCALP_5M) {
            builder.bybitInterval("5");
            builder.positionScaleInEnabled(false)
                    .maxSafePartialCloses(0)
                    .maxNormalPartialCloses(0)
                    .maxAggressivePartialCloses(0);
            // Fast expansion retest, market regime audit and delayed expansion retest keep the base risk/reward minimum.
            if (!isFastExpansionRetestScenario(scenario) && !isMarketRegimeShadowAuditScenario(scenario)
                    && !isDelayedExpansionRetestScenario(scenario)) {
                builder.aiMinRiskReward(0.80);
            }
        } else if (profile == StrategyProfile.DAYTRADE_1H) {
            builder.bybitInterval("60").aiMinRiskReward(1.20).positionScaleInEnabled(true).maxSafePartialCloses(1).maxNormalPartialCloses(1);
        } else if (profile == StrategyProfile.SWING_4H) {
            builder.bybitInterval("240").aiMinRiskReward(1.50).positionScaleInEnabled(false).maxSafePartialCloses(1).maxNormalPartialCloses(1);
        }
    }

    /**
     * Returns null for a null scenario or name, which makes applyStrategyProfile a no-op. Prefix
     * checks run before exact names, so any name beginning with scalp_5m_expansion or daytrade_1h
     * is caught there. profile_daytrade_1h only reaches the switch because it does not start with
     * daytrade_1h.
     */
    private StrategyProfile profileForScenario(PaperTestScenario scenario) {
        if (scenario == null || scenario.name() == null) return null;
        if (scenario.name().startsWith("scalp_5m_expansion")) return StrategyProfile.SCALP_5M;
        if (scenario.name().startsWith("daytrade_1h")) return StrategyProfile.DAYTRADE_1H;
        if ("structural_scalp_5m_replay".equals(scenario.name())
                || "structural_scalp_pre_confirmation_retest_probe_replay".equals(scenario.name())
                || "structural_scalp_fast_expansion_retest_investigation_replay".equals(scenario.name())
                || "structural_scalp_market_regime_shadow_audit_replay".equals(scenario.name())
            || "structural_scalp_delayed_expansion_retest_shadow_replay".equals(scenario.name())) return StrategyProfile.SCALP_5M;
        return switch (scenario.name()) {
            case "profile_scalp_5m" -> StrategyProfile.SCALP_5M;
            case "profile_daytrade_1h" -> StrategyProfile.DAYTRADE_1H;
            case "profile_swing_4h_lab" -> StrategyProfile.SWING_4H;
            default -> null;
        };
    }

    /**
     * Matches the candidate_selection prefix plus six named sell VWAP guard scenarios. Only five
     * of those six are later treated as barring runtime position creation.
     */
    private boolean isCandidateSelectionScenario(PaperTestScenario scenario) {
        return scenario != null
                && scenario.name() != null
                && (scenario.name().startsWith("candidate_selection")
                || "sell_5m_vwap_distance_guard_out_of_sample_shadow".equals(scenario.name())
                || "sell_5m_vwap_guard_forward_paper_shadow".equals(scenario.name())
                || "sell_5m_vwap_guard_exit_cost_reduction_shadow".equals(scenario.name())
                || "sell_5m_vwap_guard_hold_winners_robustness_shadow".equals(scenario.name())
                || "sell_5m_vwap_guard_promotion_readiness_report".equals(scenario.name())
                || "sell_5m_vwap_guard_paper_runtime_shadow".equals(scenario.name()));
    }

    /**
     * Scenarios that get exit diagnostics and exit-policy shadow variants in the report: candidate
     * selection plus those matched by isStructuralScalpScenario.
     */
    private boolean exitDiagnosticsScenario(PaperTestScenario scenario) {
        return isCandidateSelectionScenario(scenario) || isStructuralScalpScenario(scenario);
    }

    /**
     * Map.copyOf returns an unmodifiable map and rejects null values, which is why each entry
     * substitutes a placeholder such as UNKNOWN, ANY, N/A, 0 or false when config or scenario is
     * null.
     */
    private Map<String, Object> scenarioEffectiveConfig(AgentConfig config, PaperTestScenario scenario) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("scenario", scenario == null ? "unknown" : scenario.name());
        result.put("strategyProfile", config == null || config.getStrategyProfile() == null ? "UNKNOWN" : config.getStrategyProfile());
        result.put("strategyProfileGateEnabled", config != null && config.isStrategyProfileGateEnabled());
        result.put("bybitInterval", config == null ? "UNKNOWN" : config.getBybitInterval());
        result.put("economicCalibrationProfile", economicCalibrationProfile(config, scenario));
        // True only for SPOT_MARGIN trading with short expansion-edge live trading off; a null
        // config reports false.
        result.put("sellReplayPromotionRequired", config != null
                && config.getTradingMode() == TradingMode.SPOT_MARGIN
                && !config.isExpansionEdgeShortLiveEnabled());
        result.put("oneMinuteMinCostCoverageFloor", isOneMinuteInterval(config) ? ONE_MINUTE_MIN_COST_COVERAGE.toPlainString() : "N/A");
        result.put("oneMinuteMinNetCapturePoints", isOneMinuteInterval(config) ? ONE_MINUTE_MIN_NET_CAPTURE_POINTS.toPlainString() : "N/A");
        result.put("minCostCoverageRatio", config == null ? 0.0 : config.getMinCostCoverageRatio());
        result.put("minExpectedMoveCostMultiplier", config == null ? 0.0 : config.getMinExpectedMoveCostMultiplier());
        result.put("maxStopDistancePct", config == null ? 0.0 : config.getMaxStopDistancePct());
        result.put("executionMode", config == null ? "UNKNOWN" : config.getExecutionMode());
        result.put("simulationMode", config != null && config.isSimulationMode());
        result.put("executionSimulationMode", config != null && config.isExecutionSimulationMode());
        result.put("feeAwareMode", config == null || config.getFeeAwareFilterMode() == null ? "UNKNOWN" : config.getFeeAwareFilterMode());
        result.put("feeAwareFilterEnabled", config != null && config.isFeeAwareFilterEnabled());
        result.put("positionScaleInEnabled", config != null && config.isPositionScaleInEnabled());
        result.put("aiObserverLiveEnabled", config != null && config.isAiObserverLiveEnabled());
        result.put("aiRelaxedPolicyEnabled", config != null && config.isAiRelaxedPolicyEnabled());
        result.put("candidateSelectionEnabled", config != null && config.candidateSelection().isEnabled());
        // Unlike the neighbouring flags, this reports true when config is null.
        result.put("candidateSelectionSimulationOnly", config == null || config.candidateSelection().isSimulationOnly());
        result.put("candidateSelectionMinQualityScore", config == null ? 0 : config.candidateSelection().getMinQualityScore());
        result.put("candidateSelectionRequireCostCoverage", config != null && config.candidateSelection().isRequireCostCoverageForPromotion());
        result.put("candidateSelectionPreferBuyOverSellInSpotMargin", config != null && config.candidateSelection().isPreferBuyOverSellInSpotMargin());
        result.put("expansionEdgeEnabled", config != null && config.isExpansionEdgeEnabled());
        result.put("expansionEdgeShortEnabled", config != null && config.isExpansionEdgeShortEnabled());
        result.put("sideFilter", scenario == null || scenario.sideFilter() == null ? "ANY" : scenario.sideFilter());
        result.put("requiredMarketRegime", scenario == null || scenario.requiredMarketRegime() == null ? "ANY" : scenario.requiredMarketRegime());
        result.put("requiredEntryWindowState", scenario == null || scenario.requiredEntryWindowState() == null ? "ANY" : scenario.requiredEntryWindowState());
        result.put("blockUnknownRegime", scenario != null && scenario.blockUnknownRegime());
        // True for any of the structural scalp lab kinds; the same set of predicates makes
        // economicCalibrationProfile return STRUCTURAL_SCALP.
        result.put("structuralScalpLabOnly", isStructuralScalpScenario(scenario) || isPreConfirmationRetestProbeScenario(scenario) || isMarketModelInvestigationScenario(scenario) || isFastExpansionRetestScenario(scenario) || isMarketRegimeShadowAuditScenario(scenario) || isDelayedExpansionRetestScenario(scenario) || isCostStructureComparisonScenario(scenario));
        result.put("preConfirmationRetestProbeShadowOnly", isPreConfirmationRetestProbeScenario(scenario));
        result.put("marketModelInvestigationShadowOnly", isMarketModelInvestigationScenario(scenario));
        result.put("fastExpansionRetestShadowOnly", isFastExpansionRetestScenario(scenario));
        result.put("marketRegimeClassifierShadowAuditOnly", isMarketRegimeShadowAuditScenario(scenario));
        result.put("delayedExpansionRetestShadowOnly", isDelayedExpansionRetestScenario(scenario));
        result.put("costStructureComparisonShadowOnly", isCostStructureComparisonScenario(scenario));
        // False for the four shadow kinds that scenarioConfig forces into simulation and for five
        // of the sell VWAP guard names. Every other scenario, including
        // sell_5m_vwap_distance_guard_out_of_sample_shadow, reports true.
        result.put("runtimePositionCreationAllowed", !isFastExpansionRetestScenario(scenario) && !isMarketRegimeShadowAuditScenario(scenario) && !isDelayedExpansionRetestScenario(scenario) && !isCostStructureComparisonScenario(scenario)
                && !isSellVwapGuardForwardPaperScenario(scenario) && !isSellVwapGuardExitCostReductionScenario(scenario)
                && !isSellVwapGuardHoldWinnersRobustnessScenario(scenario) && !isSellVwapGuardPromotionReadinessScenario(scenario)
                && !isSellVwapGuardPaperRuntimeShadowScenario(scenario));
        result.put("exitCostDiagnosticsLabOnly", exitDiagnosticsScenario(scenario));
        // Lists every ExitPolicyVariant name for diagnostic scenarios and an empty list otherwise,
        // so the value is never null.
        result.put("exitPolicyShadowVariants", exitDiagnosticsScenario(scenario)
                ? Arrays.stream(ExitPolicyVariant.values()).map(Enum::name).toList()
                : List.of());
        result.put("economicRecoveryScaledEntryLabOnly", isCandidateSelectionScenario(scenario));
        result.put("economicRecoveryScaledEntryShadowVariants", isCandidateSelectionScenario(scenario)
                ? Arrays.stream(EconomicRecoveryScaledEntryVariant.values()).map(Enum::name).toList()
                : List.of());
        result.put("sell5mVwapGuardForwardPaperShadowOnly", isSellVwapGuardForwardPaperScenario(scenario));
        result.put("sell5mVwapGuardExitCostReductionShadowOnly", isSellVwapGuardExitCostReductionScenario(scenario));
        result.put("sell5mVwapGuardHoldWinnersRobustnessShadowOnly", isSellVwapGuardHoldWinnersRobustnessScenario(scenario));
        result.put("sell5mVwapGuardPromotionReadinessLabOnly", isSellVwapGuardPromotionReadinessScenario(scenario));
        result.put("sell5mVwapGuardPaperRuntimeShadowOnly", isSellVwapGuardPaperRuntimeShadowScenario(scenario));
        // Constant false whatever the config or scenario.
        result.put("sell5mLivePromotionAllowed", false);
        return Map.copyOf(result);
    }

    private boolean isSellVwapGuardForwardPaperScenario(PaperTestScenario scenario) {
        return scenario != null && "sell_5m_vwap_guard_forward_paper_shadow".equals(scenario.name());
    }

    private boolean isSellVwapGuardExitCostReductionScenario(PaperTestScenario scenario) {
        return scenario != null && "sell_5m_vwap_guard_exit_cost_reduction_shadow".equals(scenario.name());
    }

    private boolean isSellVwapGuardHoldWinnersRobustnessScenario(PaperTestScenario scenario) {
        return scenario != null && "sell_5m_vwap_guard_hold_winners_robustness_shadow".equals(scenario.name());
    }

    private boolean isSellVwapGuardPromotionReadinessScenario(PaperTestScenario scenario) {
        return scenario != null && "sell_5m_vwap_guard_promotion_readiness_report".equals(scenario.name());
    }

    private boolean isSellVwapGuardPaperRuntimeShadowScenario(PaperTestScenario scenario) {
        return scenario != null && "sell_5m_vwap_guard_paper_runtime_shadow".equals(scenario.name());
    }

    /**
     * Order matters: hybrid sizing is checked before the structural kinds, and the interval
     * fallback is used only when neither applies. The interval is compared without trimming, and
     * only "5" or "5m" (any case) gives 5M. Anything else, including a missing interval or "60",
     * gives 1M. A SELL side filter yields, for example, SELL_5M; every other side, including a
     * null scenario, yields the BUY_ prefix.
     */
    private String economicCalibrationProfile(AgentConfig config, PaperTestScenario scenario) {
        if (scenario != null && scenario.name() != null) {
            if (isHybridSizingScenario(scenario)) {
                return "HYBRID";
            }
            if (isStructuralScalpScenario(scenario) || isPreConfirmationRetestProbeScenario(scenario) || isMarketModelInvestigationScenario(scenario) || isFastExpansionRetestScenario(scenario) || isMarketRegimeShadowAuditScenario(scenario) || isDelayedExpansionRetestScenario(scenario) || isCostStructureComparisonScenario(scenario)) {
                return "STRUCTURAL_SCALP";
            }
        }
        String interval = config == null || config.getBybitInterval() == null ? "1" : config.getBybitInterval();
        String suffix = "5".equals(interval) || "5m".equalsIgnoreCase(interval) ? "5M" : "1M";
        SignalType side = scenario == null ? null : scenario.sideFilter();
        if (side == SignalType.SELL) {
            return "SELL_" + suffix;
        }
        return "BUY_" + suffix;
    }

    /**
     * Trims and lowercases before comparing, so " 1M " counts as one minute; a null config or
     * interval is treated as "1".
     */
    private boolean isOneMinuteInterval(AgentConfig config) {
        String interval = config == null || config.getBybitInterval() == null ? "1" : config.getBybitInterval().trim().toLowerCase(Locale.ROOT);
        return "1".equals(interval) || "1m".equals(interval) || "1min".equals(interval);
    }

    /**
     * No-op when there is no override. A fraction of 1 or more turns scale-in off, meaning the
     * full position at once. Smaller fractions enable scale-in with the initial share clamped to
     * the range 0.01 to 0.50. For example, 0.75 becomes 0.50, and 0 or any negative value becomes
     * 0.01.
     */
    private void applyStarterOverride(AgentConfig.AgentConfigBuilder builder, PaperTestScenario scenario) {
        if (scenario.starterFractionOverride() == null) {
            return;
        }

        double fraction = scenario.starterFractionOverride().doubleValue();
        if (scenario.starterFractionOverride().compareTo(BigDecimal.ONE) >= 0) {
            builder.positionScaleInEnabled(false);
        } else {
            builder.positionScaleInEnabled(true)
                    .positionScaleInInitialPct(Math.max(0.01, Math.min(0.50, fraction)));
        }
    }

    /**
     * Returns the first failing filter as a reason string, or null when the context passes or
     * either argument is null. Checks run in order: regime, entry window, unknown regime. A
     * scenario that requires UNKNOWN and also blocks unknown regimes passes the first check and is
     * then rejected by the third.
     */
    private String scenarioContextRejection(PaperTestScenario scenario, MarketContext context) {
        if (scenario == null || context == null) {
            return null;
        }
        if (scenario.requiredMarketRegime() != null && context.getMarketRegime() != scenario.requiredMarketRegime()) {
            return "SCENARIO_FILTER_MARKET_REGIME required=" + scenario.requiredMarketRegime() + " actual=" + context.getMarketRegime();
        }
        if (scenario.requiredEntryWindowState() != null && context.getEntryWindowState() != scenario.requiredEntryWindowState()) {
            return "SCENARIO_FILTER_ENTRY_WINDOW required=" + scenario.requiredEntryWindowState() + " actual=" + context.getEntryWindowState();
        }
        if (scenario.blockUnknownRegime() && context.getMarketRegime() == MarketRegime.UNKNOWN) {
            return "SCENARIO_FILTER_BLOCK_UNKNOWN_REGIME";
        }
        return null;
    }

    /**
     * Returns the given decision object unchanged when config is null or adaptive protection is
     * off. Otherwise it returns a copy whose stop-loss and take-profit are replaced by the policy
     * plan's levels, with the plan reason appended.
     */
    private RiskDecision applyAdaptiveProtection(AgentConfig config,
                                                 AdaptiveProtectionPolicy adaptiveProtectionPolicy,
                                                 Signal signal,
                                                 MarketContext marketContext,
                                                 RiskDecision riskDecision,
                                                 List<MarketData> recentCandles,
                                                 BigDecimal fallbackEntryPrice) {
        if (config == null || !config.isAdaptiveProtectionEnabled()) {
            return riskDecision;
        }

        // The decision's own entry price is used only when value(...) of it is above zero;
        // otherwise fallbackEntryPrice is passed to the policy.
        BigDecimal entryPrice = value(riskDecision.getEntryPrice()).compareTo(BigDecimal.ZERO) > 0
                ? riskDecision.getEntryPrice()
                : fallbackEntryPrice;
        AdaptiveProtectionPolicy.AdaptiveProtectionPlan plan = adaptiveProtectionPolicy.calculate(
                config.getSymbol(),
                config.getBybitInterval(),
                signal.getSignalType(),
                entryPrice,
                recentCandles,
                marketContext,
                config
        );

        return riskDecision.toBuilder()
                .adjustedStopLoss(plan.levels().getStopLoss())
                .adjustedTakeProfit(plan.levels().getTakeProfit())
                .reason(appendReason(riskDecision.getReason(), plan.reason()))
                .build();
    }

    /**
     * Joins with "; ", so "A" and "B" give "A; B". If current is null or blank, addition is
     * returned as is, even when it is itself null.
     */
    private String appendReason(String current, String addition) {
        if (current == null || current.isBlank()) {
            return addition;
        }
        if (addition == null || addition.isBlank()) {
            return current;
        }
        return current + "; " + addition;
    }

    /**
     * Infers the side from the context's entry scores and delegates to the overload that takes a
     * side. A tie goes to BUY, and a null context yields NONE.
     */
    private CostCoverageSample costCoverageSample(String scenario,
                                                  MarketContext context,
                                                  boolean rejectedByCost,
                                                  String rejectionReason) {
        SignalType side = SignalType.NONE;
        if (context != null) {
            side = context.getBuyEntryScore() >= context.getSellEntryScore() ? SignalType.BUY : SignalType.SELL;
        }
        return costCoverageSample(scenario, side, context, rejectedByCost, rejectionReason);
    }

    /*
     * Helpers for a replay backtest over historical candles. For each decision candle they turn a
     * market context and signal into diagnostic samples: cost coverage, expansion candidates,
     * candidate outcomes, AI observer shadow outcomes and scaled-entry diagnostics. They also send
     * executable-profile scenarios to a per-side trade simulation. Scenarios are told apart only by
     * name, through exact, prefix or substring checks, and those checks choose the path that runs. The
     * sample lists, the seen-id set and the AI decision list come from the caller and are filled in
     * place, so their contents build up across candles. Every candidate outcome goes through
     * addOutcome, which filters by entry-timing mode before analysing.
     *
     * Stateless apart from its parameters: every helper below reads the given context, config and
     * candles and writes only into the lists it is handed.
     */

    /**
     * Builds one cost-coverage row; a null context still yields a row, with UNKNOWN regime, DEAD
     * trend, NONE entry window and zero ratio, move and cost, so rejected or context-less candles
     * are still counted.
     */
    private CostCoverageSample costCoverageSample(String scenario, SignalType side, com.quameno.smarttrade.brain.context.MarketContext context, boolean rejectedByCost, String rejectionReason) {
        return new CostCoverageSample(
                scenario,
                side,
                context == null ? com.quameno.smarttrade.brain.context.MarketRegime.UNKNOWN : context.getMarketRegime(),
                context == null ? TrendStrengthClassification.DEAD : context.getTrendClassification(),
                context == null ? com.quameno.smarttrade.brain.context.EntryWindowState.NONE : context.getEntryWindowState(),
                context == null ? BigDecimal.ZERO : value(context.getCostCoverageRatio()),
                context == null ? BigDecimal.ZERO : value(context.getExpectedMovePoints()),
                context == null ? BigDecimal.ZERO : value(context.getEstimatedTradingCost()),
                rejectedByCost,
                rejectionReason
        );
    }

    /**
     * Appends an expansion-candidate sample for each side the context flags as a pre-cost
     * expansion-edge candidate; when both flags are set, one candle adds a BUY and a SELL sample.
     */
    private void collectExpansionCandidates(
            String scenario,
            com.quameno.smarttrade.brain.context.MarketContext context,
            List<MarketData> candles,
            int decisionIndex,
            PaperTestConfig paperConfig,
            List<ExpansionCandidateSample> samples
    ) {
        // Requires at least one candle after the decision index; with 100 candles, index 99
        // returns with nothing added, while index 98 can proceed. A null context or sample list
        // also skips collection.
        if (context == null || samples == null || decisionIndex >= candles.size() - 1) return;
        if (context.isExpansionEdgeLongPreCostCandidate()) {
            samples.add(expansionCandidateSample(scenario, SignalType.BUY, context, candles, decisionIndex, paperConfig));
        }
        if (context.isExpansionEdgeShortPreCostCandidate()) {
            samples.add(expansionCandidateSample(scenario, SignalType.SELL, context, candles, decisionIndex, paperConfig));
        }
    }

    /**
     * Adds up to three outcomes per candle, in a fixed order: long expansion edge, short expansion
     * edge, then the technical signal, each tagged with its own CandidateSource and reason text.
     */
    private void collectCandidateOutcomes(
            PaperTestScenario scenario,
            AgentConfig config,
            com.quameno.smarttrade.brain.context.MarketContext context,
            Signal signal,
            List<MarketData> candles,
            int decisionIndex,
            CandidateOutcomeAnalyzer analyzer,
            List<CandidateOutcomeDiagnostics> samples
    ) {
        // Any null among context, analyzer and sample list turns the whole call into a no-op, so a
        // technical signal is not analysed either when the context is missing.
        if (context == null || analyzer == null || samples == null) return;
        if (context.isExpansionEdgeLongPreCostCandidate()) {
            addOutcome(scenario, config, context, signal, candles, decisionIndex, analyzer, samples, SignalType.BUY, CandidateSource.EXPANSION_EDGE, context.getExpansionEdgeLongReason());
        }
        if (context.isExpansionEdgeShortPreCostCandidate()) {
            addOutcome(scenario, config, context, signal, candles, decisionIndex, analyzer, samples, SignalType.SELL, CandidateSource.EXPANSION_EDGE, context.getExpansionEdgeShortReason());
        }
        // A NONE signal is not analysed as a technical candidate, though the expansion-edge
        // outcomes above are still recorded.
        if (signal != null && signal.getSignalType() != SignalType.NONE) {
            addOutcome(scenario, config, context, signal, candles, decisionIndex, analyzer, samples, signal.getSignalType(), CandidateSource.TECHNICAL_SIGNAL, signal.getReason());
        }
    }

    /**
     * Runs the scaled-entry simulator once per distinct candidate taken from this candle's
     * outcomes and appends all diagnostics it returns.
     */
    private void addEconomicRecoveryScaledEntryDiagnostics(
            PaperTestScenario scenario,
            AgentConfig config,
            EconomicRecoveryScaledEntrySimulator simulator,
            List<EconomicRecoveryScaledTradeDiagnostic> diagnostics,
            Set<String> seenCandidateIds,
            List<CandidateOutcomeDiagnostics> outcomes,
            com.quameno.smarttrade.brain.context.MarketContext context,
            List<MarketData> candles,
            int decisionIndex,
            PaperTestConfig paperConfig
    ) {
        // Nothing runs unless the scenario passes the candidate-selection check and there is at
        // least one outcome to turn into a candidate.
        if (!isCandidateSelectionScenario(scenario) || simulator == null || diagnostics == null || outcomes == null || outcomes.isEmpty()) return;
        for (CandidateOutcomeDiagnostics outcome : outcomes) {
            // Outcomes that do not map to a candidate, or map to one without an id, are skipped.
            StrategyCandidate candidate = StrategyCandidate.fromOutcome(outcome);
            if (candidate == null || candidate.getCandidateId() == null) continue;
            // Set.add returns false for an id already present, so a candidate seen on an earlier
            // candle is simulated only once; passing a null set turns this de-duplication off.
            if (seenCandidateIds != null && !seenCandidateIds.add(candidate.getCandidateId())) continue;
            // The timeframe label comes from replayTimeframe, so a 60-minute config interval
            // reaches the simulator as "1h".
            diagnostics.addAll(simulator.simulateCandidateOpportunity(
                    candidate,
                    context,
                    candles,
                    decisionIndex,
                    paperConfig,
                    replayTimeframe(config)
            ));
        }
    }

    /**
     * Asks the AI observer for its view of this candle and, when the view is a confident open
     * call, records it as a shadow candidate outcome; the decision is returned to the caller
     * either way.
     */
    private AIMarketDossierDecision observeMarketDossier(
            PaperTestScenario scenario,
            AgentConfig config,
            AIMarketDossierObserver observer,
            com.quameno.smarttrade.brain.context.MarketContext context,
            Signal signal,
            List<MarketData> recentCandles,
            List<MarketData> candles,
            int decisionIndex,
            CandidateOutcomeAnalyzer analyzer,
            List<CandidateOutcomeDiagnostics> candidateOutcomes,
            List<AIMarketDossierDecision> aiObserverDecisions
    ) {
        // Only scenarios with the passive AI observer flag call the observer; for all others this
        // returns null without touching any list.
        if (scenario == null || !scenario.aiObserverPassive()) return null;
        // The observer gets the context's entry-timing diagnostics and a cost estimate that
        // carries only the total trading cost.
        AIMarketDossierDecision decision = observer.observe(
                config,
                context,
                context == null ? null : context.getEntryTimingDiagnostics(),
                costEstimate(context),
                signal,
                recentCandles,
                false
        );
        // A decision without a raw response is handed back but is neither stored in
        // aiObserverDecisions nor turned into an outcome.
        if (decision == null || decision.getRawResponse() == null) return decision;
        aiObserverDecisions.add(decision);
        // OPEN_BUY maps to BUY and OPEN_SELL to SELL; any other opinion maps to NONE, which never
        // creates an outcome.
        SignalType side = decision.getMarketOpinion() == AIMarketOpinion.OPEN_BUY ? SignalType.BUY
                : decision.getMarketOpinion() == AIMarketOpinion.OPEN_SELL ? SignalType.SELL
                : SignalType.NONE;
        // compareTo ignores scale, so a confidence of 0.70 passes a configured minimum of 0.7,
        // while 0.65 is dropped.
        if (side != SignalType.NONE && decision.getConfidence().compareTo(BigDecimal.valueOf(config.getAiObserverMinConfidence())) >= 0) {
            // When the technical signal exists but is NONE, the reason records that the AI wanted
            // a trade the technical path did not give, and the signal's own reason is appended; a
            // null signal gives the plain tag.
            String reason = signal != null && signal.getSignalType() == SignalType.NONE
                    ? "AI_OBSERVER_SHADOW TECHNICAL_BLOCKED " + signal.getReason()
                    : "AI_OBSERVER_SHADOW";
            addOutcome(scenario, config, context, signal, candles, decisionIndex, analyzer, candidateOutcomes, side, CandidateSource.AI_OBSERVER_SHADOW, reason, decision);
        }
        return decision;
    }

    /**
     * Puts the context's total cost into totalTradingCostPoints and sets every component (fees,
     * spread, slippage, borrow, partial close) to zero. A null context gives a total of zero.
     */
    private TradingCostEstimate costEstimate(com.quameno.smarttrade.brain.context.MarketContext context) {
        BigDecimal total = context == null ? BigDecimal.ZERO : value(context.getEstimatedTradingCost());
        return TradingCostEstimate.builder()
                .entryFeePoints(BigDecimal.ZERO)
                .exitFeePoints(BigDecimal.ZERO)
                .spreadPoints(BigDecimal.ZERO)
                .slippagePoints(BigDecimal.ZERO)
                .borrowCostPoints(BigDecimal.ZERO)
                .partialClosePenaltyPoints(BigDecimal.ZERO)
                .totalTradingCostPoints(total)
                .build();
    }

    /**
     * Analyses one candidate over the configured horizon and appends the result; this overload
     * carries no AI assessment fields.
     */
    private void addOutcome(
            PaperTestScenario scenario,
            AgentConfig config,
            com.quameno.smarttrade.brain.context.MarketContext context,
            Signal signal,
            List<MarketData> candles,
            int decisionIndex,
            CandidateOutcomeAnalyzer analyzer,
            List<CandidateOutcomeDiagnostics> samples,
            SignalType side,
            CandidateSource source,
            String reasonCode
    ) {
        // Skips the candidate when the scenario names an entry-timing mode and the context reports
        // a different one; with no context or no timing diagnostics the filter lets it through.
        if (scenario.entryTimingMode() != null
                && context != null
                && context.getEntryTimingDiagnostics() != null
                && !scenario.entryTimingMode().equals(context.getEntryTimingDiagnostics().getEntryTimingMode().name())) {
            return;
        }
        // The candidate id joins scenario name, source, index and side, so with default enum names
        // scenario "s" at index 42 gives "s-EXPANSION_EDGE-42-BUY"; the horizon is clamped to at
        // least one candle, so a configured 0 becomes 1.
        CandidateOutcomeDiagnostics outcome = analyzer.analyze(
                scenario.name() + "-" + source + "-" + decisionIndex + "-" + side,
                decisionIndex,
                side,
                source,
                context,
                context == null ? null : context.getEntryTimingDiagnostics(),
                candles,
                decisionIndex,
                Math.max(1, config.getOutcomeHorizonCandles()),
                context == null ? BigDecimal.ZERO : value(context.getEstimatedTradingCost()),
                context == null ? BigDecimal.ZERO : value(context.getExpansionEdgeRewardRisk()),
                config.getExecutionMode(),
                reasonCode,
                replayTimeframe(config)
        );
        // A null result from the analyzer is dropped rather than stored.
        if (outcome != null) samples.add(outcome);
    }

    /**
     * Same as the overload above, but also passes the AI decision's timing assessment, payoff
     * assessment and confidence to the analyzer, or nulls when there is no decision.
     */
    private void addOutcome(
            PaperTestScenario scenario,
            AgentConfig config,
            com.quameno.smarttrade.brain.context.MarketContext context,
            Signal signal,
            List<MarketData> candles,
            int decisionIndex,
            CandidateOutcomeAnalyzer analyzer,
            List<CandidateOutcomeDiagnostics> samples,
            SignalType side,
            CandidateSource source,
            String reasonCode,
            AIMarketDossierDecision aiDecision
    ) {
        // Same entry-timing filter as the other overload; the two must stay in step or AI shadow
        // outcomes would be filtered differently from the rest.
        if (scenario.entryTimingMode() != null
                && context != null
                && context.getEntryTimingDiagnostics() != null
                && !scenario.entryTimingMode().equals(context.getEntryTimingDiagnostics().getEntryTimingMode().name())) {
            return;
        }
        // The id format matches the other overload, with the source AI_OBSERVER_SHADOW in place of
        // the technical or expansion source.
        CandidateOutcomeDiagnostics outcome = analyzer.analyze(
                scenario.name() + "-" + source + "-" + decisionIndex + "-" + side,
                decisionIndex,
                side,
                source,
                context,
                context == null ? null : context.getEntryTimingDiagnostics(),
                candles,
                decisionIndex,
                Math.max(1, config.getOutcomeHorizonCandles()),
                context == null ? BigDecimal.ZERO : value(context.getEstimatedTradingCost()),
                context == null ? BigDecimal.ZERO : value(context.getExpansionEdgeRewardRisk()),
                config.getExecutionMode(),
                reasonCode,
                replayTimeframe(config),
                aiDecision == null ? null : aiDecision.getTimingAssessment(),
                aiDecision == null ? null : aiDecision.getPayoffAssessment(),
                aiDecision == null ? null : aiDecision.getConfidence()
        );
        if (outcome != null) samples.add(outcome);
    }

    /**
     * True only for a non-null decision whose opinion is OPEN_BUY or OPEN_SELL.
     */
    private boolean isOpenOpinion(AIMarketDossierDecision decision) {
        return decision != null
                && (decision.getMarketOpinion() == AIMarketOpinion.OPEN_BUY
                || decision.getMarketOpinion() == AIMarketOpinion.OPEN_SELL);
    }

    /**
     * Exact-name match against seven top-1 candidate-selection scenarios; a name must be spelled
     * exactly as listed, so new variants have to be added here.
     */
    private boolean isCandidateSelectionTop1Simulated(PaperTestScenario scenario) {
        return scenario != null
                && scenario.name() != null
                && (scenario.name().equals("candidate_selection_top1_simulated")
                || scenario.name().equals("candidate_selection_top1_cost_enforce")
                || scenario.name().equals("candidate_selection_top1_buy_only")
                || scenario.name().equals("candidate_selection_top1_5m_buy_only")
                || scenario.name().equals("candidate_selection_top1_5m_sell_only")
                || scenario.name().equals("candidate_selection_top1_safe_only")
                || scenario.name().equals("candidate_selection_top1_safe_cost_enforce"));
    }

    /**
     * Maps the Bybit interval to a label: "60" gives "1h", "240" gives "4h", any other value gets
     * an "m" suffix ("5" gives "5m", "15" gives "15m"), and null or blank gives "UNKNOWN".
     */
    private String replayTimeframe(AgentConfig config) {
        String interval = config == null ? null : config.getBybitInterval();
        if ("60".equals(interval)) return "1h";
        if ("240".equals(interval)) return "4h";
        return interval == null || interval.isBlank() ? "UNKNOWN" : interval + "m";
    }

    /**
     * A scenario counts as executable-profile when its name starts with either the scalp-expansion
     * or the daytrade prefix.
     */
    private boolean isExecutableProfileScenario(PaperTestScenario scenario) {
        return isScalpExecutableExpansionScenario(scenario) || isDaytradeRiskCalibrationScenario(scenario);
    }

    /**
     * This check and the structural-scalp and investigation checks below compare the whole name
     * with equals, so names with extra suffixes do not match.
     */
    private boolean isHybridSizingScenario(PaperTestScenario scenario) {
        return scenario != null && "hybrid_breakout_sizing_replay".equals(scenario.name());
    }

    private boolean isStructuralScalpScenario(PaperTestScenario scenario) {
        return scenario != null && "structural_scalp_5m_replay".equals(scenario.name());
    }

    private boolean isPreConfirmationRetestProbeScenario(PaperTestScenario scenario) {
        return scenario != null
                && "structural_scalp_pre_confirmation_retest_probe_replay".equals(scenario.name());
    }

    private boolean isMarketModelInvestigationScenario(PaperTestScenario scenario) {
        return scenario != null
                && "structural_scalp_market_model_investigation_replay".equals(scenario.name());
    }

    private boolean isFastExpansionRetestScenario(PaperTestScenario scenario) {
        return scenario != null
                && "structural_scalp_fast_expansion_retest_investigation_replay".equals(scenario.name());
    }

    private boolean isMarketRegimeShadowAuditScenario(PaperTestScenario scenario) {
        return scenario != null
                && "structural_scalp_market_regime_shadow_audit_replay".equals(scenario.name());
    }

    private boolean isDelayedExpansionRetestScenario(PaperTestScenario scenario) {
        return scenario != null
                && "structural_scalp_delayed_expansion_retest_shadow_replay".equals(scenario.name());
    }

    private boolean isCostStructureComparisonScenario(PaperTestScenario scenario) {
        return scenario != null
                && "cost_structure_comparison_shadow_replay".equals(scenario.name());
    }

    /**
     * Prefix match, so every name starting with "scalp_5m_expansion", including side-filtered
     * variants, takes the scalp-expansion path.
     */
    private boolean isScalpExecutableExpansionScenario(PaperTestScenario scenario) {
        return scenario != null
                && scenario.name() != null
                && scenario.name().startsWith("scalp_5m_expansion");
    }

    /**
     * Prefix match for the daytrade path; these names are routed to the DAYTRADE_1H profile in
     * simulateExecutableProfileTrade.
     */
    private boolean isDaytradeRiskCalibrationScenario(PaperTestScenario scenario) {
        return scenario != null
                && scenario.name() != null
                && scenario.name().startsWith("daytrade_1h");
    }

    /**
     * Substring match on six fragments; the narrower checks below test single fragments, so a
     * scenario matching one of them also matches this one.
     */
    private boolean isContinuationConfirmedScalpScenario(PaperTestScenario scenario) {
        return scenario != null
                && scenario.name() != null
                && (scenario.name().contains("continuation_confirmed")
                || scenario.name().contains("first_pullback_reclaim")
                || scenario.name().contains("buy_follow_through_or_shallow_retest")
                || scenario.name().contains("sell_retest_rejection")
                || scenario.name().contains("buy_soft_follow_through")
                || scenario.name().contains("sell_soft_retest_confirmation"));
    }

    private boolean isFirstPullbackReclaimScenario(PaperTestScenario scenario) {
        return scenario != null
                && scenario.name() != null
                && scenario.name().contains("first_pullback_reclaim");
    }

    private boolean isSellContinuationContextScenario(PaperTestScenario scenario) {
        return scenario != null
                && scenario.name() != null
                && scenario.name().contains("sell_continuation_confirmed_context");
    }

    private boolean isBuyFollowThroughOrShallowRetestScenario(PaperTestScenario scenario) {
        return scenario != null
                && scenario.name() != null
                && scenario.name().contains("buy_follow_through_or_shallow_retest");
    }

    private boolean isSellRetestRejectionScenario(PaperTestScenario scenario) {
        return scenario != null
                && scenario.name() != null
                && scenario.name().contains("sell_retest_rejection");
    }

    private boolean isBuySoftFollowThroughScenario(PaperTestScenario scenario) {
        return scenario != null
                && scenario.name() != null
                && scenario.name().contains("buy_soft_follow_through");
    }

    private boolean isSellSoftRetestConfirmationScenario(PaperTestScenario scenario) {
        return scenario != null
                && scenario.name() != null
                && scenario.name().contains("sell_soft_retest_confirmation");
    }

    /**
     * Any name containing "score_4" needs a soft-confirmation score of 4; every other name, and a
     * null scenario, needs 3.
     */
    private int softConfirmationMinimum(PaperTestScenario scenario) {
        return scenario != null && scenario.name() != null && scenario.name().contains("score_4") ? 4 : 3;
    }

    /**
     * A null scenario or a scenario without a side filter allows both sides; otherwise only the
     * filtered side passes.
     */
    private boolean scenarioAllowsSide(PaperTestScenario scenario, SignalType side) {
        return scenario == null || scenario.sideFilter() == null || scenario.sideFilter() == side;
    }

    /**
     * Chooses the strategy profile and side(s) from the scenario name and hands each eligible side
     * to simulateExecutablePlanForSide, returning the first exit produced or null.
     */
    private SimulatedExit simulateExecutableProfileTrade(
            PaperTestScenario scenario,
            AgentConfig config,
            com.quameno.smarttrade.brain.context.MarketContext marketContext,
            Signal signal,
            List<MarketData> recentCandles,
            MarketData decisionCandle,
            List<MarketData> candles,
            int index,
            String traceId,
            PaperTestConfig paperConfig,
            InMemoryTradeHistoryStore tradeHistoryStore,
            DefaultRiskManager riskManager,
            DefaultPositionSizer positionSizer,
            DefaultExecutionNormalizer normalizer,
            ExchangeInstrumentRules rules,
            ExecutionPolicy policy,
            List<ExecutableCandidatePlan> executableCandidatePlans,
            List<CostCoverageSample> costCoverageSamples,
            BreakoutEpisodeControl breakoutEpisodeControl,
            CandidateOutcomeAnalyzer candidateOutcomeAnalyzer,
            List<CandidateOutcomeDiagnostics> candidateOutcomeSamples,
            List<RejectionEvent> rejections
    ) {
        // The scalp-expansion path is checked first and always returns from inside this block, so
        // those scenarios never reach the daytrade branch.
        if (isScalpExecutableExpansionScenario(scenario)) {
            // Without a context, or without an expansion-edge flag on either side, there is
            // nothing to simulate on this candle.
            if (marketContext == null
                    || (!marketContext.isExpansionEdgeLongPreCostCandidate()
                    && !marketContext.isExpansionEdgeShortPreCostCandidate())) return null;
            // BUY is tried before SELL, gated both by the scenario's side filter and by the
            // long-candidate flag.
            if (scenarioAllowsSide(scenario, SignalType.BUY) && marketContext.isExpansionEdgeLongPreCostCandidate()) {
                SimulatedExit exit = simulateExecutablePlanForSide(
                        scenario,
                        config,
                        StrategyProfile.SCALP_5M,
                        SignalType.BUY,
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
                        executableCandidatePlans,
                        costCoverageSamples,
                        breakoutEpisodeControl,
                        candidateOutcomeAnalyzer,
                        candidateOutcomeSamples,
                        rejections
                );
                // A BUY exit returns at once, so when both sides qualify the SELL side is not
                // simulated on this candle.
                if (exit != null) return exit;
            }
            // SELL is reached only when BUY was filtered out, not flagged, or produced no exit.
            if (scenarioAllowsSide(scenario, SignalType.SELL) && marketContext.isExpansionEdgeShortPreCostCandidate()) {
                SimulatedExit exit = simulateExecutablePlanForSide(
                        scenario,
                        config,
                        StrategyProfile.SCALP_5M,
                        SignalType.SELL,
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
                        executableCandidatePlans,
                        costCoverageSamples,
                        breakoutEpisodeControl,
                        candidateOutcomeAnalyzer,
                        candidateOutcomeSamples,
                        rejections
                );
                if (exit != null) return exit;
            }
            // Neither side gave an exit, so the scalp scenario opens no trade on this candle.
            return null;
        }
        // Daytrade scenarios follow the technical signal's side instead of the expansion flags; a
        // missing or NONE signal, or any other scenario name, gives null.
        if (!isDaytradeRiskCalibrationScenario(scenario) || signal == null || signal.getSignalType() == SignalType.NONE) return null;
        return simulateExecutablePlanForSide(
                scenario,
                config,
                StrategyProfile.DAYTRADE_1H,
                signal.getSignalType(),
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
                executableCandidatePlans,
                costCoverageSamples,
                breakoutEpisodeControl,
                candidateOutcomeAnalyzer,
                candidateOutcomeSamples,
                rejections
        );
    }

    /*
     * Replays one trading signal side over historical candles and decides whether it becomes a
     * simulated trade. The main method passes a candidate plan through a fixed chain of gates:
     * follow-through confirmation, higher-timeframe and sell-context gates, plan building, target
     * feasibility, the fee-aware cost filter, breakout episode control, the risk manager, the position
     * sizer, the executor order plan and order normalization. At every stage the plan is added to the
     * caller's candidate list with its approval flags and reason, and the call returns null. Only a
     * plan that passes every gate reaches exit simulation. The exit is then reported back to the
     * shared episode control.
     *
     * Turns replayed candles into candidate plans and paper trades. Diagnostics are collected in lists
     * that the caller owns and passes in, so one run can gather results from many calls.
     */

    /**
     * Per-scenario plan parameters from profilePlanOverrides. They are fed to
     * ProfileCandidatePlanBuilder, and minCostCoverage also replaces the cost thresholds used by
     * the fee-aware filter.
     */
    private record ProfilePlanOverrides(BigDecimal stopPct, BigDecimal targetPct, BigDecimal minCostCoverage,
                                        boolean allowSell) {
    }

    /**
     * Simulates an executable profile plan for one signal side, running it through
     * confirmation, cost, risk, sizing and execution checks. Returns null when the plan is rejected.
     */
    private SimulatedExit simulateExecutablePlanForSide(PaperTestScenario scenario,
                                                        AgentConfig config,
                                                        StrategyProfile profile,
                                                        SignalType side,
                                                        MarketContext marketContext,
                                                        List<MarketData> recentCandles,
                                                        MarketData decisionCandle,
                                                        List<MarketData> candles,
                                                        int index,
                                                        String traceId,
                                                        PaperTestConfig paperConfig,
                                                        InMemoryTradeHistoryStore tradeHistoryStore,
                                                        DefaultRiskManager riskManager,
                                                        DefaultPositionSizer positionSizer,
                                                        DefaultExecutionNormalizer normalizer,
                                                        ExchangeInstrumentRules rules,
                                                        ExecutionPolicy policy,
                                                        List<ExecutableCandidatePlan> executableCandidatePlans,
                                                        List<CostCoverageSample> costCoverageSamples,
                                                        BreakoutEpisodeControl breakoutEpisodeControl,
                                                        CandidateOutcomeAnalyzer candidateOutcomeAnalyzer,
                                                        List<CandidateOutcomeDiagnostics> candidateOutcomeSamples,
                                                        List<RejectionEvent> rejections) {
        // Entry defaults to the candle after the decision candle, clamped to the last candle. With
        // 100 candles, index 50 gives entry 51, while index 99 gives 99, so entry happens on the
        // decision candle itself.
        int entryIndex = Math.min(candles.size() - 1, index + 1);
        // The confirmation, higher-timeframe and sell-context gates apply only to SCALP_5M
        // continuation scenarios. Every other profile or scenario goes straight to plan building
        // with the default entry index.
        if (profile == StrategyProfile.SCALP_5M && isContinuationConfirmedScalpScenario(scenario)) {
            // The mode comes from the first scenario predicate that matches, in this order:
            // pullback reclaim, buy follow-through or shallow retest, sell retest rejection, buy
            // soft follow-through, sell soft retest. If none match, the mode is
            // NEXT_CANDLE_CONFIRMATION. Reordering the checks changes the mode for any scenario
            // that matches more than one predicate.
            FollowThroughConfirmation.Decision confirmation = new FollowThroughConfirmation().evaluate(side, marketContext, candles, index, isFirstPullbackReclaimScenario(scenario)
                    ? FollowThroughConfirmation.Mode.FIRST_PULLBACK_RECLAIM : isBuyFollowThroughOrShallowRetestScenario(scenario)
                    ? FollowThroughConfirmation.Mode.BUY_FOLLOW_THROUGH_OR_SHALLOW_RETEST : isSellRetestRejectionScenario(scenario)
                    ? FollowThroughConfirmation.Mode.SELL_RETEST_REJECTION : isBuySoftFollowThroughScenario(scenario)
                    ? FollowThroughConfirmation.Mode.BUY_SOFT_FOLLOW_THROUGH : isSellSoftRetestConfirmationScenario(scenario)
                    ? FollowThroughConfirmation.Mode.SELL_SOFT_RETEST_CONFIRMATION : FollowThroughConfirmation.Mode.NEXT_CANDLE_CONFIRMATION,
                    softConfirmationMinimum(scenario));
            // The confirmation failed, so no confirmed entry exists. The rejected plan is built at
            // the default next-candle open, so diagnostics still carry full stop and target
            // figures. Both approval flags are forced false, and the confirmation's reason is
            // written to the plan, the cost sample and the rejection event.
            if (!confirmation.allowed()) {
                BigDecimal rejectedEntry = candles.get(entryIndex).getOpen();
                ProfilePlanOverrides rejectedOverrides = profilePlanOverrides(scenario, profile, side, marketContext, rejectedEntry);
                ExecutableCandidatePlan rejected = new ProfileCandidatePlanBuilder()
                        .build(scenario.name() + "-EXECUTABLE-" + index + "-" + side, config, profile, side,
                                marketContext, rejectedEntry, rejectedOverrides.stopPct(), rejectedOverrides.targetPct(),
                                rejectedOverrides.minCostCoverage(), rejectedOverrides.allowSell(), candles.size(), 200)
                        .toBuilder()
                        .riskManagerApproved(false)
                        .feeAwareApproved(false)
                        .invalidationReason(confirmation.rejectionReason())
                        .build();
                executableCandidatePlans.add(rejected);
                addPlanAwareOutcome(scenario, config, marketContext, candles, index, entryIndex, rejected, candidateOutcomeAnalyzer, candidateOutcomeSamples);
                costCoverageSamples.add(costCoverageSample(scenario.name(), side, marketContext, false, confirmation.rejectionReason()));
                rejections.add(new RejectionEvent(RejectionStage.SIGNAL, side, SignalStrength.MEDIUM, confirmation.rejectionReason()));
                return null;
            }
            // From here on the entry candle is the one chosen by the confirmation. The entry
            // price, outcome analysis and exit simulation all start at this index instead of index
            // + 1.
            entryIndex = confirmation.entryIndex();
            // The bearish bias check applies only to the two sell retest modes. It is evaluated at
            // the decision index, not at the confirmed entry index.
            if (isSellRetestRejectionScenario(scenario) || isSellSoftRetestConfirmationScenario(scenario)) {
                HtfBearishBiasGate.Decision htfDecision = new HtfBearishBiasGate().evaluate(candles, index);
                if (!htfDecision.allowed()) {
                    // Unlike the confirmation rejection, this rejected plan is priced at the
                    // confirmed entry candle's open, because entryIndex has already been updated.
                    BigDecimal rejectedEntry = candles.get(entryIndex).getOpen();
                    ProfilePlanOverrides rejectedOverrides = profilePlanOverrides(scenario, profile, side, marketContext, rejectedEntry);
                    ExecutableCandidatePlan rejected = new ProfileCandidatePlanBuilder()
                            .build(scenario.name() + "-EXECUTABLE-" + index + "-" + side, config, profile, side,
                                    marketContext, rejectedEntry, rejectedOverrides.stopPct(), rejectedOverrides.targetPct(),
                                    rejectedOverrides.minCostCoverage(), rejectedOverrides.allowSell(), candles.size(), 200)
                            .toBuilder()
                            .riskManagerApproved(false)
                            .feeAwareApproved(false)
                            .invalidationReason(htfDecision.rejectionReason())
                            .build();
                    executableCandidatePlans.add(rejected);
                    addPlanAwareOutcome(scenario, config, marketContext, candles, index, entryIndex, rejected, candidateOutcomeAnalyzer, candidateOutcomeSamples);
                    costCoverageSamples.add(costCoverageSample(scenario.name(), side, marketContext, false, htfDecision.rejectionReason()));
                    rejections.add(new RejectionEvent(RejectionStage.SIGNAL, side, SignalStrength.MEDIUM, htfDecision.rejectionReason()));
                    return null;
                }
            }
            // The sell continuation gate reads both the market context and the candles up to the
            // decision index. A rejection keeps the SIGNAL stage and MEDIUM strength used by the
            // other pre-risk gates.
            if (isSellContinuationContextScenario(scenario)) {
                SellContinuationContextGate.Decision contextDecision = new SellContinuationContextGate().evaluate(marketContext, candles, index);
                if (!contextDecision.allowed()) {
                    BigDecimal rejectedEntry = candles.get(entryIndex).getOpen();
                    ProfilePlanOverrides rejectedOverrides = profilePlanOverrides(scenario, profile, side, marketContext, rejectedEntry);
                    ExecutableCandidatePlan rejected = new ProfileCandidatePlanBuilder()
                            .build(scenario.name() + "-EXECUTABLE-" + index + "-" + side, config, profile, side,
                                    marketContext, rejectedEntry, rejectedOverrides.stopPct(), rejectedOverrides.targetPct(),
                                    rejectedOverrides.minCostCoverage(), rejectedOverrides.allowSell(), candles.size(), 200)
                            .toBuilder()
                            .riskManagerApproved(false)
                            .feeAwareApproved(false)
                            .invalidationReason(contextDecision.rejectionReason())
                            .build();
                    executableCandidatePlans.add(rejected);
                    addPlanAwareOutcome(scenario, config, marketContext, candles, index, entryIndex, rejected, candidateOutcomeAnalyzer, candidateOutcomeSamples);
                    costCoverageSamples.add(costCoverageSample(scenario.name(), side, marketContext, false, contextDecision.rejectionReason()));
                    rejections.add(new RejectionEvent(RejectionStage.SIGNAL, side, SignalStrength.MEDIUM, contextDecision.rejectionReason()));
                    return null;
                }
            }
        }
        // The entry price is always the open of the entry candle, never the decision candle's
        // close. The risk checks below still value the account at the decision close.
        BigDecimal entryPrice = candles.get(entryIndex).getOpen();
        ProfilePlanOverrides overrides = profilePlanOverrides(scenario, profile, side, marketContext, entryPrice);
        // The candidate id has the form scenario-EXECUTABLE-index-side, for example
        // "S-EXECUTABLE-42-BUY". It ties the plan, the outcome sample and the signal reason
        // together.
        ExecutableCandidatePlan plan = new ProfileCandidatePlanBuilder()
                .build(scenario.name() + "-EXECUTABLE-" + index + "-" + side, config, profile, side, marketContext,
                        entryPrice, overrides.stopPct(), overrides.targetPct(), overrides.minCostCoverage(),
                        overrides.allowSell(), candles.size(), 200);
        // The builder itself can mark the plan non-executable. The cost sample flags a cost
        // rejection only when the builder's invalidation reason contains "COST_COVERAGE". This
        // path expects a non-null reason on any non-executable plan.
        if (!plan.executable()) {
            executableCandidatePlans.add(plan);
            addPlanAwareOutcome(scenario, config, marketContext, candles, index, entryIndex, plan, candidateOutcomeAnalyzer, candidateOutcomeSamples);
            costCoverageSamples.add(costCoverageSample(scenario.name(), side, marketContext,
                    plan.getInvalidationReason().contains("COST_COVERAGE"), plan.getInvalidationReason()));
            rejections.add(new RejectionEvent(RejectionStage.SIGNAL, side, SignalStrength.MEDIUM, plan.getInvalidationReason()));
            return null;
        }
        // Target feasibility runs only after a plan exists, because it checks the plan's planned
        // target against the context. It uses the same scalp continuation subset as the
        // confirmation gate.
        if (profile == StrategyProfile.SCALP_5M && isContinuationConfirmedScalpScenario(scenario)) {
            TargetFeasibilityGate.Decision feasibility = new TargetFeasibilityGate().evaluate(plan, marketContext, side);
            if (!feasibility.allowed()) {
                ExecutableCandidatePlan rejected = plan.toBuilder()
                        .feeAwareApproved(false)
                        .riskManagerApproved(false)
                        .invalidationReason(feasibility.rejectionReason())
                        .build();
                executableCandidatePlans.add(rejected);
                addPlanAwareOutcome(scenario, config, marketContext, candles, index, entryIndex, rejected, candidateOutcomeAnalyzer, candidateOutcomeSamples);
                costCoverageSamples.add(costCoverageSample(scenario.name(), side, marketContext, false, feasibility.rejectionReason()));
                rejections.add(new RejectionEvent(RejectionStage.SIGNAL, side, SignalStrength.MEDIUM, feasibility.rejectionReason()));
                return null;
            }
        }
        // Expected move and trading cost both become zero when there is no market context. The
        // config is rebuilt so that both the cost coverage ratio and the expected-move multiplier
        // equal the profile override for this check only.
        FeeAwareEntryFilter.FeeAwareResult feeAware = new FeeAwareEntryFilter().evaluate(
                marketContext == null ? BigDecimal.ZERO : value(marketContext.getExpectedMovePoints()),
                TradingCostEstimate.builder().totalTradingCostPoints(marketContext == null ? BigDecimal.ZERO
                        : value(marketContext.getEstimatedTradingCost())).build(),
                config.toBuilder()
                        .minCostCoverageRatio(overrides.minCostCoverage().doubleValue())
                        .minExpectedMoveCostMultiplier(overrides.minCostCoverage().doubleValue())
                        .build());
        // This is the only rejection whose cost sample is flagged as a cost rejection
        // unconditionally. Its reason is prefixed so it can be told apart from builder-side
        // COST_COVERAGE reasons.
        if (!feeAware.approved()) {
            ExecutableCandidatePlan rejected = plan.toBuilder()
                    .feeAwareApproved(false)
                    .riskManagerApproved(false)
                    .invalidationReason("COST_FILTER_REJECT_EXECUTABLE_PLAN " + feeAware.reason())
                    .build();
            executableCandidatePlans.add(rejected);
            addPlanAwareOutcome(scenario, config, marketContext, candles, index, entryIndex, rejected, candidateOutcomeAnalyzer, candidateOutcomeSamples);
            costCoverageSamples.add(costCoverageSample(scenario.name(), side, marketContext, true, rejected.getInvalidationReason()));
            rejections.add(new RejectionEvent(RejectionStage.SIGNAL, side, SignalStrength.MEDIUM, rejected.getInvalidationReason()));
            return null;
        }
        // Episode control runs after the cost filter, so a plan rejected here keeps
        // feeAwareApproved true. The control object is shared across calls: mayEnter reads state
        // that earlier recordExit calls left behind.
        if (profile == StrategyProfile.SCALP_5M) {
            BreakoutEpisodeControl.Decision episodeDecision = breakoutEpisodeControl.mayEnter(
                    side, marketContext, index);
            if (!episodeDecision.allowed()) {
                ExecutableCandidatePlan rejected = plan.toBuilder()
                        .feeAwareApproved(true)
                        .riskManagerApproved(false)
                        .invalidationReason(episodeDecision.rejectionReason())
                        .build();
                executableCandidatePlans.add(rejected);
                addPlanAwareOutcome(scenario, config, marketContext, candles, index, entryIndex, rejected, candidateOutcomeAnalyzer, candidateOutcomeSamples);
                // A plan blocked by episode control passed the cost filter, so its cost sample is
                // recorded as not cost-rejected, with no reason.
                costCoverageSamples.add(costCoverageSample(scenario.name(), side, marketContext, false, null));
                rejections.add(new RejectionEvent(RejectionStage.SIGNAL, side, SignalStrength.MEDIUM, rejected.getInvalidationReason()));
                return null;
            }
        }
        // Every call adds exactly one cost sample. Each earlier rejection adds its own and
        // returns, and this line covers every plan that reaches the risk stage. Risk, sizer and
        // executor rejections therefore add no further cost sample.
        costCoverageSamples.add(costCoverageSample(scenario.name(), side, marketContext, false, null));

        // The signal is synthetic. SCALP_5M gets STRONG strength and other profiles MEDIUM, with
        // confidence fixed at 0.75 and initial fraction at 0.30. The timestamp is the decision
        // candle's, not the entry candle's.
        Signal executableSignal = Signal.builder()
                .signalType(side)
                .strength(profile == StrategyProfile.SCALP_5M ? SignalStrength.STRONG : SignalStrength.MEDIUM)
                .confidence(new BigDecimal("0.75"))
                .recommendedInitialFraction(new BigDecimal("0.30"))
                .reason("EXECUTABLE_PROFILE_PLAN candidateId=" + plan.getCandidateId()
                        + " executableRR=" + plan.getExecutableRewardRisk()
                        + " costCoverage=" + plan.getCostCoverageRatio())
                .timestamp(decisionCandle.getTimestamp())
                .build();
        // The account snapshot and risk context are priced at the decision candle's close. The AI
        // decision carries the plan's entry price from the entry candle's open.
        AccountSnapshot accountSnapshot = accountSnapshot(config, tradeHistoryStore, decisionCandle.getClose());
        // The AI decision always approves, so the risk manager, sizer and normalizer are the only
        // checks left after this point.
        AIDecision aiDecision = executablePlanAiDecision(traceId, executableSignal, plan, config);
        RiskDecision riskDecision = riskManager.assess(aiDecision, riskContext(config, accountSnapshot, decisionCandle.getClose()));
        // Daytrade calibration scenarios get the detailed diagnostic string. Every other scenario
        // gets a prefixed copy of the risk manager's reason. The event is recorded at the RISK
        // stage with the signal's actual strength.
        if (!riskDecision.isApproved()) {
            String reason = isDaytradeRiskCalibrationScenario(scenario)
                    ? daytradeRiskCalibrationReason(riskDecision, plan, accountSnapshot, rules, config)
                    : "RISK_REJECT_EXECUTABLE_PLAN " + riskDecision.getReason();
            ExecutableCandidatePlan rejected = plan.toBuilder()
                    .feeAwareApproved(true)
                    .riskManagerApproved(false)
                    .invalidationReason(reason)
                    .build();
            executableCandidatePlans.add(rejected);
            addPlanAwareOutcome(scenario, config, marketContext, candles, index, entryIndex, rejected, candidateOutcomeAnalyzer, candidateOutcomeSamples);
            rejections.add(new RejectionEvent(RejectionStage.RISK, side, executableSignal.getStrength(), reason));
            return null;
        }
        // The sizer receives the same snapshot, risk decision and AI decision. A sizer rejection
        // still records riskManagerApproved true, because the risk manager did approve.
        PositionSizingResult sizingResult = positionSizer.size(accountSnapshot, riskDecision, aiDecision, rules, policy);
        if (!sizingResult.isExecutable()) {
            ExecutableCandidatePlan rejected = plan.toBuilder()
                    .feeAwareApproved(true)
                    .riskManagerApproved(true)
                    .invalidationReason("SIZER_REJECT_EXECUTABLE_PLAN " + sizingResult.getRejectionReason())
                    .build();
            executableCandidatePlans.add(rejected);
            addPlanAwareOutcome(scenario, config, marketContext, candles, index, entryIndex, rejected, candidateOutcomeAnalyzer, candidateOutcomeSamples);
            rejections.add(new RejectionEvent(RejectionStage.SIZER, side, executableSignal.getStrength(), rejected.getInvalidationReason()));
            return null;
        }
        // The order plan comes from the risk decision, not from the sizer result. A missing plan
        // is treated as an executor rejection with its own fixed reason instead of failing.
        ExecutableOrderPlan orderPlan = riskDecision.getExecutableOrderPlan();
        if (orderPlan == null || !orderPlan.isExecutable()) {
            String reason = orderPlan == null ? "missing executable order plan" : orderPlan.getRejectionReason();
            ExecutableCandidatePlan rejected = plan.toBuilder()
                    .feeAwareApproved(true)
                    .riskManagerApproved(true)
                    .invalidationReason("EXECUTOR_REJECT_EXECUTABLE_PLAN " + reason)
                    .build();
            executableCandidatePlans.add(rejected);
            addPlanAwareOutcome(scenario, config, marketContext, candles, index, entryIndex, rejected, candidateOutcomeAnalyzer, candidateOutcomeSamples);
            rejections.add(new RejectionEvent(RejectionStage.EXECUTOR, side, executableSignal.getStrength(), rejected.getInvalidationReason()));
            return null;
        }
        // The order is normalized against the instrument rules using the AI decision's entry
        // price, which is the plan's entry price.
        OrderRequest orderRequest = orderRequest(config, riskDecision, orderPlan);
        NormalizedExecutionRequest normalized = normalizer.normalize(orderRequest, rules, aiDecision.getEntryPrice(), policy);
        if (!normalized.isExecutable()) {
            ExecutableCandidatePlan rejected = plan.toBuilder()
                    .feeAwareApproved(true)
                    .riskManagerApproved(true)
                    .invalidationReason("EXECUTOR_REJECT_EXECUTABLE_PLAN " + normalized.getRejectionReason())
                    .build();
            executableCandidatePlans.add(rejected);
            addPlanAwareOutcome(scenario, config, marketContext, candles, index, entryIndex, rejected, candidateOutcomeAnalyzer, candidateOutcomeSamples);
            rejections.add(new RejectionEvent(RejectionStage.EXECUTOR, side, executableSignal.getStrength(), rejected.getInvalidationReason()));
            return null;
        }
        // The approved copy keeps the plan's own invalidation reason and only sets both approval
        // flags true.
        ExecutableCandidatePlan approvedPlan = plan.toBuilder()
                .feeAwareApproved(true)
                .riskManagerApproved(true)
                .build();
        executableCandidatePlans.add(approvedPlan);
        addPlanAwareOutcome(scenario, config, marketContext, candles, index, entryIndex, approvedPlan, candidateOutcomeAnalyzer, candidateOutcomeSamples);
        // The exit simulation starts at the entry index and receives both the plan and the
        // risk-approved order plan.
        SimulatedExit exit = simulateExit(1, traceId, executableSignal, marketContext, riskDecision, orderPlan,
                candles, entryIndex, paperConfig, scenario, plan);
        // Recording the exit must follow the simulation, because it needs the exit index and exit
        // reason. Later mayEnter calls for SCALP_5M depend on this state.
        if (profile == StrategyProfile.SCALP_5M) {
            breakoutEpisodeControl.recordExit(side, marketContext, index, exit.exitIndex(), exit.trade().exitReason());
        }
        // The simulated exit is rewrapped so the caller also receives the risk decision that
        // approved the trade.
        return new SimulatedExit(exit.trade(), exit.exitIndex(), riskDecision);
    }

    /**
     * Adds one plan-aware outcome sample per candidate plan, approved or rejected, so outcomes can
     * be compared across all gates.
     */
    private void addPlanAwareOutcome(PaperTestScenario scenario,
                                     AgentConfig config,
                                     MarketContext context,
                                     List<MarketData> candles,
                                     int decisionIndex,
                                     int entryIndex,
                                     ExecutableCandidatePlan plan,
                                     CandidateOutcomeAnalyzer analyzer,
                                     List<CandidateOutcomeDiagnostics> outcomes) {
        // Diagnostics are optional: a null analyzer, sample list or plan makes this call do
        // nothing.
        if (analyzer == null || outcomes == null || plan == null) {
            return;
        }
        // decisionIndex is passed twice, once as the candidate index and once as the decision
        // index. The horizon is at least one candle, so a configured 0 becomes 1. Cost and
        // expansion reward/risk become zero when there is no context. The label is
        // EXECUTABLE_PLAN_APPROVED for executable plans and otherwise the plan's invalidation
        // reason.
        CandidateOutcomeDiagnostics outcome = analyzer.analyzePlanAware(plan.getCandidateId(),
                decisionIndex,
                plan.getSide(),
                CandidateSource.EXPANSION_EDGE,
                context,
                context == null ? null : context.getEntryTimingDiagnostics(),
                candles,
                decisionIndex,
                entryIndex,
                Math.max(1, config.getOutcomeHorizonCandles()),
                context == null ? BigDecimal.ZERO : value(context.getEstimatedTradingCost()),
                context == null ? BigDecimal.ZERO : value(context.getExpansionEdgeRewardRisk()),
                config.getExecutionMode(),
                plan.executable() ? "EXECUTABLE_PLAN_APPROVED" : plan.getInvalidationReason(),
                replayTimeframe(config),
                plan);
        // A null outcome adds nothing. Otherwise the shadow comparison uses the same indices,
        // horizon and plan as the outcome it is attached to.
        if (outcome != null) {
            BreakoutShadowComparison comparison = breakoutShadowEvaluator.evaluate(outcome, context, candles, decisionIndex, entryIndex,
                    Math.max(1, config.getOutcomeHorizonCandles()), plan, scenario);
            outcomes.add(outcome.withBreakoutShadowComparison(comparison));
        }
    }

    /**
     * Builds an approving decision from the plan's entry, stop, target and reward/risk so the risk
     * manager assesses exactly the planned trade. Borrowing is marked available only in
     * SPOT_MARGIN mode. The 0.30 position fraction matches the signal's recommended initial
     * fraction.
     */
    private AIDecision executablePlanAiDecision(String traceId, Signal signal, ExecutableCandidatePlan plan,
                                                AgentConfig config) {
        return AIDecision.builder()
                .traceId(traceId)
                .decision(AIDecisionStatus.APPROVE)
                .aiAction("APPROVE")
                .signalType(signal.getSignalType())
                .side(signal.getSignalType())
                .technicalDecision("EXECUTABLE_PROFILE_PLAN")
                .technicalConfidence(signal.getConfidence())
                .technicalReason(signal.getReason())
                .riskReason("Executable profile replay must pass RiskManager")
                .operationalDecision("SIMULATED_ONLY")
                .executionAllowed(true)
                .borrowingAvailable(config.getTradingMode() == TradingMode.SPOT_MARGIN)
                .operationalReason("Replay simulation only; no live execution authority")
                .executionReason("Replay simulation only")
                .entryPrice(plan.getEntryPrice())
                .stopLoss(plan.getPlannedStopPrice())
                .takeProfit(plan.getPlannedTakeProfitPrice())
                .riskReward(plan.getExecutableRewardRisk())
                .confidence(signal.getConfidence())
                .positionFraction(new BigDecimal("0.30"))
                .positionFractionSource("EXECUTABLE_PROFILE_PLAN")
                .reason(signal.getReason())
                .build();
    }

    /**
     * Builds a diagnostic reason for daytrade scenarios that sets the plan's stop and target
     * distances beside the risk figures. The allowed stop and take ranges are fixed text, not read
     * from config.
     */
    private String daytradeRiskCalibrationReason(RiskDecision riskDecision,
                                                 ExecutableCandidatePlan plan,
                                                 AccountSnapshot accountSnapshot,
                                                 ExchangeInstrumentRules rules,
                                                 AgentConfig config) {
        // Maximum risk is total balance times maxRiskPerTrade, rounded half-up to 8 places. For
        // example, a balance of 1000 and 0.01 gives 10.00000000.
        BigDecimal maxRiskAllowed = value(accountSnapshot.getTotalBalance())
                .multiply(BigDecimal.valueOf(config.getMaxRiskPerTrade()))
                .setScale(8, RoundingMode.HALF_UP);
        return "RISK_REJECT_DAYTRADE_CALIBRATION"
                + " riskRejectReason=" + riskDecision.getReason()
                + " proposedStopPct=" + plan.getStopDistancePct()
                + " proposedTakePct=" + plan.getTargetDistancePct()
                + " profileAllowedStopPct=0.0040-0.0070"
                + " profileAllowedTakePct=0.0100-0.0200"
                + " riskAmount=" + nullSafeDecimal(riskDecision.getRiskAmount())
                + " maxRiskAllowed=" + maxRiskAllowed
                + " positionSizeCalculated=" + nullSafeDecimal(riskDecision.getPositionSize())
                + " minOrderConstraint=minQty:" + rules.getMinOrderQty()
                + ",minNotional:" + rules.getMinNotionalValue()
                + " executableRR=" + plan.getExecutableRewardRisk();
    }

    /**
     * A null value prints as "0". Other values use plain notation, so a value of 1E-8 prints as
     * 0.00000001 rather than in exponent form.
     */
    private String nullSafeDecimal(BigDecimal value) {
        return value == null ? "0" : value.toPlainString();
    }

    /*
     * Replays a historical candle series through the trading pipeline and records what each candidate
     * trade would have done. It works without placing real orders. simulateHybridSizingCycle turns one
     * decision candle into per-side candidate outcomes. Each outcome passes through a plan builder, an
     * outcome analyzer, a breakout shadow evaluator, a displacement calibrator and the hybrid sizing
     * simulator, and the first simulated trade ends the cycle. simulateTop1CandidateTrade takes a
     * cycle's outcomes, promotes one candidate and runs it through the risk manager, position sizer,
     * adaptive protection and normalizer. Any stage that refuses appends a RejectionEvent and the
     * method returns null. Exit-policy shadow trades are collected per variant in an EnumMap that
     * initializedExitPolicyVariantTrades prepares.
     */

    /**
     * Picks stop, target and minimum cost coverage by matching the scenario name. A null scenario
     * or name becomes an empty string, which falls through to the defaults. Apart from
     * DAYTRADE_1H, the name checks run in order and later ones overwrite earlier ones. For
     * example, "x_stop_0_12_take_0_80" yields stop 0.0012, target 0.0080 and coverage 1.8.
     */
    private ProfilePlanOverrides profilePlanOverrides(PaperTestScenario scenario, StrategyProfile profile, SignalType side, MarketContext context, BigDecimal entryPrice) {
        String name = scenario == null || scenario.name() == null ? "" : scenario.name();
        // Daytrade scenarios use wider fixed stop and target pairs, a 1.2 coverage floor and
        // always allow sells. The unnamed default here is 0.5% stop and 1.5% target.
        if (profile == StrategyProfile.DAYTRADE_1H) {
            if (name.equals("daytrade_1h_stop_0_4_take_1_0")) {
                return new ProfilePlanOverrides(new BigDecimal("0.0040"), new BigDecimal("0.0100"), new BigDecimal("1.2"), true);
            }
            if (name.equals("daytrade_1h_stop_0_7_take_2_0")) {
                return new ProfilePlanOverrides(new BigDecimal("0.0070"), new BigDecimal("0.0200"), new BigDecimal("1.2"), true);
            }
            return new ProfilePlanOverrides(new BigDecimal("0.0050"), new BigDecimal("0.0150"), new BigDecimal("1.2"), true);
        }
        // These are substring matches with the first match winning, so a name containing both
        // take_0_40 and take_0_80 gets 0.0040.
        BigDecimal stop = name.contains("stop_0_10") ? new BigDecimal("0.0010")
            : name.contains("stop_0_12") ? new BigDecimal("0.0012")
            : new BigDecimal("0.0015");
        BigDecimal target = name.contains("take_0_40") ? new BigDecimal("0.0040")
            : name.contains("take_0_80") ? new BigDecimal("0.0080")
            : name.contains("take_0_70") ? new BigDecimal("0.0070")
            : new BigDecimal("0.0060");
        if (name.equals("hybrid_breakout_sizing_replay")) {
            stop = new BigDecimal("0.0010");
            target = new BigDecimal("0.0080");
        }
        // This branch comes after the hybrid override, so a name matching both gets the structural
        // stop and adaptive target. The exact rr_3 name below still overrides both.
        if (name.contains("target_atr_stop_micro_range")) {
            stop = structuralScalpStopPct(side, context, entryPrice);
            target = adaptiveScalpTargetPct(context, entryPrice);
        }
        if (name.equals("scalp_5m_expansion_rr_3")) {
            stop = new BigDecimal("0.0015");
            target = new BigDecimal("0.0060");
        }
        // Only the exact cost_2_0 scenario raises the coverage floor. Every other scalp scenario
        // requires 1.8.
        BigDecimal minCoverage = name.equals("scalp_5m_expansion_cost_2_0") ? new BigDecimal("2.0") : new BigDecimal("1.8");
        return new ProfilePlanOverrides(stop, target, minCoverage, isContinuationConfirmedScalpScenario(scenario));
    }

    /**
     * Uses the distance from entry to the micro-range edge behind the trade as a stop fraction:
     * the high for SELL and the low for any other side. The result is clamped to 0.0010..0.0015.
     * Entry 100 with low 99.88 gives 0.0012. Low 99.5 gives 0.005, which is clamped to 0.0015.
     * Missing inputs or zero distance fall back to 0.0012.
     */
    private BigDecimal structuralScalpStopPct(SignalType side, MarketContext context, BigDecimal entryPrice) {
        if (context == null || entryPrice == null || entryPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return new BigDecimal("0.0012");
        }
        BigDecimal level = side == SignalType.SELL ? context.getMicroRangeHigh() : context.getMicroRangeLow();
        BigDecimal distance = level == null ? BigDecimal.ZERO : entryPrice.subtract(level).abs();
        if (distance.compareTo(BigDecimal.ZERO) <= 0) {
            return new BigDecimal("0.0012");
        }
        return distance.divide(entryPrice, 8, RoundingMode.HALF_UP)
            .max(new BigDecimal("0.0010"))
            .min(new BigDecimal("0.0015"));
    }

    /**
     * Converts the context's expected move in price points into a fraction of entry and clamps it
     * to 0.0060..0.0080. An expected move of 0.7 at entry 100 gives 0.0070, and 0.3 is raised to
     * 0.0060. Missing context or a non-positive entry gives 0.0070.
     */
    private BigDecimal adaptiveScalpTargetPct(MarketContext context, BigDecimal entryPrice) {
        if (context == null || entryPrice == null || entryPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return new BigDecimal("0.0070");
        }
        BigDecimal expected = value(context.getExpectedMovePoints())
            .divide(entryPrice, 8, RoundingMode.HALF_UP);
        return expected.max(new BigDecimal("0.0060")).min(new BigDecimal("0.0080"));
    }

    /**
     * Returns collected outcomes, an optional trade and the index where replay should resume. That
     * index is decisionIndex when no trade was simulated. BUY is processed before SELL, so a BUY
     * that yields a trade returns early and SELL is never evaluated for that cycle.
     */
    private HybridCycleResult simulateHybridSizingCycle(PaperTestScenario scenario, AgentConfig config, MarketContext context, IndicatorResult indicators, TechnicalIndicatorEngine indicatorEngine, MarketContextAnalyzer contextAnalyzer, List<MarketData> candles, int decisionIndex, String traceId, PaperTestConfig paperConfig, CandidateOutcomeAnalyzer analyzer, ExpectedGrossDisplacementCalibrator displacementCalibrator) {
        List<CandidateOutcomeDiagnostics> outcomes = new ArrayList<>();
        // There must be at least one candle after the decision to enter on, so the last candle
        // never produces candidates.
        if (context == null || decisionIndex >= candles.size() - 1) {
            return new HybridCycleResult(outcomes, null, decisionIndex);
        }
        HybridProbeActivation activation = armedProbeActivation(config, context, indicators, candles, decisionIndex);
        int candidateIndex = activation == null ? decisionIndex : activation.triggerIndex();
        MarketContext candidateContext = context;
        IndicatorResult candidateIndicators = indicators;
        if (activation != null) {
            // On an armed probe, indicators and context are rebuilt from recentCandles at the
            // trigger index, so the candidate is judged as of the breakout candle instead of the
            // decision candle.
            List<MarketData> triggeredCandles = recentCandles(candles, candidateIndex, config);
            candidateIndicators = indicatorEngine.calculate(triggeredCandles);
            candidateContext = contextAnalyzer.analyze(triggeredCandles, candidateIndicators, config, config.getExecutionMode());
        }
        for (SignalType side : List.of(SignalType.BUY, SignalType.SELL)) {
            // An activation names one side in its reason suffix, so only that side is evaluated.
            if (activation != null && !activation.reason().endsWith(side.name())) {
                continue;
            }
            // An activation counts as a candidate by itself. Otherwise the rebuilt context must
            // flag the side as a pre-cost expansion-edge candidate, and the scenario must also
            // allow the side.
            boolean candidate = activation != null || (side == SignalType.BUY
                ? candidateContext.isExpansionEdgeLongPreCostCandidate()
                : candidateContext.isExpansionEdgeShortPreCostCandidate());
            if (!candidate || !scenarioAllowsSide(scenario, side)) {
                continue;
            }
            // Without activation, entry is the next candle's open: decision 10 enters at candle
            // 11's open. With activation, candidateIndex already equals the trigger index 11, and
            // entry is the micro-range level on that same candle.
            int entryIndex = activation == null ? Math.min(candles.size() - 1, candidateIndex + 1) : activation.triggerIndex();
            BigDecimal entryPrice = activation == null ? candles.get(entryIndex).getOpen() : activation.triggerPrice();
            ProfilePlanOverrides overrides = profilePlanOverrides(scenario, StrategyProfile.SCALP_5M, side, candidateContext, entryPrice);
            // The candidate id joins scenario name, candidate index and side, so ids stay distinct
            // across cycles and sides.
            ExecutableCandidatePlan plan = new ProfileCandidatePlanBuilder().build(
                scenario.name() + "-EXECUTABLE-" + candidateIndex + "-" + side,
                config,
                StrategyProfile.SCALP_5M,
                side,
                candidateContext,
                entryPrice,
                overrides.stopPct(),
                overrides.targetPct(),
                overrides.minCostCoverage(),
                true,
                candles.size(),
                200);
            // The outcome horizon is at least one candle even if configured as zero. The status
            // string is either the approval marker or the plan's invalidation reason. A null
            // result drops this side without recording anything.
            CandidateOutcomeDiagnostics baseOutcome = analyzer.analyzePlanAware(
                plan.getCandidateId(),
                candidateIndex,
                side,
                CandidateSource.EXPANSION_EDGE,
                candidateContext,
                candidateContext.getEntryTimingDiagnostics(),
                candles,
                candidateIndex,
                entryIndex,
                Math.max(1, config.getOutcomeHorizonCandles()),
                value(candidateContext.getEstimatedTradingCost()),
                value(candidateContext.getExpansionEdgeRewardRisk()),
                config.getExecutionMode(),
                plan.executable() ? "EXECUTABLE_PLAN_APPROVED" : plan.getInvalidationReason(),
                replayTimeframe(config),
                plan);
            if (baseOutcome == null) {
                continue;
            }
            // In the activation case the shadow evaluator receives the candle after the trigger,
            // clamped to the last index, rather than the trigger itself. This lets it compare
            // against a later entry.
            BreakoutShadowComparison shadow = breakoutShadowEvaluator.evaluate(
                baseOutcome,
                candidateContext,
                candles,
                candidateIndex,
                activation == null ? entryIndex : Math.min(candles.size() - 1, candidateIndex + 1),
                Math.max(1, config.getOutcomeHorizonCandles()),
                plan,
                scenario);
            CandidateOutcomeDiagnostics assessed = baseOutcome.withBreakoutShadowComparison(shadow);
            ExpectedGrossDisplacementCalibration calibration = displacementCalibrator.calibrate(
                side,
                candidateContext.getExpectedMovePoints(),
                candidateContext.getEstimatedTradingCost());
            // The sequence number is one-based within this cycle. For example, SELL gets 2 if BUY
            // already added an outcome. The trace id gets a side suffix so both sides stay
            // distinguishable.
            HybridSizingSimulationResult simulation = hybridSizingReplaySimulator.simulate(
                outcomes.size() + 1,
                traceId + "-" + side,
                config.getExecutionMode(),
                side,
                candidateContext,
                candidateIndicators == null ? BigDecimal.ZERO : candidateIndicators.getEmaSlow(),
                candles,
                candidateIndex,
                Math.max(1, config.getOutcomeHorizonCandles()),
                paperConfig,
                plan,
                assessed,
                activation,
                calibration);
            // Without a simulation result the assessed outcome is still kept, but it is not
            // scheduled with the calibrator.
            if (simulation == null) {
                outcomes.add(assessed);
                continue;
            }
            CandidateOutcomeDiagnostics completed = assessed.withHybridSizingComparison(simulation.comparison());
            outcomes.add(completed);
            // The outcome is registered with the calibrator at the candle where its horizon ends,
            // candidateIndex plus the horizon.
            displacementCalibrator.schedule(completed, candidateIndex + Math.max(1, config.getOutcomeHorizonCandles()));
            if (simulation.trade() != null) {
                return new HybridCycleResult(outcomes, simulation.trade(), simulation.exitIndex());
            }
        }
        return new HybridCycleResult(outcomes, null, decisionIndex);
    }

    /**
     * Detects a pre-breakout compression in which the very next candle already breaks the micro
     * range. It returns null in SAFE mode, when timing diagnostics are missing or not PRE_BREAKOUT
     * with compression, when indicators are missing, or when no next candle exists.
     */
    private HybridProbeActivation armedProbeActivation(AgentConfig config, MarketContext context, IndicatorResult indicators, List<MarketData> candles, int decisionIndex) {
        if (config.getExecutionMode() == ExecutionMode.SAFE
            || context.getEntryTimingDiagnostics() == null
            || context.getEntryTimingDiagnostics().getEntryTimingPhase() != EntryTimingPhase.PRE_BREAKOUT
            || !context.getEntryTimingDiagnostics().isCompressionDetected()
            || indicators == null
            || decisionIndex + 1 >= candles.size()) {
            return null;
        }
        MarketData current = candles.get(decisionIndex);
        MarketData trigger = candles.get(decisionIndex + 1);
        BigDecimal vwap = value(context.getVwap());
        // BUY arms when fast EMA is above slow EMA, the decision close is at or above VWAP and the
        // next candle's high touches the micro-range high. The trigger price is that high, not the
        // candle's own price.
        boolean buyArmed = context.getMicroRangeHigh() != null
            && indicators.getEmaFast().compareTo(indicators.getEmaSlow()) > 0
            && current.getClose().compareTo(vwap) >= 0
            && trigger.getHigh().compareTo(context.getMicroRangeHigh()) >= 0;
        if (buyArmed) {
            return new HybridProbeActivation(decisionIndex, decisionIndex + 1, context.getMicroRangeHigh(), "ARMED_PROBE_TRIGGERED_BUY");
        }
        // SELL mirrors BUY with strict EMA ordering, so the two sides can never arm together.
        // Equal EMAs arm neither.
        boolean sellArmed = context.getMicroRangeLow() != null
            && indicators.getEmaFast().compareTo(indicators.getEmaSlow()) < 0
            && current.getClose().compareTo(vwap) <= 0
            && trigger.getLow().compareTo(context.getMicroRangeLow()) <= 0;
        return sellArmed
            ? new HybridProbeActivation(decisionIndex, decisionIndex + 1, context.getMicroRangeLow(), "ARMED_PROBE_TRIGGERED_SELL")
            : null;
    }

    /**
     * Runs one promoted candidate through the live-style chain: selection, fee filter, risk,
     * sizing, order-plan check, protection, normalization and exit simulation. Each refusal
     * records its stage and reason and returns null. The scenario must be non-null because its
     * side filter and fee mode are read directly.
     */
    private SimulatedExit simulateTop1CandidateTrade(PaperTestScenario scenario, AgentConfig config, CandidateSelectionEngine candidateSelectionEngine, List<CandidateOutcomeDiagnostics> cycleCandidateOutcomes, MarketContext marketContext, List<MarketData> recentCandles, MarketData decisionCandle, List<MarketData> candles, int index, String traceId, PaperTestConfig paperConfig, InMemoryTradeHistoryStore tradeHistoryStore, DefaultRiskManager riskManager, DefaultPositionSizer positionSizer, DefaultExecutionNormalizer normalizer, ExchangeInstrumentRules rules, ExecutionPolicy policy, AdaptiveProtectionPolicy adaptiveProtectionPolicy, Map<ExitPolicyVariant, List<PaperTrade>> exitPolicyVariantTrades, EconomicRecoveryScaledEntrySimulator scaledEntrySimulator, List<EconomicRecoveryScaledTradeDiagnostic> scaledEntryDiagnostics, List<RejectionEvent> rejections) {
        // A null outcome list is treated as empty. Outcomes on the wrong side for the scenario,
        // and those StrategyCandidate cannot convert, are dropped before selection.
        List<StrategyCandidate> candidates = (cycleCandidateOutcomes == null ? List.<CandidateOutcomeDiagnostics>of() : cycleCandidateOutcomes).stream()
            .filter(outcome -> scenario.sideFilter() == null || outcome.side() == scenario.sideFilter())
            .map(StrategyCandidate::fromOutcome)
            .filter(candidate -> candidate != null)
            .toList();
        CandidateSelectionDecision decision = candidateSelectionEngine.select(candidates, config, true);
        // An absent decision, a non-promoted decision or a missing selected candidate are all
        // logged as one SIGNAL rejection.
        if (decision == null || !decision.promoted() || decision.selectedCandidate() == null) {
            rejections.add(new RejectionEvent(RejectionStage.SIGNAL, SignalType.NONE, SignalStrength.WEAK,
                "CANDIDATE_SELECTION_TOP1_REJECTED " + (decision == null ? "NO_DECISION" : decision.reason())));
            return null;
        }
        StrategyCandidate selected = decision.selectedCandidate();
        // The fee check runs only under ENFORCE and compares coverage against exactly 1.0.
        if (scenario.feeAwareFilterMode() == FeeAwareFilterMode.ENFORCE
            && value(selected.getCostCoverageRatio()).compareTo(BigDecimal.ONE) < 0) {
            // Low cost coverage is tolerated only for candidates eligible for economic recovery promotion.
            boolean recoveryPathActive = new EconomicRecoveryPromotionPolicy().isEligible(selected);
            if (!recoveryPathActive) {
                rejections.add(new RejectionEvent(RejectionStage.SIGNAL, selected.getSide(), SignalStrength.MEDIUM,
                    "CANDIDATE_SELECTION_TOP1_COST_FILTER costCoverage=" + selected.getCostCoverageRatio()));
                return null;
            }
        }
        // Confidence is score/100 clamped to 0.55..0.95. Score 72 gives 0.72, 40 gives 0.55 and 99
        // gives 0.95. The initial fraction is fixed at 0.30.
        Signal top1Signal = Signal.builder()
            .signalType(selected.getSide())
            .strength(signalStrengthFromScore(decision.selectedScore()))
            .confidence(BigDecimal.valueOf(Math.min(0.95, Math.max(0.55, decision.selectedScore().totalScore() / 100.0))))
            .recommendedInitialFraction(new BigDecimal("0.30"))
            .reason("CANDIDATE_SELECTION_TOP1_SIMULATED candidateId=" + selected.getCandidateId()
                + " score=" + decision.selectedScore().totalScore()
                + " source=" + selected.getSource())
            .timestamp(decisionCandle.getTimestamp())
            .build();
        // Account state, the AI decision and the risk context are all priced at the decision
        // candle's close.
        AccountSnapshot accountSnapshot = accountSnapshot(config, tradeHistoryStore, decisionCandle.getClose());
        AIDecision aiDecision = candidateSelectionAiDecision(traceId, top1Signal, marketContext, decisionCandle.getClose(), config);
        RiskDecision riskDecision = riskManager.assess(aiDecision, riskContext(config, accountSnapshot, decisionCandle.getClose()));
        if (!riskDecision.isApproved()) {
            rejections.add(new RejectionEvent(RejectionStage.RISK, selected.getSide(), top1Signal.getStrength(), riskDecision.getReason()));
            return null;
        }
        PositionSizingResult sizingResult = positionSizer.size(accountSnapshot, riskDecision, aiDecision, rules, policy);
        if (!sizingResult.isExecutable()) {
            rejections.add(new RejectionEvent(RejectionStage.SIZER, selected.getSide(), top1Signal.getStrength(), sizingResult.getRejectionReason()));
            return null;
        }
        // The plan comes from the unprotected risk decision. Protection is applied afterwards and
        // affects only the order request and the simulated exit.
        ExecutableOrderPlan plan = riskDecision.getExecutableOrderPlan();
        if (plan == null || !plan.isExecutable()) {
            rejections.add(new RejectionEvent(RejectionStage.EXECUTOR, selected.getSide(), top1Signal.getStrength(), plan == null ? "missing executable order plan" : plan.getRejectionReason()));
            return null;
        }
        RiskDecision protectedRiskDecision = applyAdaptiveProtection(config, adaptiveProtectionPolicy, top1Signal, marketContext, riskDecision, recentCandles, decisionCandle.getClose());
        OrderRequest orderRequest = orderRequest(config, protectedRiskDecision, plan);
        NormalizedExecutionRequest normalizedRequest = normalizer.normalize(orderRequest, rules, aiDecision.getEntryPrice(), policy);
        if (!normalizedRequest.isExecutable()) {
            rejections.add(new RejectionEvent(RejectionStage.EXECUTOR, selected.getSide(), top1Signal.getStrength(), normalizedRequest.getRejectionReason()));
            return null;
        }
        // Entry is simulated from the candle after the decision. The shadow variants reuse the
        // same protected decision, plan and entry index so their results stay comparable.
        SimulatedExit exit = simulateExit(1, traceId, top1Signal, marketContext, protectedRiskDecision, plan, candles, index + 1, paperConfig, scenario);
        addExitPolicyShadowTrades(exitPolicyVariantTrades, traceId, top1Signal, marketContext, protectedRiskDecision, plan, candles, index + 1, paperConfig, scenario, selected);
        return new SimulatedExit(exit.trade(), exit.exitIndex(), protectedRiskDecision);
    }

    /**
     * 80 or more is STRONG, 45 to 79 is MEDIUM and anything lower is WEAK. A null score counts as
     * 0, which is WEAK.
     */
    private SignalStrength signalStrengthFromScore(CandidateQualityScore score) {
        int total = score == null ? 0 : score.totalScore();
        if (total >= 80) {
            return SignalStrength.STRONG;
        }
        if (total >= 45) {
            return SignalStrength.MEDIUM;
        }
        return SignalStrength.WEAK;
    }

    /**
     * Passing a null or empty map turns shadow simulation off. Otherwise each non-baseline variant
     * is simulated once, with a sequence number one past that variant's current trade count.
     */
    private void addExitPolicyShadowTrades(Map<ExitPolicyVariant, List<PaperTrade>> exitPolicyVariantTrades, String traceId, Signal signal, MarketContext marketContext, RiskDecision riskDecision, ExecutableOrderPlan plan, List<MarketData> candles, int entryIndex, PaperTestConfig paperConfig, PaperTestScenario scenario, StrategyCandidate selected) {
        if (exitPolicyVariantTrades == null || exitPolicyVariantTrades.isEmpty()) {
            return;
        }
        for (ExitPolicyVariant variant : ExitPolicyVariant.values()) {
            if (variant == ExitPolicyVariant.EXIT_BASELINE_CURRENT) {
                continue;
            }
            // The stricter-coverage variant is only simulated for candidates whose coverage
            // reaches ONE_MINUTE_MIN_COST_COVERAGE.
            if (variant == ExitPolicyVariant.EXIT_STRICTER_COST_COVERAGE_5M
                && value(selected.getCostCoverageRatio()).compareTo(ONE_MINUTE_MIN_COST_COVERAGE) < 0) {
                continue;
            }
            SimulatedExit shadow = simulateExit(exitPolicyVariantTrades.getOrDefault(variant, List.of()).size() + 1, traceId + "-" + variant.name(), signal, marketContext, riskDecision, plan, candles, entryIndex, paperConfig, scenario, null, variant);
            addExitPolicyVariantTrade(exitPolicyVariantTrades, variant, shadow.trade());
        }
    }

    /**
     * Every variant starts with its own mutable list. This lets getOrDefault sizes and later
     * appends work, and EnumMap iteration follows the enum declaration order.
     */
    private Map<ExitPolicyVariant, List<PaperTrade>> initializedExitPolicyVariantTrades() {
        Map<ExitPolicyVariant, List<PaperTrade>> result = new EnumMap<>(ExitPolicyVariant.class);
        for (ExitPolicyVariant variant : ExitPolicyVariant.values()) {
            result.put(variant, new ArrayList<>());
        }
        return result;
    }

    /**
     * Null trades and variants with no list in the map are ignored silently.
     */
    private void addExitPolicyVariantTrade(Map<ExitPolicyVariant, List<PaperTrade>> exitPolicyVariantTrades, ExitPolicyVariant variant, PaperTrade trade) {
        if (exitPolicyVariantTrades == null || exitPolicyVariantTrades.isEmpty() || trade == null) {
            return;
        }
        List<PaperTrade> trades = exitPolicyVariantTrades.get(variant);
        if (trades != null) {
            trades.add(trade);
        }
    }

    /*
     * Replays historical candles through the same risk, sizing and order-normalization components used
     * for trading, but only as a simulation. A shadow trade works like this: the observer's opinion
     * becomes a synthetic signal and an approving AIDecision. It then passes, in order, the fee
     * filter, `DefaultRiskManager`, `DefaultPositionSizer`, the risk decision's executable plan,
     * adaptive protection and `DefaultExecutionNormalizer`, and then its exit is simulated on later
     * candles. Any failed stage records a `RejectionEvent` and stops the trade. The account, borrowing
     * status and instrument rules come from the trade history store and the paper-test config, and no
     * exchange is contacted.
     */

    /**
     * Builds an approving decision for a top-ranked candidate signal so the replay can still force
     * it through RiskManager. Stop and target come from ATR or a minimum percentage distance, not
     * from an AI model.
     */
    private AIDecision candidateSelectionAiDecision(String traceId,
                                                    Signal signal,
                                                    MarketContext marketContext,
                                                    BigDecimal currentPrice,
                                                    AgentConfig config) {
        // Entry is the current price rounded to 4 decimals, and stop and target are offset from
        // this rounded value.
        BigDecimal entry = currentPrice.setScale(4, RoundingMode.HALF_UP);
        // With no market context, ATR counts as zero, so the percentage floor alone sets the risk
        // distance.
        BigDecimal atr = marketContext == null ? BigDecimal.ZERO : value(marketContext.getAtrPoints());
        // Example: price 50000 with minStopDistancePct 0.002 gives a minDistance of 100.0000.
        BigDecimal minDistance = currentPrice.multiply(BigDecimal.valueOf(config.getMinStopDistancePct()))
                .setScale(4, RoundingMode.HALF_UP);
        // ATR wins only when it exceeds the floor (ATR 150 gives 150). With no ATR, the distance
        // is at least 1.0000, so a price of 200 at 0.002 (0.4) still uses 1.0000.
        BigDecimal riskDistance = atr.compareTo(BigDecimal.ZERO) > 0
                ? atr.max(minDistance)
                : minDistance.max(new BigDecimal("1.0000"));
        // Any side other than BUY is treated as a sell, with the stop placed above entry.
        BigDecimal stop = signal.getSignalType() == SignalType.BUY
                ? entry.subtract(riskDistance)
                : entry.add(riskDistance);
        // The target sits exactly at the configured minimum reward-to-risk: entry 50000, distance
        // 150 and ratio 2 give 50300 for a BUY and 49700 for a SELL.
        BigDecimal take = signal.getSignalType() == SignalType.BUY
                ? entry.add(riskDistance.multiply(BigDecimal.valueOf(config.getAiMinRiskReward())))
                : entry.subtract(riskDistance.multiply(BigDecimal.valueOf(config.getAiMinRiskReward())));
        // Borrowing is flagged available only in SPOT_MARGIN mode, and the position fraction is
        // fixed at 0.30 whatever the signal recommends.
        return AIDecision.builder()
                .traceId(traceId)
                .decision(AIDecisionStatus.APPROVE)
                .aiAction("APPROVE")
                .signalType(signal.getSignalType())
                .side(signal.getSignalType())
                .technicalDecision("CANDIDATE_SELECTION_TOP1")
                .technicalConfidence(signal.getConfidence())
                .technicalReason(signal.getReason())
                .riskReason("Candidate selection replay must pass RiskManager")
                .operationalDecision("SIMULATED_ONLY")
                .executionAllowed(true)
                .borrowingAvailable(config.getTradingMode() == TradingMode.SPOT_MARGIN)
                .operationalReason("Replay simulation only; no live execution authority")
                .executionReason("Replay simulation only")
                .entryPrice(entry)
                .stopLoss(stop.setScale(4, RoundingMode.HALF_UP))
                .takeProfit(take.setScale(4, RoundingMode.HALF_UP))
                .riskReward(BigDecimal.valueOf(config.getAiMinRiskReward()).setScale(2, RoundingMode.HALF_UP))
                .confidence(signal.getConfidence())
                .positionFraction(new BigDecimal("0.30"))
                .positionFractionSource("CANDIDATE_SELECTION_TOP1")
                .reason(signal.getReason())
                .build();
    }

    /**
     * Returns null whenever any stage rejects, after appending the reason to `rejections`.
     * Otherwise it returns the exit from the candles after `index`, together with the protected
     * risk decision.
     */
    private SimulatedExit simulateShadowObserverTrade(PaperTestScenario scenario,
                                                      AgentConfig config,
                                                      AIMarketDossierDecision observerDecision,
                                                      MarketContext marketContext,
                                                      List<MarketData> recentCandles,
                                                      MarketData decisionCandle,
                                                      List<MarketData> candles,
                                                      int index,
                                                      String traceId,
                                                      PaperTestConfig paperConfig,
                                                      InMemoryTradeHistoryStore tradeHistoryStore,
                                                      DefaultRiskManager riskManager,
                                                      DefaultPositionSizer positionSizer,
                                                      DefaultExecutionNormalizer normalizer,
                                                      ExchangeInstrumentRules rules,
                                                      ExecutionPolicy policy,
                                                      AdaptiveProtectionPolicy adaptiveProtectionPolicy,
                                                      List<RejectionEvent> rejections) {
        // Only OPEN_BUY becomes a BUY; every other observer opinion is simulated as a SELL.
        SignalType side = observerDecision.getMarketOpinion() == AIMarketOpinion.OPEN_BUY
                ? SignalType.BUY
                : SignalType.SELL;
        Signal shadowSignal = Signal.builder()
                .signalType(side)
                .strength(SignalStrength.MEDIUM)
                .confidence(observerDecision.getConfidence())
                .recommendedInitialFraction(new BigDecimal("0.30"))
                .reason("AI_OBSERVER_SHADOW_TO_SIMULATED_TRADES")
                .timestamp(decisionCandle.getTimestamp())
                .build();
        // The fee-aware filter blocks the trade only in ENFORCE mode and only when a context
        // exists; a null context skips the check.
        if (scenario.feeAwareFilterMode() == FeeAwareFilterMode.ENFORCE
                && marketContext != null
                && !marketContext.isFeeAwareApproved()) {
            rejections.add(new RejectionEvent(RejectionStage.SIGNAL, side, SignalStrength.MEDIUM,
                    "COST_FILTER_REJECT_AI_SHADOW " + marketContext.getFeeAwareRejectionReason()));
            return null;
        }

        // The account is rebuilt from the trade history store on each call, so earlier simulated
        // trades change the equity available for this one.
        AccountSnapshot accountSnapshot = accountSnapshot(config, tradeHistoryStore, decisionCandle.getClose());
        AIDecision aiDecision = shadowAiDecision(traceId, side, observerDecision, marketContext, decisionCandle.getClose(), config);
        // The decision price doubles as the mark price, so risk is assessed at the decision
        // candle's close.
        RiskDecision riskDecision = riskManager.assess(aiDecision, riskContext(config, accountSnapshot, decisionCandle.getClose()));
        if (!riskDecision.isApproved()) {
            rejections.add(new RejectionEvent(RejectionStage.RISK, side, SignalStrength.MEDIUM,
                    riskDecision.getReason()));
            return null;
        }

        // Sizing is checked only for executability here; the order quantity itself comes from the
        // plan attached to the risk decision.
        PositionSizingResult sizingResult =
                positionSizer.size(accountSnapshot, riskDecision, aiDecision, rules, policy);
        if (!sizingResult.isExecutable()) {
            rejections.add(new RejectionEvent(RejectionStage.SIZER, side, SignalStrength.MEDIUM,
                    sizingResult.getRejectionReason()));
            return null;
        }

        // A missing plan and a non-executable plan are both reported at the EXECUTOR stage.
        ExecutableOrderPlan plan = riskDecision.getExecutableOrderPlan();
        if (plan == null || !plan.isExecutable()) {
            rejections.add(new RejectionEvent(RejectionStage.EXECUTOR, side, SignalStrength.MEDIUM,
                    plan == null ? "missing executable order plan" : plan.getRejectionReason()));
            return null;
        }
        // Protection runs after the plan is validated. It replaces the risk decision, whose
        // adjusted stop and target then go into the order request, while the earlier plan is kept.
        riskDecision = applyAdaptiveProtection(config, adaptiveProtectionPolicy, shadowSignal,
                marketContext, riskDecision, recentCandles, decisionCandle.getClose());
        OrderRequest orderRequest = orderRequest(config, riskDecision, plan);
        // Normalization uses the AI entry price as its reference, because the market order below
        // carries no price of its own.
        NormalizedExecutionRequest normalizedRequest = normalizer.normalize(orderRequest, rules, aiDecision.getEntryPrice(), policy);
        if (!normalizedRequest.isExecutable()) {
            rejections.add(new RejectionEvent(RejectionStage.EXECUTOR, side, SignalStrength.MEDIUM,
                    normalizedRequest.getRejectionReason()));
            return null;
        }
        // Exit simulation starts at the next candle, so the decision candle itself can never close
        // the trade.
        SimulatedExit exit = simulateExit(1, traceId, shadowSignal, marketContext, riskDecision, plan, candles, index + 1,
                paperConfig, scenario);
        // Rewraps the exit to attach the protected risk decision, which `simulateExit` does not
        // return.
        return new SimulatedExit(exit.trade(), exit.exitIndex(), riskDecision);
    }

    /**
     * Mirrors the candidate-selection decision, with the same ATR or percentage-floor stop and
     * target. Confidence and reason come from the observer, and the side is passed in rather than
     * read from a signal.
     */
    private AIDecision shadowAiDecision(String traceId,
                                        SignalType side,
                                        AIMarketDossierDecision observerDecision,
                                        MarketContext marketContext,
                                        BigDecimal currentPrice,
                                        AgentConfig config) {
        BigDecimal entry = currentPrice.setScale(4, RoundingMode.HALF_UP);
        BigDecimal atr = marketContext == null ? BigDecimal.ZERO : value(marketContext.getAtrPoints());
        BigDecimal minDistance = currentPrice.multiply(BigDecimal.valueOf(config.getMinStopDistancePct()))
                .setScale(4, RoundingMode.HALF_UP);
        BigDecimal riskDistance = atr.compareTo(BigDecimal.ZERO) > 0
                ? atr.max(minDistance)
                : minDistance.max(new BigDecimal("1.0000"));
        // Example: entry 30000.0000 with risk distance 90 puts the stop at 29910 for a BUY and at
        // 30090 for a SELL.
        BigDecimal stop = side == SignalType.BUY ? entry.subtract(riskDistance) : entry.add(riskDistance);
        BigDecimal take = side == SignalType.BUY
                ? entry.add(riskDistance.multiply(BigDecimal.valueOf(config.getAiMinRiskReward())))
                : entry.subtract(riskDistance.multiply(BigDecimal.valueOf(config.getAiMinRiskReward())));
        return AIDecision.builder()
                .traceId(traceId)
                .decision(AIDecisionStatus.APPROVE)
                .aiAction("APPROVE")
                .signalType(side)
                .side(side)
                .technicalDecision("AI_OBSERVER_SHADOW")
                .technicalConfidence(observerDecision.getConfidence())
                .technicalReason(observerDecision.getReason())
                .riskReason("Shadow trade must pass RiskManager")
                .operationalDecision("SIMULATED_ONLY")
                .executionAllowed(true)
                .borrowingAvailable(config.getTradingMode() == TradingMode.SPOT_MARGIN)
                .operationalReason("Replay simulation only; no live execution authority")
                .executionReason("Replay simulation only")
                .entryPrice(entry)
                .stopLoss(stop.setScale(4, RoundingMode.HALF_UP))
                .takeProfit(take.setScale(4, RoundingMode.HALF_UP))
                .riskReward(BigDecimal.valueOf(config.getAiMinRiskReward()).setScale(2, RoundingMode.HALF_UP))
                .confidence(observerDecision.getConfidence())
                .positionFraction(new BigDecimal("0.30"))
                .positionFractionSource("AI_OBSERVER_SHADOW")
                .reason("AI_OBSERVER_SHADOW_TO_SIMULATED_TRADES " + observerDecision.getReason())
                .build();
    }

    /**
     * Measures what a candidate would have done if entered at the next candle's open and held for
     * at most `maxHoldCandles`, alongside the context's regime, trend, entry window and edge
     * ratios.
     */
    private ExpansionCandidateSample expansionCandidateSample(String scenario,
                                                              SignalType side,
                                                              MarketContext context,
                                                              List<MarketData> candles,
                                                              int decisionIndex,
                                                              PaperTestConfig paperConfig) {
        // When the decision is on the last candle, the entry index is clamped to that same candle
        // rather than running past the list.
        int entryIndex = Math.min(candles.size() - 1, decisionIndex + 1);
        // Example: with 100 candles, entry 95 and a hold of 10, the window ends at index 99, not
        // 105.
        int lastIndex = Math.min(candles.size() - 1, entryIndex + paperConfig.maxHoldCandles());
        // Excursions are measured from the entry candle's open, not from the decision candle's
        // close.
        BigDecimal entryPrice = candles.get(entryIndex).getOpen();
        return new ExpansionCandidateSample(
                scenario,
                side,
                context.getMarketRegime(),
                context.getTrendClassification(),
                context.getEntryWindowState(),
                value(context.getCostCoverageRatio()),
                value(context.getExpansionEdgeRewardRisk()),
                favorableExcursion(side, entryPrice, candles, entryIndex, lastIndex),
                adverseExcursion(side, entryPrice, candles, entryIndex, lastIndex)
        );
    }

    /**
     * Returns a window of the candles ending at the current index, long enough for the largest
     * indicator period or the kline limit.
     */
    private List<MarketData> recentCandles(List<MarketData> candles, int currentIndex, AgentConfig config) {
        // Example: klineLimit 200, EMA slow 50, RSI 14 (needing 15) and average volume 20 give a
        // lookback of 200.
        int lookback = Math.max(
                config.getBybitKlineLimit(),
                Math.max(
                        config.getEmaSlowPeriod(),
                        Math.max(config.getRsiPeriod() + 1, config.getAvgVolumePeriod())
                )
        );
        // Near the start of the data the window is clamped at index 0: currentIndex 50 with
        // lookback 200 gives the candles 0 through 50.
        int from = Math.max(0, currentIndex - lookback + 1);
        // `subList` returns a view backed by `candles`, not a copy, and the upper bound is
        // exclusive, so the current candle is included.
        return candles.subList(from, currentIndex + 1);
    }

    /**
     * Assembles the full request for an AI decision from config limits, the simulated account and
     * a performance snapshot taken at the decision candle's time.
     */
    private AIDecisionRequest aiRequest(String traceId,
                                        AgentConfig config,
                                        Signal signal,
                                        MarketContext marketContext,
                                        IndicatorResult indicators,
                                        List<MarketData> recentCandles,
                                        MarketData decisionCandle,
                                        AccountSnapshot accountSnapshot,
                                        InMemoryTradeHistoryStore tradeHistoryStore) {
        // In SPOT_MARGIN mode, a fixed borrow capacity of 100 base and 1,000,000 quote is added to
        // the free balances. Quote free 10000 thus gives a quote buying power of 1,010,000; in
        // other modes buying power equals the free balances.
        return AIDecisionRequest.builder()
                .traceId(traceId)
                .signal(signal)
                .indicatorResult(indicators)
                .marketContext(marketContext)
                .recentCandles(recentCandles)
                .currentPrice(decisionCandle.getClose())
                .tradingMode(config.getTradingMode())
                .executionMode(config.getExecutionMode())
                .marginEnabled(config.isMarginEnabled())
                .marginLevel(BigDecimal.valueOf(config.getMarginLevel()))
                .accountSnapshot(accountSnapshot)
                .performanceSnapshot(tradeHistoryStore.snapshot(decisionCandle.getTimestamp()))
                .baseRiskPerTrade(config.getBaseRiskPerTrade())
                .maxRiskPerTrade(config.getMaxRiskPerTrade())
                .minStopDistancePct(config.getMinStopDistancePct())
                .maxStopDistancePct(config.getMaxStopDistancePct())
                .minRiskReward(config.getAiMinRiskReward())
                .minApprovalConfidence(config.getAiMinConfidence())
                .maxPositionSize(config.getMaxPositionSize())
                .allowStackingEntries(config.isAllowStackingEntries())
                .executionAllowed(true)
                .borrowingAvailable(config.getTradingMode() == TradingMode.SPOT_MARGIN)
                .borrowingStatus(config.getTradingMode() == TradingMode.SPOT_MARGIN ? "SIMULATED_READY" : "DISABLED")
                .maxBorrowableBase(config.getTradingMode() == TradingMode.SPOT_MARGIN
                        ? new BigDecimal("100")
                        : BigDecimal.ZERO)
                .maxBorrowableQuote(config.getTradingMode() == TradingMode.SPOT_MARGIN
                        ? new BigDecimal("1000000")
                        : BigDecimal.ZERO)
                .effectiveBaseBuyingPower(accountSnapshot.getBaseFree().add(config.getTradingMode() == TradingMode.SPOT_MARGIN
                        ? new BigDecimal("100")
                        : BigDecimal.ZERO))
                .effectiveQuoteBuyingPower(accountSnapshot.getQuoteFree().add(config.getTradingMode() == TradingMode.SPOT_MARGIN
                        ? new BigDecimal("1000000")
                        : BigDecimal.ZERO))
                .build();
    }

    /**
     * Risk sees the same simulated borrowing as the AI request. The borrow details are present
     * only in SPOT_MARGIN mode and are null otherwise.
     */
    private RiskContext riskContext(AgentConfig config, AccountSnapshot accountSnapshot, BigDecimal markPrice) {
        return RiskContext.builder()
                .tradingMode(config.getTradingMode())
                .executionMode(config.getExecutionMode())
                .accountSnapshot(accountSnapshot)
                .markPrice(markPrice)
                .marginEnabled(config.isMarginEnabled())
                .marginLevel(BigDecimal.valueOf(config.getMarginLevel()))
                .executionAllowed(true)
                .borrowingAvailable(config.getTradingMode() == TradingMode.SPOT_MARGIN)
                .borrowingStatus(config.getTradingMode() == TradingMode.SPOT_MARGIN ? "SIMULATED_READY" : "DISABLED")
                .borrowingDetails(config.getTradingMode() == TradingMode.SPOT_MARGIN ? simulatedBorrowingStatus() : null)
                .build();
    }

    /**
     * Equity is the store's current balance, clamped at zero so a losing replay never reports a
     * negative balance.
     */
    private AccountSnapshot accountSnapshot(AgentConfig config, InMemoryTradeHistoryStore tradeHistoryStore, BigDecimal price) {
        // The snapshot is taken at wall-clock time rather than at the candle's timestamp.
        BigDecimal equity = tradeHistoryStore.snapshot(Instant.now()).getCurrentBalance().max(BigDecimal.ZERO);
        BigDecimal baseFree = config.getTradingMode() == TradingMode.SPOT_MARGIN
                ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP)
                : BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        // All equity is free quote currency, and nothing is locked, borrowed or open, so each
        // simulated entry starts flat.
        return AccountSnapshot.builder()
                .totalBalance(equity)
                .availableBalance(equity)
                .usedMargin(BigDecimal.ZERO)
                .unrealizedPnl(BigDecimal.ZERO)
                .baseAsset("BTC")
                .quoteAsset("USDT")
                .baseFree(baseFree)
                .baseLocked(BigDecimal.ZERO)
                .baseBorrowed(BigDecimal.ZERO)
                .baseInterest(BigDecimal.ZERO)
                .quoteFree(equity)
                .quoteLocked(BigDecimal.ZERO)
                .quoteBorrowed(BigDecimal.ZERO)
                .quoteInterest(BigDecimal.ZERO)
                .openOrdersCount(0)
                .source("SIMULATED_REPLAY")
                .build();
    }

    /**
     * Claims confirmed, enabled borrowing with the same 100 base and 1,000,000 quote limits that
     * `aiRequest` adds to buying power, so both stay consistent.
     */
    private BorrowingStatus simulatedBorrowingStatus() {
        return BorrowingStatus.builder()
                .supported(true)
                .available(true)
                .confirmed(true)
                .classification(BorrowingStatusClassification.CONFIRMED_ENABLED)
                .status("READY")
                .source("PAPER_TEST")
                .reason("simulated borrow capacity")
                .maxBorrowableBase(new BigDecimal("100"))
                .maxBorrowableQuote(new BigDecimal("1000000"))
                .truthLevel(TruthLevel.EXCHANGE_CONFIRMED)
                .rawSourceVersion("PAPER_TEST")
                .build();
    }

    /**
     * Converts the config's reserve percentages and adjustment switches into the execution policy
     * the sizer and normalizer read.
     */
    private ExecutionPolicy executionPolicy(AgentConfig config) {
        return ExecutionPolicy.fromMode(
                config.getExecutionMode(),
                BigDecimal.valueOf(config.getMinBalanceReservePct()),
                BigDecimal.valueOf(config.getAggressiveMinBalanceReservePct()),
                config.isLeverageEnabled(),
                config.isAutoAdjustQuantity(),
                config.isAutoAdjustPrice(),
                config.isAllowMinQtyBumpInAggressiveMode()
        );
    }

    /**
     * Picks the profile for the configured interval, falling back to the one-minute default
     * whenever no profiles are configured.
     */
    private TimeframeProfile timeframeProfile(AgentConfig config) {
        if (config == null
                || config.getTimeframeProfiles() == null
                || config.getTimeframeProfiles().isEmpty()) {
            return TimeframeProfile.oneMinuteDefault();
        }
        String interval = config.getBybitInterval();
        // A blank interval or the bare value "1" maps to "1m"; other values are trimmed and
        // lower-cased, so " 5M" looks up "5m".
        String normalized = interval == null || interval.isBlank() || "1".equals(interval.trim())
                ? "1m"
                : interval.trim().toLowerCase();
        TimeframeProfile exact = config.getTimeframeProfiles().get(normalized);
        if (exact != null) {
            return exact;
        }
        // A second lookup with the untrimmed original catches keys stored with their own case or
        // spacing.
        TimeframeProfile raw = config.getTimeframeProfiles().get(interval);
        if (raw != null) {
            return raw;
        }
        // Otherwise the "1m" entry is used when present, and the built-in one-minute default when
        // it is not.
        return config.getTimeframeProfiles().getOrDefault("1m", TimeframeProfile.oneMinuteDefault());
    }

    /**
     * Instrument precision and minimums come from the paper-test config rather than from the
     * exchange.
     */
    private ExchangeInstrumentRules exchangeRules(AgentConfig config, PaperTestConfig paperConfig) {
        return ExchangeInstrumentRules.builder()
                .symbol(config.getSymbol())
                .category(config.getBybitCategory())
                .minOrderQty(paperConfig.minOrderQty())
                .qtyStep(paperConfig.qtyStep())
                .tickSize(paperConfig.tickSize())
                .minNotionalValue(paperConfig.minNotional())
                .build();
    }

    /**
     * Returns a copy with both the sizing plan and the executable plan cleared, keeping every
     * other field of the decision.
     */
    private RiskDecision withoutSizingPlan(RiskDecision riskDecision) {
        return riskDecision.toBuilder()
                .executionSizingPlan(null)
                .executableOrderPlan(null)
                .build();
    }

    /**
     * Builds a plan from a sizing result without a borrow leg. It classifies the quantity as
     * executable or as one of three dust cases.
     */
    private ExecutableOrderPlan legacyPlan(AgentConfig config,
                                           ExchangeInstrumentRules rules,
                                           PositionSizingResult sizingResult,
                                           BigDecimal price) {
        BigDecimal rawQty = nonNegative(sizingResult.getRawQuantity());
        // The normalized quantity is rounded again to the instrument's qty step before it is
        // checked.
        BigDecimal normalizedQty = ExchangePrecisionPolicy.roundOrderQty(sizingResult.getNormalizedQuantity(), rules);
        // Example: quantity 0.0005 at price 50000 gives an expected notional of 25.00000000.
        BigDecimal expectedNotional = normalizedQty.multiply(nonNegative(price)).setScale(8, RoundingMode.HALF_UP);
        DustClassification classification = DustClassification.EXECUTABLE;
        DustAction action = DustAction.EXECUTE;
        String rejectionReason = null;
        // The checks run in order and the first failure wins: a zero quantity first, then below
        // minQty, then below minNotional.
        if (normalizedQty.compareTo(BigDecimal.ZERO) <= 0) {
            classification = DustClassification.ZERO_AFTER_QTY_STEP;
            action = DustAction.REJECT;
            rejectionReason = "legacy sizing produced zero quantity after qtyStep";
        } else if (rules.getMinOrderQty() != null && normalizedQty.compareTo(rules.getMinOrderQty()) < 0) {
            classification = DustClassification.TECHNICAL_DUST_BELOW_MIN_QTY;
            action = DustAction.REJECT;
            rejectionReason = "legacy sizing quantity below configured minQty";
        } else if (rules.getMinNotionalValue() != null && expectedNotional.compareTo(rules.getMinNotionalValue()) < 0) {
            classification = DustClassification.TECHNICAL_DUST_BELOW_MIN_NOTIONAL;
            action = DustAction.REJECT;
            rejectionReason = "legacy sizing notional below configured minNotional";
        }
        // The borrow amount is always zero, so an order built from this plan never enables margin
        // borrowing.
        return ExecutableOrderPlan.builder()
                .rawQty(rawQty)
                .normalizedQty(normalizedQty)
                .effectiveMinQty(rules.getMinOrderQty())
                .effectiveMinNotional(rules.getMinNotionalValue())
                .expectedNotional(expectedNotional)
                .qtyStep(rules.getQtyStep())
                .priceStep(rules.getTickSize())
                .marketUnit("baseCoin")
                .borrowAmount(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .dustClassification(classification)
                .dustAction(action)
                .rejectionReason(rejectionReason)
                .build();
    }

    /**
     * Builds an immediate-or-cancel market order with a null price. The quantity comes from the
     * plan, while stop and target come from the protected risk decision.
     */
    private OrderRequest orderRequest(AgentConfig config, RiskDecision riskDecision, ExecutableOrderPlan plan) {
        // Borrowing is requested only in SPOT_MARGIN mode with a positive plan borrow amount.
        // Because of short-circuit evaluation, the borrow amount is read only in that mode, and a
        // null amount there would throw.
        return OrderRequest.builder()
                .marketUnit(plan.getMarketUnit())
                .traceId(riskDecision.getTraceId())
                .symbol(config.getSymbol())
                .side(riskDecision.getSignalType())
                .quantity(plan.getNormalizedQty())
                .price(null)
                .stopLoss(riskDecision.getAdjustedStopLoss())
                .takeProfit(riskDecision.getAdjustedTakeProfit())
                .orderType("Market")
                .timeInForce("IOC")
                .marginBorrowEnabled(config.getTradingMode() == TradingMode.SPOT_MARGIN
                        && plan.getBorrowAmount().compareTo(BigDecimal.ZERO) > 0)
                .executableOrderPlan(plan)
                .build();
    }

    /*
     * Replays one paper trade over historical candles. From a chosen entry candle it moves a stop
     * through breakeven, ATR trailing and cost-based protection steps, takes partial exits, and ends
     * at the first stop, target, timeout, giveback or hold-limit exit. Slippage and fee helpers turn
     * raw prices into fills and costs, and the excursion helpers measure the best and worst moves over
     * the held candles. The result becomes a PaperTrade paired with its exit index, which can then be
     * mapped to a TradeRecord whose outcome follows the sign of net PnL. Prices are rounded to 4
     * decimal places and PnL and fees to 8.
     */

    /**
     * Runs the full simulation with no preselected candidate and the baseline exit policy, so only
     * the scenario's own partial, breakeven and trailing rules apply unless the scenario is a
     * top-1 candidate-selection run.
     */
    private SimulatedExit simulateExit(
            int tradeId,
            String traceId,
            Signal signal,
            MarketContext context,
            RiskDecision riskDecision,
            ExecutableOrderPlan plan,
            List<MarketData> candles,
            int entryIndex,
            PaperTestConfig config,
            PaperTestScenario scenario
    ) {
        return simulateExit(tradeId, traceId, signal, context, riskDecision, plan, candles, entryIndex, config, scenario, null,
                ExitPolicyVariant.EXIT_BASELINE_CURRENT);
    }

    /**
     * Same as the full simulation but pins the exit policy to the baseline; a non-null candidate
     * switches executable cost to the candidate's cost percentage.
     */
    private SimulatedExit simulateExit(
            int tradeId,
            String traceId,
            Signal signal,
            MarketContext context,
            RiskDecision riskDecision,
            ExecutableOrderPlan plan,
            List<MarketData> candles,
            int entryIndex,
            PaperTestConfig config,
            PaperTestScenario scenario,
            ExecutableCandidatePlan preselectedCandidate
    ) {
        return simulateExit(tradeId, traceId, signal, context, riskDecision, plan, candles, entryIndex, config, scenario, preselectedCandidate,
                ExitPolicyVariant.EXIT_BASELINE_CURRENT);
    }

    /*
     * Walks the candles from the entry until a stop, target, protection or timeout exit fires,
     * applying partial exits along the way, and builds the resulting paper trade.
     */
    private SimulatedExit simulateExit(
            int tradeId,
            String traceId,
            Signal signal,
            MarketContext context,
            RiskDecision riskDecision,
            ExecutableOrderPlan plan,
            List<MarketData> candles,
            int entryIndex,
            PaperTestConfig config,
            PaperTestScenario scenario,
            ExecutableCandidatePlan preselectedCandidate,
            ExitPolicyVariant exitPolicyVariant
    ) {
        // Entry fills at the entry candle's open, slipped against the trader, and every later
        // distance is measured from that slipped price.
        MarketData entryCandle = candles.get(entryIndex);
        BigDecimal quantity = plan.getNormalizedQty();
        BigDecimal entryPrice = slippedEntry(entryCandle.getOpen(), signal.getSignalType(), config.slippageRate());
        BigDecimal stopLoss = riskDecision.getAdjustedStopLoss();
        BigDecimal takeProfit = riskDecision.getAdjustedTakeProfit();
        // The hold window is clamped to the last candle. With 100 candles, entry 95 and a hold of
        // 10, it ends at index 99. If nothing fires, the trade closes at that candle's close as
        // MAX_HOLD.
        int lastExitIndex = Math.min(candles.size() - 1, entryIndex + config.maxHoldCandles());
        int exitIndex = lastExitIndex;
        BigDecimal rawExitPrice = candles.get(lastExitIndex).getClose();
        String exitReason = "MAX_HOLD";
        BigDecimal effectiveStop = stopLoss;
        BigDecimal remainingQuantity = quantity;
        // These accumulators collect PnL, fees and fill value across all partial fills plus the
        // final fill, so the totals cover the full quantity.
        BigDecimal realizedGrossPnl = BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        BigDecimal realizedFees = BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        BigDecimal weightedExitValue = BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        boolean partialTaken = false;
        boolean breakevenArmed = false;
        String protectedExitReason = null;
        // The 0.0001 floor keeps the RR partial trigger positive even when the stop equals the
        // entry.
        BigDecimal riskDistance = entryPrice.subtract(stopLoss).abs().max(new BigDecimal("0.0001"));
        // Round-trip fee expressed in price points. Entry 100 with fee rate 0.001 gives 0.2.
        BigDecimal costPoints = entryPrice.multiply(config.feeRate()).multiply(new BigDecimal("2"))
                .setScale(8, RoundingMode.HALF_UP);
        // With a candidate, cost is the candidate's total cost percentage times entry, so 100 at
        // 0.003 gives 0.3. Without one it falls back to the fee-only cost.
        BigDecimal executableCostPoints = preselectedCandidate == null
                ? costPoints
                : entryPrice.multiply(preselectedCandidate.getTotalEstimatedCostPct()).setScale(8, RoundingMode.HALF_UP);
        boolean executableScalpProtection = preselectedCandidate != null
                && isScalpExecutableExpansionScenario(scenario);
        ExitPolicyVariant exitVariant = exitPolicyVariant == null ? ExitPolicyVariant.EXIT_BASELINE_CURRENT : exitPolicyVariant;
        boolean noPartial = exitVariant == ExitPolicyVariant.EXIT_NO_PARTIAL
                || exitVariant == ExitPolicyVariant.EXIT_GIVEBACK_ONLY;
        boolean givebackOnly = exitVariant == ExitPolicyVariant.EXIT_GIVEBACK_ONLY;
        boolean delayedProfitLock = exitVariant == ExitPolicyVariant.EXIT_DELAYED_PROFIT_LOCK;
        int timeoutCandles = exitVariant == ExitPolicyVariant.EXIT_LONGER_TIMEOUT_5M ? 6 : PROBE_TIMEOUT_CANDLES;
        // Economic protection, partials, probe timeout and giveback run only in candidate-backed
        // scalp scenarios or top-1 selection scenarios.
        boolean economicExitProtection = executableScalpProtection
                || isCandidateSelectionTop1Simulated(scenario);
        // Entry 100 with cost 0.2 gives a net-breakeven trigger of 0.35 and a minimum-profit
        // trigger of 0.5.
        BigDecimal netBreakevenTrigger = executableCostPoints.add(entryPrice.multiply(new BigDecimal("0.0015")));
        BigDecimal minimumProfitTrigger = executableCostPoints.add(entryPrice.multiply(new BigDecimal("0.0030")));
        ProfitLockAfterCost profitLockAfterCost = new ProfitLockAfterCost();
        BigDecimal atrPoints = context == null ? BigDecimal.ZERO : value(context.getAtrPoints());
        BigDecimal maxFavorableMove = BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        boolean economicPartialTaken = false;
        // The loop starts on the entry candle itself. Each candle applies the partial, breakeven
        // and trailing steps before the stop and target checks, so a stop moved here can hit on
        // the same candle. The protection steps run after those checks and only act from the next
        // candle on.
        for (int i = entryIndex; i <= lastExitIndex; i++) {
            MarketData candle = candles.get(i);
            // The favourable move uses the high for BUY and the low for SELL. It can be negative,
            // but maxFavorableMove never drops below zero.
            BigDecimal favorableMove = signal.getSignalType() == SignalType.BUY
                    ? candle.getHigh().subtract(entryPrice)
                    : entryPrice.subtract(candle.getLow());
            maxFavorableMove = maxFavorableMove.max(favorableMove.max(BigDecimal.ZERO));
            // The RR partial happens once: half the remaining quantity fills at the exact RR
            // price, not at a candle price. Entry 100, stop 98 and RR 1.5 give a raw partial exit
            // at 103.
            if (!noPartial && !partialTaken
                    && scenario != null
                    && scenario.partialTakeProfitRr() != null
                    && favorableMove.compareTo(riskDistance.multiply(scenario.partialTakeProfitRr())) >= 0) {
                BigDecimal partialQuantity = remainingQuantity.multiply(new BigDecimal("0.50"))
                        .setScale(8, RoundingMode.HALF_UP);
                if (partialQuantity.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal partialRawExit = signal.getSignalType() == SignalType.BUY
                            ? entryPrice.add(riskDistance.multiply(scenario.partialTakeProfitRr()))
                            : entryPrice.subtract(riskDistance.multiply(scenario.partialTakeProfitRr()));
                    BigDecimal partialExit = slippedExit(partialRawExit, signal.getSignalType(), config.slippageRate());
                    realizedGrossPnl = realizedGrossPnl.add(grossPnl(signal.getSignalType(), partialQuantity, entryPrice, partialExit));
                    realizedFees = realizedFees.add(fees(partialQuantity, entryPrice, partialExit, config.feeRate()));
                    weightedExitValue = weightedExitValue.add(partialQuantity.multiply(partialExit));
                    remainingQuantity = remainingQuantity.subtract(partialQuantity).max(BigDecimal.ZERO);
                    partialTaken = true;
                    exitReason = "PARTIAL_RR_" + scenario.partialTakeProfitRr();
                }
            }
            // Breakeven compares against fee-only cost, not executable cost. It moves the stop to
            // entry once, replacing whatever stop was set before.
            if (!breakevenArmed
                    && scenario != null
                    && scenario.breakevenCostMultiple() != null
                    && favorableMove.compareTo(costPoints.multiply(scenario.breakevenCostMultiple())) >= 0) {
                effectiveStop = entryPrice;
                breakevenArmed = true;
            }
            if (scenario != null
                    && scenario.trailingAtrMultiplier() != null
                    && atrPoints.compareTo(BigDecimal.ZERO) > 0) {
                // The trail distance is at least the round-trip cost. The stop only ratchets in
                // the trade's favour because of max for BUY and min for SELL.
                BigDecimal trailingDistance = atrPoints.multiply(scenario.trailingAtrMultiplier()).max(costPoints);
                if (favorableMove.compareTo(trailingDistance) >= 0) {
                    BigDecimal trailStop = signal.getSignalType() == SignalType.BUY
                            ? candle.getHigh().subtract(trailingDistance)
                            : candle.getLow().add(trailingDistance);
                    effectiveStop = signal.getSignalType() == SignalType.BUY
                            ? effectiveStop.max(trailStop)
                            : effectiveStop.min(trailStop);
                }
            }
            // The stop is tested before the target, so a candle touching both exits at the stop.
            // The reason is the last protection label if one was set, BREAKEVEN if the stop sits
            // exactly at entry, otherwise STOP_LOSS.
            if (signal.getSignalType() == SignalType.BUY) {
                if (candle.getLow().compareTo(effectiveStop) <= 0) {
                    exitIndex = i;
                    rawExitPrice = effectiveStop;
                    exitReason = protectedExitReason != null
                            ? protectedExitReason
                            : (breakevenArmed && effectiveStop.compareTo(entryPrice) == 0 ? "BREAKEVEN" : "STOP_LOSS");
                    break;
                }
                if (candle.getHigh().compareTo(takeProfit) >= 0) {
                    exitIndex = i;
                    rawExitPrice = takeProfit;
                    exitReason = "TAKE_PROFIT";
                    break;
                }
            } else {
                if (candle.getHigh().compareTo(effectiveStop) >= 0) {
                    exitIndex = i;
                    rawExitPrice = effectiveStop;
                    exitReason = protectedExitReason != null
                            ? protectedExitReason
                            : (breakevenArmed && effectiveStop.compareTo(entryPrice) == 0 ? "BREAKEVEN" : "STOP_LOSS");
                    break;
                }
                if (candle.getLow().compareTo(takeProfit) <= 0) {
                    exitIndex = i;
                    rawExitPrice = takeProfit;
                    exitReason = "TAKE_PROFIT";
                    break;
                }
            }
            // The previous candle is passed to the profit lock, with null on the entry candle. The
            // lock's returned stop replaces effectiveStop outright, and its label is kept for a
            // later stop exit.
            if (economicExitProtection) {
                // The delayed variant waits until the favourable move reaches 3 times executable
                // cost; with a cost of 0.3 that means 0.9.
                if (!givebackOnly && (!delayedProfitLock || favorableMove.compareTo(executableCostPoints.multiply(new BigDecimal("3.00"))) >= 0)) {
                    ProfitLockAfterCost.Protection protection = signal.getSignalType() == SignalType.BUY
                            ? profitLockAfterCost.updateBuy(entryPrice, effectiveStop, favorableMove, executableCostPoints, i > entryIndex ? candles.get(i - 1) : null, context)
                            : profitLockAfterCost.updateSell(entryPrice, effectiveStop, favorableMove, executableCostPoints, i > entryIndex ? candles.get(i - 1) : null, context);
                    effectiveStop = protection.effectiveStop();
                    if (protection.exitReason() != null) {
                        protectedExitReason = protection.exitReason();
                    }
                }
                // Once the move reaches the net-breakeven trigger, the stop is pulled to entry
                // plus or minus cost. It never loosens an already tighter stop.
                if (!givebackOnly && executableScalpProtection && favorableMove.compareTo(netBreakevenTrigger) >= 0) {
                    BigDecimal protectedNetBreakevenStop = signal.getSignalType() == SignalType.BUY
                            ? entryPrice.add(executableCostPoints)
                            : entryPrice.subtract(executableCostPoints);
                    effectiveStop = signal.getSignalType() == SignalType.BUY
                            ? effectiveStop.max(protectedNetBreakevenStop)
                            : effectiveStop.min(protectedNetBreakevenStop);
                    protectedExitReason = "NET_BREAKEVEN_PROTECTION";
                }
                // Runs only for non-BUY signals, pushing the stop below entry by cost plus 0.15%
                // of entry. Entry 100 with cost 0.3 puts it at 99.55.
                if (!givebackOnly && executableScalpProtection && signal.getSignalType() != SignalType.BUY
                        && favorableMove.compareTo(minimumProfitTrigger) >= 0) {
                    BigDecimal protectedProfitStop = signal.getSignalType() == SignalType.BUY
                            ? entryPrice.add(executableCostPoints).add(entryPrice.multiply(new BigDecimal("0.0015")))
                            : entryPrice.subtract(executableCostPoints).subtract(entryPrice.multiply(new BigDecimal("0.0015")));
                    effectiveStop = signal.getSignalType() == SignalType.BUY
                            ? effectiveStop.max(protectedProfitStop)
                            : effectiveStop.min(protectedProfitStop);
                    protectedExitReason = "MIN_PROFIT_PROTECTION";
                }
            }

            if (economicExitProtection) {
                // Close-based gain is used for the economic partial and the giveback test, while
                // the triggers use the high/low-based best move.
                BigDecimal closeFavorableMove = signal.getSignalType() == SignalType.BUY
                        ? candle.getClose().subtract(entryPrice)
                        : entryPrice.subtract(candle.getClose());
                BigDecimal partialTrigger = executableCostPoints.multiply(ECONOMIC_PARTIAL_TRIGGER_COST_MULTIPLE);
                // The economic partial takes half of whatever is left, once. After an RR partial
                // leaves 0.5 of 1, it takes 0.25, filled at the slipped close.
                if (!noPartial && !givebackOnly && !economicPartialTaken
                        && remainingQuantity.compareTo(BigDecimal.ZERO) > 0
                        && maxFavorableMove.compareTo(partialTrigger) >= 0
                        && closeFavorableMove.compareTo(executableCostPoints) > 0) {
                    BigDecimal partialQuantity = remainingQuantity.multiply(new BigDecimal("0.50"))
                            .setScale(8, RoundingMode.HALF_UP);
                    if (partialQuantity.compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal partialExit = slippedExit(candle.getClose(), signal.getSignalType(), config.slippageRate());
                        realizedGrossPnl = realizedGrossPnl.add(grossPnl(signal.getSignalType(), partialQuantity, entryPrice, partialExit));
                        realizedFees = realizedFees.add(fees(partialQuantity, entryPrice, partialExit, config.feeRate()));
                        weightedExitValue = weightedExitValue.add(partialQuantity.multiply(partialExit));
                        remainingQuantity = remainingQuantity.subtract(partialQuantity).max(BigDecimal.ZERO);
                        economicPartialTaken = true;
                        exitReason = "ECONOMIC_PARTIAL_AFTER_COST";
                    }
                }

                // i minus entryIndex of 3 is the fourth candle counting the entry. A trade whose
                // best move never covered 1.10 times cost closes at that close.
                if (!givebackOnly && i - entryIndex >= timeoutCandles
                        && maxFavorableMove.compareTo(executableCostPoints.multiply(PROBE_TIMEOUT_COST_MULTIPLE)) < 0) {
                    exitIndex = i;
                    rawExitPrice = candle.getClose();
                    exitReason = "PROBE_TIMEOUT_NO_FOLLOW_THROUGH";
                    break;
                }

                // The giveback exit also runs in the giveback-only variant. It needs the close
                // still above cost; a best move of 40 with a close gain of 15 exits, and one of 20
                // does not.
                if (maxFavorableMove.compareTo(partialTrigger) >= 0
                        && closeFavorableMove.compareTo(executableCostPoints) > 0
                        && closeFavorableMove.compareTo(maxFavorableMove.multiply(GIVEBACK_EXIT_TRIGGER_RATIO)) <= 0) {
                    exitIndex = i;
                    rawExitPrice = candle.getClose();
                    exitReason = "MFE_GIVEBACK_PROFIT_LOCK";
                    break;
                }
            }
        }

        // Only the quantity still open fills at the final price; partial fills were already booked
        // at their own prices.
        BigDecimal exitPrice = slippedExit(rawExitPrice, signal.getSignalType(), config.slippageRate());
        if (remainingQuantity.compareTo(BigDecimal.ZERO) > 0) {
            realizedGrossPnl = realizedGrossPnl.add(grossPnl(signal.getSignalType(), remainingQuantity, entryPrice, exitPrice));
            realizedFees = realizedFees.add(fees(remainingQuantity, entryPrice, exitPrice, config.feeRate()));
            weightedExitValue = weightedExitValue.add(remainingQuantity.multiply(exitPrice));
        }
        BigDecimal grossPnl = realizedGrossPnl.setScale(8, RoundingMode.HALF_UP);
        BigDecimal fees = realizedFees.setScale(8, RoundingMode.HALF_UP);
        // After any partial, the reported exit price is the quantity-weighted average of all
        // fills. For example, 0.5 at 103 and 0.5 at 100 give 101.5. The reason gains a suffix
        // telling a hold-limit close from an earlier exit.
        if (quantity.compareTo(BigDecimal.ZERO) > 0 && (partialTaken || economicPartialTaken)) {
            exitPrice = weightedExitValue.divide(quantity, 8, RoundingMode.HALF_UP).setScale(4, RoundingMode.HALF_UP);
            exitReason = exitReason + "+FINAL_" + (exitIndex == lastExitIndex ? "MAX_HOLD" : "EXIT");
        }
        BigDecimal netPnl = grossPnl.subtract(fees).setScale(8, RoundingMode.HALF_UP);
        MarketData exitCandle = candles.get(exitIndex);
        // Both excursions span the entry through exit candles inclusive, so they can differ from
        // maxFavorableMove when the loop broke early.
        BigDecimal favorableExcursion = favorableExcursion(signal.getSignalType(), entryPrice, candles, entryIndex, exitIndex);
        BigDecimal adverseExcursion = adverseExcursion(signal.getSignalType(), entryPrice, candles, entryIndex, exitIndex);
        // Gross and net PnL are each passed twice. The compression flag is set when candle
        // compression is below 0.70. The held count is at least 1, and the second index is
        // entryIndex minus 1, floored at 0.
        PaperTrade trade = new PaperTrade(
                tradeId,
                traceId,
                signal.getSignalType(),
                signal.getStrength(),
                entryCandle.getTimestamp(),
                exitCandle.getTimestamp(),
                quantity,
                entryPrice,
                exitPrice,
                effectiveStop,
                takeProfit,
                grossPnl,
                fees,
                netPnl,
                grossPnl,
                netPnl,
                feeRatio(fees, grossPnl),
                BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP),
                favorableExcursion,
                adverseExcursion,
                context == null || context.getEntryWindowState() == null ? "UNKNOWN" : context.getEntryWindowState().name(),
                context == null ? MarketRegime.UNKNOWN : context.getMarketRegime(),
                context == null ? TrendStrengthClassification.DEAD : context.getTrendClassification(),
                context == null ? EntryWindowState.NONE : context.getEntryWindowState(),
                context != null && context.getCandleCompression() != null
                        && context.getCandleCompression().compareTo(new BigDecimal("0.70")) < 0,
                Math.max(1L, exitIndex - entryIndex + 1L),
                Math.max(0, entryIndex - 1),
                context == null || context.getEntryTimingDiagnostics() == null
                        ? EntryTimingPhase.NO_SETUP
                        : context.getEntryTimingDiagnostics().getEntryTimingPhase(),
                context == null ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP)
                        : value(context.getCostCoverageRatio()),
                context == null ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP)
                        : value(context.getEstimatedTradingCost()),
                exitReason,
                plan
        );
        return new SimulatedExit(trade, exitIndex);
    }

    /**
     * A positive net PnL is a WIN, a negative one a LOSS, and exactly zero is BREAKEVEN. The
     * record is stamped with the exit time, carries zero interest, and takes its risk amount from
     * the risk decision.
     */
    private TradeRecord toTradeRecord(PaperTrade trade, RiskDecision riskDecision) {
        TradeOutcome outcome = trade.netPnl().compareTo(BigDecimal.ZERO) > 0
                ? TradeOutcome.WIN
                : trade.netPnl().compareTo(BigDecimal.ZERO) < 0
                ? TradeOutcome.LOSS
                : TradeOutcome.BREAKEVEN;
        return TradeRecord.builder()
                .timestamp(trade.exitTime())
                .signalType(trade.side())
                .entryPrice(trade.entryPrice())
                .stopLoss(trade.stopLoss())
                .takeProfit(trade.takeProfit())
                .positionSize(trade.quantity())
                .riskAmount(riskDecision.getRiskAmount())
                .realizedPnl(trade.grossPnl())
                .fees(trade.fees())
                .interest(BigDecimal.ZERO)
                .netRealizedPnl(trade.netPnl())
                .outcome(outcome)
                .build();
    }

    /**
     * Entry slippage always worsens the fill. Price 100 with rate 0.0005 fills at 100.05 for BUY
     * and 99.95 for SELL.
     */
    private BigDecimal slippedEntry(BigDecimal price, SignalType side, BigDecimal slippageRate) {
        return side == SignalType.BUY
                ? price.multiply(BigDecimal.ONE.add(slippageRate)).setScale(4, RoundingMode.HALF_UP)
                : price.multiply(BigDecimal.ONE.subtract(slippageRate)).setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Exit slippage is the reverse of entry: a BUY sells lower and a SELL buys back higher, so 100
     * becomes 99.95 or 100.05.
     */
    private BigDecimal slippedExit(BigDecimal price, SignalType side, BigDecimal slippageRate) {
        return side == SignalType.BUY
                ? price.multiply(BigDecimal.ONE.subtract(slippageRate)).setScale(4, RoundingMode.HALF_UP)
                : price.multiply(BigDecimal.ONE.add(slippageRate)).setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * The sign follows the side, so a SELL gains when the exit is below the entry.
     */
    private BigDecimal grossPnl(SignalType side, BigDecimal quantity, BigDecimal entryPrice, BigDecimal exitPrice) {
        BigDecimal priceDiff = side == SignalType.BUY
                ? exitPrice.subtract(entryPrice)
                : entryPrice.subtract(exitPrice);
        return priceDiff.multiply(quantity).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Fees are charged on both legs' notional. Quantity 2, entry 100, exit 101 at rate 0.001 gives
     * (200 + 202) × 0.001 = 0.402.
     */
    private BigDecimal fees(BigDecimal quantity, BigDecimal entryPrice, BigDecimal exitPrice, BigDecimal feeRate) {
        return quantity.multiply(entryPrice).abs().add(quantity.multiply(exitPrice).abs())
                .multiply(feeRate).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Starts from zero, so a trade that never moved favourably reports 0 rather than a negative
     * value.
     */
    private BigDecimal favorableExcursion(SignalType side, BigDecimal entryPrice, List<MarketData> candles, int entryIndex, int exitIndex) {
        BigDecimal best = BigDecimal.ZERO;
        for (int i = entryIndex; i <= exitIndex; i++) {
            MarketData candle = candles.get(i);
            BigDecimal move = side == SignalType.BUY
                    ? candle.getHigh().subtract(entryPrice)
                    : entryPrice.subtract(candle.getLow());
            best = best.max(move);
        }
        return best.max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Mirror of the favourable excursion: the worst move against entry, floored at zero.
     */
    private BigDecimal adverseExcursion(SignalType side, BigDecimal entryPrice, List<MarketData> candles, int entryIndex, int exitIndex) {
        BigDecimal worst = BigDecimal.ZERO;
        for (int i = entryIndex; i <= exitIndex; i++) {
            MarketData candle = candles.get(i);
            BigDecimal move = side == SignalType.BUY
                    ? entryPrice.subtract(candle.getLow())
                    : candle.getHigh().subtract(entryPrice);
            worst = worst.max(move);
        }
        return worst.max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * A zero or null gross PnL yields 0 instead of dividing. Fees 0.4 over gross 2 give 0.2, and a
     * gross loss uses its absolute value.
     */
    private BigDecimal feeRatio(BigDecimal fees, BigDecimal grossPnl) {
        BigDecimal denominator = grossPnl == null ? BigDecimal.ZERO : grossPnl.abs();
        if (denominator.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        return fees.divide(denominator, 8, RoundingMode.HALF_UP);
    }

    /**
     * Null becomes zero and negatives are clamped to zero.
     */
    private BigDecimal nonNegative(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.max(BigDecimal.ZERO);
    }

    /**
     * Null becomes zero at scale 0, while other values keep their own scale.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

}
