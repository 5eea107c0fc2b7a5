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
package com.quameno.smarttrade.validation;
import com.quameno.smarttrade.brain.ai.AIMarketDossierDecision;
import com.quameno.smarttrade.brain.ai.AIMarketOpinion;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.FeeAwareFilterMode;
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
import com.quameno.smarttrade.memory.store.InMemoryTradeHistoryStore;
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
import java.util.List;

public class ReplayBacktestRunner {

    /**
     * Pairs a simulated paper trade with the candle index where it closed. It also carries the
     * risk decision that opened it, after adaptive protection, when the caller has one.
     */
    private record SimulatedExit(PaperTrade trade, int exitIndex, RiskDecision riskDecision) {

        /**
         * Used where no risk decision is attached; the decision component is then null.
         */
        private SimulatedExit(PaperTrade trade, int exitIndex) {
            this(trade, exitIndex, null);
        }
    }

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

}
