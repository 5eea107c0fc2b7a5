/*
 * Runs a paper-only shadow of a SELL strategy for one named scenario, building signals and
 * simulated trades without placing orders. onCandle counts candles, and evaluate filters each new
 * SELL candidate through an eligibility policy and a VWAP-distance / positive-MFE guard. Accepted
 * candidates become a ShadowSignal, and then a ShadowTrade built from the simulator's
 * immediate-baseline diagnostic. Every step appends a sequenced ShadowTradeEvent to one shared
 * log. Counters, seen ids and the signal, trade and event lists live on the instance and
 * accumulate across calls until report() aggregates them. The first call of either entry point for
 * the scenario writes three start events before anything else.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.indicator.RelativeStrengthIndexCalculator;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ShadowStrategyRuntime {

    /**
     * Every BigDecimal passes through value() or zero(), which set it to 8 decimal places with
     * HALF_UP, so sums, ratios and comparisons share one scale.
     */
    private static final int SCALE = 8;
    /**
     * A candidate whose close lies at least 2.50 ATRs from VWAP, on either side, is rejected; the
     * comparison is >=, so exactly 2.50 fails.
     */
    private static final BigDecimal VWAP_DISTANCE_ATR_EXTREME = new BigDecimal("2.50");
    /**
     * Fee-ratio threshold: a trade is flagged only when fees are strictly more than its absolute
     * gross PnL, so a ratio of exactly 1.00 is not flagged.
     */
    private static final BigDecimal FEE_RATIO_WARN_1_00 = BigDecimal.ONE.setScale(2, RoundingMode.HALF_UP);

    private final EconomicRecoveryPromotionPolicy economicRecoveryPolicy = new EconomicRecoveryPromotionPolicy();
    private final EconomicRecoveryScaledEntrySimulator scaledEntrySimulator = new EconomicRecoveryScaledEntrySimulator();
    private final RelativeStrengthIndexCalculator rsiCalculator = new RelativeStrengthIndexCalculator();
    /**
     * Candidate ids already handled across all evaluate calls. An id is recorded before the side
     * and eligibility checks, so a candidate skipped once is never looked at again.
     */
    private final Set<String> seenCandidates = new HashSet<>();
    private final List<ShadowTradeEvent> events = new ArrayList<>();
    private final List<ShadowSignal> signals = new ArrayList<>();
    private final List<ShadowTrade> trades = new ArrayList<>();
    /**
     * Counts rejections per reason text, in order of first occurrence.
     */
    private final Map<String, Long> rejectReasons = new LinkedHashMap<>();

    /**
     * Pre-incremented in addEvent, so the first event gets sequence 1 and the numbers stay
     * gap-free across the whole run.
     */
    private long sequence;
    private long candlesProcessed;
    private long candidates;
    private long accepted;
    private long rejected;
    /**
     * Set once by ensureStarted and never reset, so the start events are written at most once per
     * instance.
     */
    private boolean started;

    /**
     * Ignores every scenario but the shadow one. Otherwise it logs the candle's close; a null
     * candle gives a null timestamp and a zero price.
     */
    public void onCandle(PaperTestScenario scenario, MarketData candle) {
        if (!isShadowRuntimeScenario(scenario)) {
            return;
        }
        // A null candle passes a null timestamp, which ensureStarted replaces with the epoch.
        ensureStarted(timestamp(candle, null));
        candlesProcessed++;
        addEvent("CANDLE_RECEIVED", timestamp(candle, null), null, null, null, null, price(candle),
                "5M_CANDLE_SEQUENTIAL_OBSERVATION", null, null);
    }

    public void evaluate(PaperTestScenario scenario,
                         AgentConfig config,
                         List<CandidateOutcomeDiagnostics> outcomes,
                         IndicatorResult indicators,
                         List<MarketData> candles,
                         int decisionIndex,
                         PaperTestConfig paperConfig,
                         String timeframe) {
        // A null or empty outcome list does not trigger ensureStarted, so it leaves no start
        // events.
        if (!isShadowRuntimeScenario(scenario) || outcomes == null || outcomes.isEmpty()) {
            return;
        }
        ensureStarted(timestamp(candles, decisionIndex, null));
        for (CandidateOutcomeDiagnostics outcome : outcomes) {
            // Outcomes that produce no candidate, or a candidate without an id, are skipped
            // silently and left out of every counter.
            StrategyCandidate candidate = StrategyCandidate.fromOutcome(outcome);
            if (candidate == null || candidate.getCandidateId() == null) {
                continue;
            }
            // Set.add returns false for an id already present, which gives dedup across calls.
            if (!seenCandidates.add(candidate.getCandidateId())) {
                continue;
            }
            // Only SELL candidates that the recovery policy marks eligible count toward
            // candidates. Others are dropped without an event, but their ids stay in
            // seenCandidates.
            if (candidate.getSide() != SignalType.SELL || !economicRecoveryPolicy.isEligible(candidate)) {
                continue;
            }
            candidates++;
            // Price, VWAP distance and timestamp are taken from the candle at the clamped
            // decisionIndex, not from the candidate.
            RuntimeContext context = context(config, indicators, candles, decisionIndex, candidate);
            addEvent("CANDIDATE_DETECTED", context.timestamp(), candidate.getCandidateId(), null, null,
                    candidate.getSide(), context.price(), "SELL_5M_ECONOMIC_CANDIDATE", null, null);

            GuardDecision decision = vwapGuardDecision(context);
            if (!decision.accepted()) {
                rejected++;
                // Each guard rejection is counted both in rejected and under its exact reason
                // text, and the distance reason embeds the limit value.
                rejectReasons.merge(decision.reason(), 1L, Long::sum);
                addEvent("CANDIDATE_REJECTED", context.timestamp(), candidate.getCandidateId(), null, null,
                        candidate.getSide(), context.price(), decision.reason(), null, null);
                continue;
            }

            // Counted as accepted before the simulator runs, so a later missing exit also raises
            // rejected. accepted + rejected can then exceed candidates, and signals can outnumber
            // trades.
            accepted++;
            // Numbered from the current list size, e.g. the third signal is
            // SELL5M-VWAP-SIGNAL-0003. %04d pads but does not cap, so signal 10000 gets five
            // digits.
            String signalId = "SELL5M-VWAP-SIGNAL-" + String.format("%04d", signals.size() + 1);
            ShadowSignal signal = new ShadowSignal(
                    signalId,
                    candidate.getCandidateId(),
                    context.timestamp(),
                    candidate.getSide(),
                    timeframe == null ? "5m" : timeframe,
                    context.price(),
                    "SELL_5M_VWAP_GUARD",
                    decision.reason()
            );
            signals.add(signal);
            addEvent("SHADOW_SIGNAL_CREATED", context.timestamp(), candidate.getCandidateId(), signal.signalId(),
                    null, candidate.getSide(), context.price(), decision.reason(), null, null);

            // Only the immediate-baseline variant of the simulator's output is used. When that
            // variant is absent, diagnostic is null.
            EconomicRecoveryScaledTradeDiagnostic diagnostic = immediateBaselineDiagnostic(
                    candidate,
                    candles,
                    decisionIndex,
                    paperConfig,
                    timeframe
            );
            // The signal created above stays in signals even though the candidate is rejected
            // here.
            if (diagnostic == null || diagnostic.exitPrice() == null) {
                rejected++;
                rejectReasons.merge("SELL_5M_REJECT_NO_SHADOW_EXIT_AVAILABLE", 1L, Long::sum);
                addEvent("CANDIDATE_REJECTED", context.timestamp(), candidate.getCandidateId(), signal.signalId(),
                        null, candidate.getSide(), context.price(), "SELL_5M_REJECT_NO_SHADOW_EXIT_AVAILABLE",
                        null, null);
                continue;
            }

            // One trade per signal that has an exit; the trade id counter follows trades.size(),
            // so it can run behind the signal counter.
            ShadowTrade trade = shadowTrade(signal, candidate, diagnostic, context, candles, decisionIndex);
            trades.add(trade);
            // Each trade writes four events. OPENED and UPDATED carry the entry time and price;
            // CLOSED and EXIT_REASON carry the exit time and price.
            addEvent("SHADOW_TRADE_OPENED", trade.entryTimestamp(), candidate.getCandidateId(), signal.signalId(),
                    trade.tradeId(), trade.side(), trade.entryPrice(),
                    "PAPER_RUNTIME_SHADOW_ONLY_NO_ORDER_SENT", null, null);
            addEvent("SHADOW_TRADE_UPDATED", trade.entryTimestamp(), candidate.getCandidateId(), signal.signalId(),
                    trade.tradeId(), trade.side(), trade.entryPrice(),
                    "PAPER_POSITION_MARKED_SHADOW_NO_REAL_POSITION_CREATED",
                    trade.netPnl(), trade.feeRatio());
            addEvent("SHADOW_TRADE_CLOSED", trade.exitTimestamp(), candidate.getCandidateId(), signal.signalId(),
                    trade.tradeId(), trade.side(), trade.exitPrice(), "PAPER_SHADOW_CLOSE",
                    trade.netPnl(), trade.feeRatio());
            addEvent("SHADOW_EXIT_REASON", trade.exitTimestamp(), candidate.getCandidateId(), signal.signalId(),
                    trade.tradeId(), trade.side(), trade.exitPrice(), trade.exitReason(),
                    trade.netPnl(), trade.feeRatio());
        }
    }

    public ShadowRuntimeReport report() {
        // Returns the empty report only when neither entry point has done anything for the
        // scenario.
        if (!started && candlesProcessed == 0L && candidates == 0L) {
            return ShadowRuntimeReport.empty();
        }
        // Totals add nulls as zero, and an empty trade list gives zero for net, gross and fees.
        BigDecimal net = sum(trades.stream().map(ShadowTrade::netPnl).toList());
        BigDecimal gross = sum(trades.stream().map(ShadowTrade::grossPnl).toList());
        BigDecimal fees = sum(trades.stream().map(ShadowTrade::fees).toList());
        // The overall fee ratio is taken from totals, not averaged per trade; e.g. fees 3 against
        // total gross -6 gives 0.5, because both sides are taken absolute.
        BigDecimal feeRatio = feeRatio(fees, gross);
        // Counts trades whose own fee ratio is strictly above 1.00, the same test costWarnings
        // applies.
        long high = trades.stream().filter(trade -> trade.feeRatio().compareTo(FEE_RATIO_WARN_1_00) > 0).count();
        return new ShadowRuntimeReport(
                "SELL_5M_VWAP_GUARD_PAPER_RUNTIME_SHADOW",
                "SELL_5M_VWAP_GUARD",
                candlesProcessed,
                candidates,
                accepted,
                rejected,
                signals.size(),
                trades.size(),
                trades.size(),
                net,
                gross,
                fees,
                trades.isEmpty() ? zero() : divide(net, BigDecimal.valueOf(trades.size())),
                profitFactor(trades),
                feeRatio,
                winRate(trades),
                maxDrawdown(trades),
                high,
                average(trades.stream().map(ShadowTrade::mfeAfterCost).toList()),
                average(trades.stream().map(ShadowTrade::mfeCapturePercent).toList()),
                exitReasonAggregation(trades),
                Collections.unmodifiableMap(new LinkedHashMap<>(rejectReasons)),
                ShadowRuntimeSafetyState.blocked(),
                List.copyOf(signals),
                List.copyOf(trades),
                List.copyOf(events)
        );
    }

    /**
     * Writes the three start and safety events once, on the first processed call, all stamped with
     * the same time and a zero price.
     */
    private void ensureStarted(Instant timestamp) {
        if (started) {
            return;
        }
        started = true;
        Instant safeTimestamp = timestamp == null ? Instant.EPOCH : timestamp;
        addEvent("SHADOW_RUNTIME_STARTED", safeTimestamp, null, null, null, null, zero(),
                "SELL_5M_VWAP_GUARD_PAPER_RUNTIME_SHADOW_STARTED", null, null);
        addEvent("SAFETY_BLOCK_LIVE_EXECUTION_CONFIRMED", safeTimestamp, null, null, null, null, zero(),
                "promotionGateStatus=BLOCKED liveExecutionAllowed=false runtimePositionCreationAllowed=false",
                null, null);
        addEvent("ORDER_EXECUTOR_NOT_TOUCHED", safeTimestamp, null, null, null, null, zero(),
                "executorTouched=false bybitOrderSent=false", null, null);
    }

    /**
     * The distance check runs first, so a candidate that fails both tests reports only the
     * distance reason. E.g. distance 2.49 with mfeAfterCost 0 is rejected for no positive MFE,
     * while distance 2.60 is rejected for distance whatever its MFE.
     */
    private GuardDecision vwapGuardDecision(RuntimeContext context) {
        if (context.distanceFromVwapAtr().compareTo(VWAP_DISTANCE_ATR_EXTREME) >= 0) {
            return new GuardDecision(false, "SELL_5M_REJECT_VWAP_DISTANCE_EXTREME limitAtr=" + VWAP_DISTANCE_ATR_EXTREME);
        }
        // A candidate whose mfeAfterCost is missing becomes zero and is rejected here.
        if (context.mfeAfterCost().compareTo(BigDecimal.ZERO) <= 0) {
            return new GuardDecision(false, "SELL_5M_REJECT_NO_POSITIVE_MFE_AFTER_COST");
        }
        return new GuardDecision(true, "SELL_5M_VWAP_DISTANCE_GUARD_ACCEPT");
    }

    /**
     * Asks the simulator for every variant of the opportunity, with null as the second argument,
     * and keeps the first one whose variant name matches the immediate baseline; returns null when
     * none matches.
     */
    private EconomicRecoveryScaledTradeDiagnostic immediateBaselineDiagnostic(StrategyCandidate candidate,
                                                                             List<MarketData> candles,
                                                                             int decisionIndex,
                                                                             PaperTestConfig paperConfig,
                                                                             String timeframe) {
        return scaledEntrySimulator.simulateCandidateOpportunity(candidate, null, candles, decisionIndex,
                        paperConfig, timeframe).stream()
                .filter(item -> EconomicRecoveryScaledEntryVariant.ECON_RECOVERY_ENTRY_IMMEDIATE_BASELINE.name()
                        .equals(item.variant()))
                .findFirst()
                .orElse(null);
    }

    private ShadowTrade shadowTrade(ShadowSignal signal,
                                    StrategyCandidate candidate,
                                    EconomicRecoveryScaledTradeDiagnostic diagnostic,
                                    RuntimeContext context,
                                    List<MarketData> candles,
                                    int decisionIndex) {
        // Entry is the bar after the decision bar; when the decision is the last candle, the clamp
        // makes entry the same bar.
        int entryIndex = clamp(decisionIndex + 1, candles);
        // The exit bar is entry + barsHeld - 1, clamped to the list; e.g. decision 10 and barsHeld
        // 3 give entry 11 and exit 13. barsHeld of 0 or less places the exit on the entry bar.
        int exitIndex = clamp(entryIndex + (int) Math.max(0L, diagnostic.barsHeld() - 1L), candles);
        BigDecimal feeRatio = feeRatio(diagnostic.totalFees(), diagnostic.grossPnl());
        // The capture ratio is |gross| / |mfe| as a fraction, e.g. gross 4 and mfe 8 give 0.5. It
        // is zero when mfe is missing or zero, so no division by zero happens.
        BigDecimal mfeCapture = diagnostic.mfe() == null || value(diagnostic.mfe()).abs().compareTo(BigDecimal.ZERO) == 0
                ? zero()
                : value(diagnostic.grossPnl()).abs().divide(value(diagnostic.mfe()).abs(), SCALE, RoundingMode.HALF_UP);
        return new ShadowTrade(
                "SELL5M-VWAP-SHADOW-" + String.format("%04d", trades.size() + 1),
                signal.signalId(),
                candidate.getCandidateId(),
                timestamp(candles, entryIndex, context.timestamp()),
                timestamp(candles, exitIndex, context.timestamp()),
                value(diagnostic.weightedAverageEntryPrice()),
                value(diagnostic.exitPrice()),
                candidate.getSide(),
                value(diagnostic.plannedQuantity()),
                value(diagnostic.grossPnl()),
                value(diagnostic.totalFees()),
                value(diagnostic.netPnl()),
                feeRatio,
                value(diagnostic.mfe()),
                value(diagnostic.mae()),
                value(diagnostic.mfeAfterCost()),
                value(diagnostic.mfeCostCoverageRatio()),
                mfeCapture,
                diagnostic.barsHeld(),
                diagnostic.exitReason() == null ? "UNKNOWN" : diagnostic.exitReason(),
                costWarnings(diagnostic, feeRatio)
        );
    }

    /**
     * Three independent flags; one trade can carry all three.
     */
    private List<String> costWarnings(EconomicRecoveryScaledTradeDiagnostic diagnostic, BigDecimal feeRatio) {
        List<String> warnings = new ArrayList<>();
        if (feeRatio.compareTo(FEE_RATIO_WARN_1_00) > 0) {
            warnings.add("FEE_RATIO_ABOVE_1_00");
        }
        // A missing coverage ratio becomes zero and so always raises this flag.
        if (value(diagnostic.mfeCostCoverageRatio()).compareTo(BigDecimal.ONE) < 0) {
            warnings.add("MFE_COST_COVERAGE_BELOW_1_00");
        }
        // Set when gross PnL does not exceed fees, which includes every trade with zero or
        // negative gross.
        if (value(diagnostic.grossPnl()).compareTo(value(diagnostic.totalFees())) <= 0) {
            warnings.add("GROSS_PNL_NOT_COVERING_FEES");
        }
        return List.copyOf(warnings);
    }

    /**
     * Appends one event with the next sequence number. executorTouched and orderSent are always
     * false.
     */
    private void addEvent(String eventType,
                          Instant timestamp,
                          String candidateId,
                          String signalId,
                          String tradeId,
                          SignalType side,
                          BigDecimal price,
                          String reason,
                          BigDecimal netPnl,
                          BigDecimal feeRatio) {
        // A missing price is logged as zero, while a missing netPnl or feeRatio stays null, so
        // rows for events that carry no PnL remain null in those columns.
        events.add(new ShadowTradeEvent(
                ++sequence,
                timestamp,
                eventType,
                candidateId,
                signalId,
                tradeId,
                side,
                value(price),
                reason,
                netPnl == null ? null : value(netPnl),
                feeRatio == null ? null : value(feeRatio),
                false,
                false
        ));
    }

    /**
     * Gathers the decision-bar inputs for the guard. With no candles, price and distance are zero
     * and the timestamp is null.
     */
    private RuntimeContext context(AgentConfig config,
                                   IndicatorResult indicators,
                                   List<MarketData> candles,
                                   int decisionIndex,
                                   StrategyCandidate candidate) {
        MarketData candle = candles == null || candles.isEmpty()
                ? null
                : candles.get(Math.max(0, Math.min(decisionIndex, candles.size() - 1)));
        // Uses the supplied indicator RSI when present; otherwise it computes RSI from closes up
        // to decisionIndex, falling back to zero.
        BigDecimal rsi = indicators == null
                ? rsiAt(config, candles, decisionIndex, zero())
                : value(indicators.getRsi());
        BigDecimal price = candle == null ? zero() : value(candle.getClose());
        // VWAP covers up to 20 bars and ATR up to 14 bars, both ending at the clamped decision
        // bar, so early bars use shorter windows.
        BigDecimal vwap = vwap(candles, decisionIndex, 20);
        BigDecimal atr = atr(candles, decisionIndex, 14);
        // Distance is |close - VWAP| / ATR; e.g. close 105, VWAP 100 and ATR 2 give 2.5, which the
        // guard rejects. An ATR of zero or less gives distance zero, which passes the distance
        // check.
        BigDecimal distanceAtr = atr.compareTo(BigDecimal.ZERO) <= 0
                ? zero()
                : price.subtract(vwap).abs().divide(atr, SCALE, RoundingMode.HALF_UP);
        return new RuntimeContext(rsi, price, distanceAtr, value(candidate == null ? null : candidate.getMfeAfterCost()),
                candle == null ? null : candle.getTimestamp());
    }

    /**
     * Groups trades by exit reason in first-seen order, then computes each group's averages, win
     * rate and profit factor with the same helpers as the overall report.
     */
    private Map<String, ExitReasonCostAggregate> exitReasonAggregation(List<ShadowTrade> diagnostics) {
        Map<String, List<ShadowTrade>> byReason = diagnostics.stream()
                .collect(Collectors.groupingBy(
                        item -> item.exitReason() == null ? "UNKNOWN" : item.exitReason(),
                        LinkedHashMap::new,
                        Collectors.toList()
                ));
        Map<String, ExitReasonCostAggregate> result = new LinkedHashMap<>();
        byReason.forEach((reason, items) -> result.put(reason, new ExitReasonCostAggregate(
                items.size(),
                average(items.stream().map(ShadowTrade::grossPnl).toList()),
                average(items.stream().map(ShadowTrade::fees).toList()),
                average(items.stream().map(ShadowTrade::netPnl).toList()),
                average(items.stream().map(ShadowTrade::mfe).toList()),
                average(items.stream().map(ShadowTrade::mae).toList()),
                average(items.stream().map(item -> BigDecimal.valueOf(item.barsHeld())).toList()),
                winRate(items),
                profitFactor(items)
        )));
        return result;
    }

    /**
     * Sum of winning nets divided by the absolute sum of losing nets; e.g. wins 6 and losses 3
     * give 2. With no losses it returns the raw win sum instead of dividing, so no trades gives
     * zero.
     */
    private BigDecimal profitFactor(List<ShadowTrade> diagnostics) {
        BigDecimal wins = sum(diagnostics.stream()
                .map(ShadowTrade::netPnl)
                .filter(item -> value(item).compareTo(BigDecimal.ZERO) > 0)
                .toList());
        BigDecimal losses = sum(diagnostics.stream()
                .map(ShadowTrade::netPnl)
                .filter(item -> value(item).compareTo(BigDecimal.ZERO) < 0)
                .map(BigDecimal::abs)
                .toList());
        if (losses.compareTo(BigDecimal.ZERO) <= 0) {
            return wins;
        }
        return wins.divide(losses, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * A fraction from 0 to 1, where a net of exactly zero is not a win; e.g. 3 wins out of 4
     * trades gives 0.75.
     */
    private BigDecimal winRate(List<ShadowTrade> diagnostics) {
        if (diagnostics == null || diagnostics.isEmpty()) {
            return zero();
        }
        long wins = diagnostics.stream().filter(item -> value(item.netPnl()).compareTo(BigDecimal.ZERO) > 0).count();
        return BigDecimal.valueOf(wins).divide(BigDecimal.valueOf(diagnostics.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Walks cumulative net PnL in list order, with the peak starting at zero, and returns the
     * largest drop as a negative number. E.g. nets +5, -3, -4, +2 give equity 5, 2, -2, 0 with
     * peak 5, so the result is -7.
     */
    private BigDecimal maxDrawdown(List<ShadowTrade> diagnostics) {
        BigDecimal equity = zero();
        BigDecimal peak = zero();
        BigDecimal max = zero();
        for (ShadowTrade trade : diagnostics) {
            equity = equity.add(value(trade.netPnl())).setScale(SCALE, RoundingMode.HALF_UP);
            peak = peak.max(equity);
            max = max.max(peak.subtract(equity));
        }
        return max.negate().setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Absolute fees over absolute gross; zero gross returns zero instead of dividing.
     */
    private BigDecimal feeRatio(BigDecimal fees, BigDecimal gross) {
        BigDecimal absoluteGross = value(gross).abs();
        if (absoluteGross.compareTo(BigDecimal.ZERO) <= 0) {
            return zero();
        }
        return value(fees).abs().divide(absoluteGross, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Null entries count as zero but still count toward the divisor, so [4, null] averages to 2.
     */
    private BigDecimal average(List<BigDecimal> values) {
        List<BigDecimal> safe = values == null ? List.of() : values.stream().map(this::value).toList();
        if (safe.isEmpty()) {
            return zero();
        }
        return sum(safe).divide(BigDecimal.valueOf(safe.size()), SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal sum(List<BigDecimal> values) {
        return (values == null ? List.<BigDecimal>of() : values).stream()
                .map(this::value)
                .reduce(zero(), BigDecimal::add)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Returns zero rather than failing when the denominator is missing or zero.
     */
    private BigDecimal divide(BigDecimal numerator, BigDecimal denominator) {
        BigDecimal safeDenominator = value(denominator);
        if (safeDenominator.compareTo(BigDecimal.ZERO) == 0) {
            return zero();
        }
        return value(numerator).divide(safeDenominator, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Volume-weighted average of closes over at most lookback bars ending at the clamped index;
     * e.g. decisionIndex 5 with lookback 20 uses bars 0 to 5.
     */
    private BigDecimal vwap(List<MarketData> candles, int decisionIndex, int lookback) {
        if (candles == null || candles.isEmpty()) {
            return zero();
        }
        int end = Math.max(0, Math.min(decisionIndex, candles.size() - 1));
        int start = Math.max(0, end - lookback + 1);
        BigDecimal priceVolume = zero();
        BigDecimal volume = zero();
        BigDecimal priceSum = zero();
        for (int index = start; index <= end; index++) {
            MarketData candle = candles.get(index);
            BigDecimal close = value(candle.getClose());
            BigDecimal candleVolume = value(candle.getVolume());
            priceVolume = priceVolume.add(close.multiply(candleVolume));
            volume = volume.add(candleVolume);
            priceSum = priceSum.add(close);
        }
        // When the window has no volume, falls back to the plain mean of closes so the division
        // stays defined.
        if (volume.compareTo(BigDecimal.ZERO) <= 0) {
            return priceSum.divide(BigDecimal.valueOf(end - start + 1L), SCALE, RoundingMode.HALF_UP);
        }
        return priceVolume.divide(volume, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Plain mean of each bar's high-low range over the window; the previous close is not used.
     */
    private BigDecimal atr(List<MarketData> candles, int decisionIndex, int lookback) {
        if (candles == null || candles.isEmpty()) {
            return zero();
        }
        int end = Math.max(0, Math.min(decisionIndex, candles.size() - 1));
        int start = Math.max(0, end - lookback + 1);
        BigDecimal sum = zero();
        for (int index = start; index <= end; index++) {
            MarketData candle = candles.get(index);
            sum = sum.add(value(candle.getHigh()).subtract(value(candle.getLow())).abs());
        }
        return sum.divide(BigDecimal.valueOf(end - start + 1L), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * The period comes from config, or 14 without one. It falls back when there are too few bars
     * or the index is out of range, and any RuntimeException from the calculator also yields the
     * fallback.
     */
    private BigDecimal rsiAt(AgentConfig config, List<MarketData> candles, int index, BigDecimal fallback) {
        int period = config == null ? 14 : config.activeRsiPeriod();
        if (candles == null || index < period || index >= candles.size()) {
            return value(fallback);
        }
        try {
            // Closes from the first candle through index inclusive, so no bar after the decision
            // is included.
            List<BigDecimal> closes = candles.subList(0, index + 1).stream()
                    .map(MarketData::getClose)
                    .toList();
            return rsiCalculator.calculate(closes, period);
        } catch (RuntimeException ignored) {
            return value(fallback);
        }
    }

    /**
     * Clamps out-of-range indexes onto the list, so a decision past the end reads the last candle.
     */
    private Instant timestamp(List<MarketData> candles, int index, Instant fallback) {
        if (candles != null && !candles.isEmpty()) {
            return candles.get(clamp(index, candles)).getTimestamp();
        }
        return fallback;
    }

    private Instant timestamp(MarketData candle, Instant fallback) {
        return candle == null ? fallback : candle.getTimestamp();
    }

    private BigDecimal price(MarketData candle) {
        return candle == null ? zero() : value(candle.getClose());
    }

    /**
     * Returns 0 for a null or empty list; callers check for emptiness before using the result to
     * index.
     */
    private int clamp(int index, List<MarketData> candles) {
        if (candles == null || candles.isEmpty()) {
            return 0;
        }
        return Math.max(0, Math.min(index, candles.size() - 1));
    }

    /**
     * Exact, case-sensitive match on the scenario name; any other scenario leaves the runtime
     * untouched.
     */
    private boolean isShadowRuntimeScenario(PaperTestScenario scenario) {
        return scenario != null && "sell_5m_vwap_guard_paper_runtime_shadow".equals(scenario.name());
    }

    /**
     * Maps null to zero at the shared scale, so downstream arithmetic never sees null.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? zero() : value.setScale(SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Outcome of the VWAP guard: the accept flag and the reason text carried into events and
     * counters.
     */
    private record GuardDecision(boolean accepted, String reason) {
    }

    /**
     * Per-candidate snapshot at the decision bar, built by context() and read by the guard and the
     * event log.
     */
    private record RuntimeContext(BigDecimal rsi,
                                  BigDecimal price,
                                  BigDecimal distanceFromVwapAtr,
                                  BigDecimal mfeAfterCost,
                                  Instant timestamp) {
    }
}
