/*
 * Helpers for a replay backtest over historical candles. For each decision candle they turn a
 * market context and signal into diagnostic samples: cost coverage, expansion candidates,
 * candidate outcomes, AI observer shadow outcomes and scaled-entry diagnostics. They also send
 * executable-profile scenarios to a per-side trade simulation. Scenarios are told apart only by
 * name, through exact, prefix or substring checks, and those checks choose the path that runs. The
 * sample lists, the seen-id set and the AI decision list come from the caller and are filled in
 * place, so their contents build up across candles. Every candidate outcome goes through
 * addOutcome, which filters by entry-timing mode before analysing.
 */
package com.quameno.smarttrade.validation;
import com.quameno.smarttrade.brain.ai.AIMarketDossierDecision;
import com.quameno.smarttrade.brain.ai.AIMarketDossierObserver;
import com.quameno.smarttrade.brain.ai.AIMarketOpinion;
import com.quameno.smarttrade.brain.context.TrendStrengthClassification;
import com.quameno.smarttrade.brain.cost.TradingCostEstimate;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.StrategyProfile;
import com.quameno.smarttrade.executor.exchange.DefaultExecutionNormalizer;
import com.quameno.smarttrade.executor.exchange.DefaultPositionSizer;
import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.exchange.ExecutionPolicy;
import com.quameno.smarttrade.memory.store.InMemoryTradeHistoryStore;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.risk.DefaultRiskManager;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

/**
 * Stateless apart from its parameters: every helper below reads the given context, config and
 * candles and writes only into the lists it is handed.
 */
public class ReplayBacktestRunner {

    /**
     * Result of a simulated trade: the paper trade, the candle index where it exited, and
     * optionally the risk decision that came with it.
     */
    private record SimulatedExit(PaperTrade trade, int exitIndex, RiskDecision riskDecision) {
        /**
         * Convenience constructor for exits that carry no risk decision; riskDecision is left
         * null, so readers of the record must allow for that.
         */
        private SimulatedExit(PaperTrade trade, int exitIndex) {
            this(trade, exitIndex, null);
        }
    }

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

}
