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
package com.quameno.smarttrade.validation;
import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.brain.context.MarketContextAnalyzer;
import com.quameno.smarttrade.brain.indicator.TechnicalIndicatorEngine;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.FeeAwareFilterMode;
import com.quameno.smarttrade.config.StrategyProfile;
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
import com.quameno.smarttrade.memory.store.InMemoryTradeHistoryStore;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.risk.DefaultRiskManager;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The only instance state is the two final collaborators. Everything else is passed in per call,
 * so one runner can replay several scenarios as long as the callers keep their own stores and
 * lists.
 */
public class ReplayBacktestRunner {

    /**
     * The minimum candidate cost-coverage ratio needed before the EXIT_STRICTER_COST_COVERAGE_5M
     * shadow variant is simulated. A ratio of 1.95 skips it and 2.00 includes it.
     */
    private static final BigDecimal ONE_MINUTE_MIN_COST_COVERAGE = new BigDecimal("2.00");

    /**
     * Called once per candidate in the hybrid cycle to compare the base outcome with a
     * breakout-timed entry.
     */
    private final BreakoutShadowEvaluator breakoutShadowEvaluator;
    /**
     * Produces the hybrid sizing comparison and, when it returns a trade, ends the current cycle.
     */
    private final HybridSizingReplaySimulator hybridSizingReplaySimulator;

    /**
     * The exit index tells the caller where the simulated position closed. riskDecision is null
     * when the record comes from the two-argument constructor, and simulateTop1CandidateTrade
     * fills it with the protected decision.
     */
    private record SimulatedExit(PaperTrade trade, int exitIndex, RiskDecision riskDecision) {
        private SimulatedExit(PaperTrade trade, int exitIndex) {
            this(trade, exitIndex, null);
        }
    }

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
     * allowSell is carried with the plan values. In the daytrade branch it is always true.
     */
    private record ProfilePlanOverrides(BigDecimal stopPct, BigDecimal targetPct, BigDecimal minCostCoverage, boolean allowSell) {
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

    private record HybridCycleResult(List<CandidateOutcomeDiagnostics> outcomes, PaperTrade trade, int exitIndex) {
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
}
