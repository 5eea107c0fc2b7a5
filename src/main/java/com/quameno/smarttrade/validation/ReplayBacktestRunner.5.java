/*
 * Replays one trading signal side over historical candles and decides whether it becomes a
 * simulated trade. The main method passes a candidate plan through a fixed chain of gates:
 * follow-through confirmation, higher-timeframe and sell-context gates, plan building, target
 * feasibility, the fee-aware cost filter, breakout episode control, the risk manager, the position
 * sizer, the executor order plan and order normalization. At every stage the plan is added to the
 * caller's candidate list with its approval flags and reason, and the call returns null. Only a
 * plan that passes every gate reaches exit simulation. The exit is then reported back to the
 * shared episode control.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.brain.cost.FeeAwareEntryFilter;
import com.quameno.smarttrade.brain.cost.TradingCostEstimate;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.StrategyProfile;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.exchange.DefaultExecutionNormalizer;
import com.quameno.smarttrade.executor.exchange.DefaultPositionSizer;
import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.exchange.ExecutionPolicy;
import com.quameno.smarttrade.executor.exchange.NormalizedExecutionRequest;
import com.quameno.smarttrade.executor.exchange.PositionSizingResult;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.ExecutableOrderPlan;
import com.quameno.smarttrade.executor.model.OrderRequest;
import com.quameno.smarttrade.memory.store.InMemoryTradeHistoryStore;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.AIDecisionStatus;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.risk.DefaultRiskManager;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * Turns replayed candles into candidate plans and paper trades. Diagnostics are collected in lists
 * that the caller owns and passes in, so one run can gather results from many calls.
 */
public class ReplayBacktestRunner {

    /**
     * Used only in addPlanAwareOutcome, where it attaches a breakout shadow comparison to every
     * outcome sample the analyzer produces.
     */
    private final BreakoutShadowEvaluator breakoutShadowEvaluator;

    /**
     * Result of a simulated entry: the paper trade, the candle index where it exited, and the risk
     * decision that approved it. The risk decision may be null.
     */
    private record SimulatedExit(PaperTrade trade, int exitIndex, RiskDecision riskDecision) {
        /**
         * Leaves riskDecision null, so anyone reading riskDecision() must handle null. The main
         * method rewraps its exit with the real risk decision before returning.
         */
        private SimulatedExit(PaperTrade trade, int exitIndex) {
            this(trade, exitIndex, null);
        }
    }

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
}
