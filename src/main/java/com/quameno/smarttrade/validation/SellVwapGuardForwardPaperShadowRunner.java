/*
 * Screens sell-side strategy candidates from forward paper-test runs with a VWAP-distance guard,
 * simulates each accepted one as a paper shadow trade, and rolls the results into a report. The
 * caller invokes record once per decision step, and state builds up across calls: seen candidate
 * ids, the event log, trades, entry slippages, reject counts and counters. For each new candidate,
 * record builds a market context, applies the guard, takes the simulator's immediate-baseline
 * outcome, turns it into a trade diagnostic and logs events. report reads this state without
 * clearing it. The shown code only records results and places no orders.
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
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds mutable lists, a map and counters with no synchronization and no reset, so one instance
 * gathers everything it is fed for its whole lifetime.
 */
public class SellVwapGuardForwardPaperShadowRunner {

    /**
     * Most results are set to this scale with HALF_UP rounding. RSI and the volume ratio use scale
     * 4 instead.
     */
    private static final int SCALE = 8;
    /**
     * Upper bound, in ATR multiples, on the distance between the close and VWAP. The guard rejects
     * candidates at or above it.
     */
    private static final BigDecimal VWAP_DISTANCE_ATR_EXTREME = new BigDecimal("2.50");
    /**
     * Fee-ratio warning levels; every comparison against them is strictly greater-than.
     */
    private static final BigDecimal FEE_RATIO_WARN_0_50 = new BigDecimal("0.50");
    private static final BigDecimal FEE_RATIO_WARN_0_75 = new BigDecimal("0.75");
    /**
     * Has scale 2, but compareTo ignores scale, so it compares just like 1.
     */
    private static final BigDecimal FEE_RATIO_WARN_1_00 = BigDecimal.ONE.setScale(2, RoundingMode.HALF_UP);
    /**
     * The summary counts the aggregate fee ratio as acceptable only at or below this value.
     */
    private static final BigDecimal IDEAL_FEE_RATIO_LIMIT = new BigDecimal("0.60");
    /**
     * The summary passes only when the profit factor is at least this value; equality passes.
     */
    private static final BigDecimal MIN_PROFIT_FACTOR = new BigDecimal("1.20");

    private final EconomicRecoveryPromotionPolicy economicRecoveryPolicy = new EconomicRecoveryPromotionPolicy();
    private final EconomicRecoveryScaledEntrySimulator scaledEntrySimulator = new EconomicRecoveryScaledEntrySimulator();
    private final RelativeStrengthIndexCalculator rsiCalculator = new RelativeStrengthIndexCalculator();

    /**
     * Every candidate id ever seen, across all record calls. An id is added before the side and
     * eligibility checks, so a candidate skipped once is never looked at again.
     */
    private final Set<String> seenCandidates = new HashSet<>();
    /**
     * Event log in insertion order; report exposes a copy of it.
     */
    private final List<SellVwapGuardForwardPaperShadowEvent> events = new ArrayList<>();
    private final List<SellVwapGuardForwardPaperShadowTradeDiagnostic> trades = new ArrayList<>();
    /**
     * Gets one entry per trade added to trades, since tradeDiagnostic is the only writer.
     */
    private final List<BigDecimal> entrySlippages = new ArrayList<>();
    /**
     * Keyed by reject reason text, counting occurrences in first-seen order. The VWAP reject
     * reason includes the limit value, so it always forms a single key.
     */
    private final Map<String, Long> rejectReasons = new LinkedHashMap<>();

    /**
     * Incremented before each event is built, so the first event gets sequence 1.
     */
    private long eventSequence;
    private long detectedCandidates;
    private long acceptedCandidates;
    /**
     * Also bumped when an accepted candidate later has no paper exit. In that case
     * acceptedCandidates plus rejectedCandidates can exceed detectedCandidates.
     */
    private long rejectedCandidates;
    /**
     * Bumped for every accepted candidate before simulation, so it can exceed the number of trades
     * actually recorded.
     */
    private long shadowSignals;

    /**
     * Handles one decision step. Candidates are processed in list order, and each one emits events
     * in a fixed sequence: detected, then either rejected, or signal created followed by rejected
     * or by opened, closed, exit reason and any warnings.
     */
    public void record(PaperTestScenario scenario,
                       AgentConfig activeConfig,
                       List<CandidateOutcomeDiagnostics> outcomes,
                       IndicatorResult activeIndicatorResult,
                       List<MarketData> candles,
                       int decisionIndex,
                       PaperTestConfig paperTestConfig,
                       String planningTimeframe) {
        // Runs only for the two forward-paper scenario names. A null or empty outcome list changes
        // nothing.
        if (!isForwardPaperScenario(scenario) || outcomes == null || outcomes.isEmpty()) {
            return;
        }
        for (CandidateOutcomeDiagnostics outcome : outcomes) {
            StrategyCandidate candidate = StrategyCandidate.fromOutcome(outcome);
            // Set.add returns false for a duplicate, so an id already seen in this call or any
            // earlier call is skipped.
            if (candidate == null || candidate.getCandidateId() == null || !seenCandidates.add(candidate.getCandidateId())) {
                continue;
            }
            // Only SELL candidates that the economic-recovery policy accepts are counted as
            // detected.
            if (candidate.getSide() != SignalType.SELL || !economicRecoveryPolicy.isEligible(candidate)) {
                continue;
            }
            detectedCandidates++;
            // The context is built before the guard, because the guard reads its VWAP distance and
            // MFE-after-cost.
            StudyContext context = context(activeConfig, activeIndicatorResult, candles, decisionIndex, candidate);
            addEvent("candidate_detected", context.timestamp(), candidate, null, context.price(),
                    "SELL_5M_ECONOMIC_CANDIDATE", null, null);
            GuardDecision decision = vwapGuardDecision(context);
            if (!decision.accepted()) {
                rejectedCandidates++;
                // merge starts a reason's count at 1 and adds 1 for each repeat.
                rejectReasons.merge(decision.reason(), 1L, Long::sum);
                addEvent("candidate_rejected", context.timestamp(), candidate, null, context.price(),
                        decision.reason(), null, null);
                continue;
            }
            acceptedCandidates++;
            shadowSignals++;
            // The id pads the signal counter to four digits, so the seventh signal becomes
            // SELL5M-VWAP-FWD-0007. A signal whose simulation later fails still uses up its
            // number, which leaves gaps among recorded trade ids.
            String tradeId = "SELL5M-VWAP-FWD-" + String.format("%04d", shadowSignals);
            addEvent("shadow_signal_created", context.timestamp(), candidate, tradeId, context.price(),
                    decision.reason(), null, null);
            // The simulator may return no immediate-baseline result at all. Either that or a
            // result without an exit price is treated as a reject below.
            EconomicRecoveryScaledTradeDiagnostic base = immediateBaselineDiagnostic(
                    candidate,
                    candles,
                    decisionIndex,
                    paperTestConfig,
                    planningTimeframe);
            // An accepted candidate that cannot be closed on paper is recounted as rejected. No
            // trade or slippage is recorded for it.
            if (base == null || base.exitPrice() == null) {
                rejectedCandidates++;
                rejectReasons.merge("SELL_5M_REJECT_NO_PAPER_EXIT_AVAILABLE", 1L, Long::sum);
                addEvent("candidate_rejected", context.timestamp(), candidate, tradeId, context.price(),
                        "SELL_5M_REJECT_NO_PAPER_EXIT_AVAILABLE", null, null);
                continue;
            }
            SellVwapGuardForwardPaperShadowTradeDiagnostic diagnostic = tradeDiagnostic(
                    tradeId,
                    candidate,
                    base,
                    context,
                    candles,
                    decisionIndex,
                    paperTestConfig);
            // Trades are added in processing order, and report's drawdown walk relies on that
            // order.
            trades.add(diagnostic);
            // The entry and exit events use the candle timestamps worked out in tradeDiagnostic,
            // not the decision-candle timestamp used by the earlier events.
            addEvent("shadow_trade_opened", diagnostic.entryTimestamp(), candidate, diagnostic.tradeId(),
                    diagnostic.entryPrice(), "PAPER_SHADOW_ONLY_NO_ORDER_SENT", null, null);
            addEvent("shadow_trade_closed", diagnostic.exitTimestamp(), candidate, diagnostic.tradeId(),
                    diagnostic.exitPrice(), "PAPER_SHADOW_CLOSE", diagnostic.netPnl(), diagnostic.feeRatio());
            addEvent("exit_reason", diagnostic.exitTimestamp(), candidate, diagnostic.tradeId(),
                    diagnostic.exitPrice(), diagnostic.exitReason(), diagnostic.netPnl(), diagnostic.feeRatio());
            // A cost_warning event is emitted only when at least one flag is set, and it joins all
            // flags with commas into a single reason.
            if (!diagnostic.costWarningFlags().isEmpty()) {
                addEvent("cost_warning", diagnostic.exitTimestamp(), candidate, diagnostic.tradeId(),
                        diagnostic.exitPrice(), String.join(",", diagnostic.costWarningFlags()),
                        diagnostic.netPnl(), diagnostic.feeRatio());
            }
            // This duplicates the first cost flag as its own event type, so trades with a fee
            // ratio above 0.50 get both events.
            if (diagnostic.feeRatio().compareTo(FEE_RATIO_WARN_0_50) > 0) {
                addEvent("fee_ratio_warning", diagnostic.exitTimestamp(), candidate, diagnostic.tradeId(),
                        diagnostic.exitPrice(), "FEE_RATIO_ABOVE_0_50", diagnostic.netPnl(), diagnostic.feeRatio());
            }
        }
    }

    /**
     * Builds the report from everything accumulated so far. It can be called repeatedly and
     * returns immutable copies of the lists.
     */
    public SellVwapGuardForwardPaperShadowReport report() {
        // The empty report is returned only when nothing was detected and no trades exist.
        if (detectedCandidates <= 0 && trades.isEmpty()) {
            return SellVwapGuardForwardPaperShadowReport.empty();
        }
        BigDecimal net = sum(trades.stream().map(SellVwapGuardForwardPaperShadowTradeDiagnostic::netPnl).toList());
        BigDecimal gross = sum(trades.stream().map(SellVwapGuardForwardPaperShadowTradeDiagnostic::grossPnl).toList());
        BigDecimal fees = sum(trades.stream().map(SellVwapGuardForwardPaperShadowTradeDiagnostic::fees).toList());
        // Total fees divided by the absolute total gross PnL, not an average of per-trade ratios.
        BigDecimal feeRatio = feeRatio(fees, gross);
        // Mean net PnL per trade. For example, a net of 6 over 4 trades gives 1.5.
        BigDecimal expectancy = trades.isEmpty() ? zero()
                : net.divide(BigDecimal.valueOf(trades.size()), SCALE, RoundingMode.HALF_UP);
        long feeAbove050 = trades.stream().filter(trade -> trade.feeRatio().compareTo(FEE_RATIO_WARN_0_50) > 0).count();
        long feeAbove075 = trades.stream().filter(trade -> trade.feeRatio().compareTo(FEE_RATIO_WARN_0_75) > 0).count();
        long feeAbove100 = trades.stream().filter(trade -> trade.feeRatio().compareTo(FEE_RATIO_WARN_1_00) > 0).count();
        // Average fee per unit of quantity, versus average gross PnL per unit. For example, fees
        // of 2 on a size of 100 give 0.02. A zero size contributes 0.
        BigDecimal breakEvenMove = average(trades.stream().map(trade -> divide(trade.fees(), trade.size())).toList());
        BigDecimal capturedMove = average(trades.stream().map(trade -> divide(trade.grossPnl(), trade.size())).toList());
        Map<String, ExitReasonCostAggregate> byExit = exitReasonAggregation(trades);
        SellVwapGuardForwardPaperShadowSummary summary = summary(
                trades.size(),
                net,
                expectancy,
                profitFactor(trades),
                feeRatio,
                maxLoss(trades),
                feeAbove100,
                byExit);
        // Map.copyOf does not keep the insertion order of rejectReasons, while the two List.copyOf
        // snapshots keep order.
        return new SellVwapGuardForwardPaperShadowReport(
                "SELL_5M_VWAP_GUARD_FORWARD_PAPER_SHADOW",
                detectedCandidates,
                acceptedCandidates,
                rejectedCandidates,
                shadowSignals,
                trades.size(),
                net,
                gross,
                fees,
                expectancy,
                profitFactor(trades),
                feeRatio,
                winRate(trades),
                maxLoss(trades),
                maxDrawdown(trades),
                average(trades.stream().map(trade -> BigDecimal.valueOf(trade.barsHeld())).toList()),
                average(trades.stream().map(SellVwapGuardForwardPaperShadowTradeDiagnostic::mfeAfterCost).toList()),
                average(trades.stream().map(SellVwapGuardForwardPaperShadowTradeDiagnostic::mfeCostCoverageRatio).toList()),
                average(trades.stream().map(SellVwapGuardForwardPaperShadowTradeDiagnostic::distanceFromVwapAtrAtEntry).toList()),
                averageSlippage(),
                zero(),
                feeAbove050,
                feeAbove075,
                feeAbove100,
                average(trades.stream().filter(trade -> trade.netPnl().compareTo(BigDecimal.ZERO) > 0)
                        .map(SellVwapGuardForwardPaperShadowTradeDiagnostic::feeRatio).toList()),
                average(trades.stream().filter(trade -> trade.netPnl().compareTo(BigDecimal.ZERO) <= 0)
                        .map(SellVwapGuardForwardPaperShadowTradeDiagnostic::feeRatio).toList()),
                gross,
                fees,
                percentGrossProfitConsumedByFees(),
                breakEvenMove,
                capturedMove,
                divide(capturedMove, breakEvenMove),
                byExit,
                Map.copyOf(rejectReasons),
                List.copyOf(events),
                List.copyOf(trades),
                summary);
    }

    /**
     * Runs the scaled-entry simulator with a null second argument and keeps only the first result
     * whose variant matches the immediate-baseline enum name. Returns null when no result matches.
     */
    private EconomicRecoveryScaledTradeDiagnostic immediateBaselineDiagnostic(StrategyCandidate candidate,
                                                                              List<MarketData> candles,
                                                                              int decisionIndex,
                                                                              PaperTestConfig paperTestConfig,
                                                                              String planningTimeframe) {
        return scaledEntrySimulator.simulateCandidateOpportunity(
                        candidate,
                        null,
                        candles,
                        decisionIndex,
                        paperTestConfig,
                        planningTimeframe).stream()
                .filter(item -> EconomicRecoveryScaledEntryVariant.ECON_RECOVERY_ENTRY_IMMEDIATE_BASELINE.name()
                        .equals(item.variant()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Builds the trade diagnostic, mostly from the baseline's numbers, but gets entry and exit
     * times from candles. Entry is the bar after the decision and exit is barsHeld minus one bars
     * later, both clamped to the list. For example, decision 10 with barsHeld 3 gives entry 11 and
     * exit 13. A barsHeld of 0 or less makes exit equal entry.
     */
    private SellVwapGuardForwardPaperShadowTradeDiagnostic tradeDiagnostic(String tradeId,
                                                                           StrategyCandidate candidate,
                                                                           EconomicRecoveryScaledTradeDiagnostic base,
                                                                           StudyContext context,
                                                                           List<MarketData> candles,
                                                                           int decisionIndex,
                                                                           PaperTestConfig paperTestConfig) {
        int entryIndex = clamp(decisionIndex + 1, candles);
        int exitIndex = clamp(entryIndex + (int) Math.max(0L, base.barsHeld() - 1L), candles);
        // The same fee-ratio formula as the report, applied to one trade.
        BigDecimal ratio = feeRatio(base.totalFees(), base.grossPnl());
        List<String> warnings = costWarnings(base, ratio);
        // The open of the entry candle is the reference price. With no candles, the simulated
        // entry is its own reference, giving zero slippage.
        BigDecimal rawEntryPrice = candles == null || candles.isEmpty()
                ? value(base.weightedAverageEntryPrice())
                : value(candles.get(entryIndex).getOpen());
        // An absolute value, so slippage in either direction counts as positive.
        BigDecimal entrySlippage = value(base.weightedAverageEntryPrice()).subtract(rawEntryPrice)
                .abs().setScale(SCALE, RoundingMode.HALF_UP);
        entrySlippages.add(entrySlippage);
        return new SellVwapGuardForwardPaperShadowTradeDiagnostic(
                tradeId,
                timestamp(candles, entryIndex, context.timestamp()),
                timestamp(candles, exitIndex, context.timestamp()),
                value(base.weightedAverageEntryPrice()),
                value(base.exitPrice()),
                candidate.getSide(),
                value(base.plannedQuantity()),
                value(base.grossPnl()),
                value(base.totalFees()),
                value(base.netPnl()),
                ratio,
                value(base.mfe()),
                value(base.mae()),
                value(base.mfeAfterCost()),
                value(base.mfeCostCoverageRatio()),
                context.distanceFromVwapAtr(),
                context.rsi(),
                context.volumeRelative(),
                base.exitReason() == null ? "UNKNOWN" : base.exitReason(),
                base.barsHeld(),
                warnings);
    }

    /**
     * The fee-ratio flags stack, so a ratio of 0.80 gives both the 0.50 and the 0.75 flags. The
     * gross check also flags any loss-making or zero gross, because fees are compared against it
     * directly.
     */
    private List<String> costWarnings(EconomicRecoveryScaledTradeDiagnostic base, BigDecimal feeRatio) {
        List<String> warnings = new ArrayList<>();
        if (feeRatio.compareTo(FEE_RATIO_WARN_0_50) > 0) {
            warnings.add("FEE_RATIO_ABOVE_0_50");
        }
        if (feeRatio.compareTo(FEE_RATIO_WARN_0_75) > 0) {
            warnings.add("FEE_RATIO_ABOVE_0_75");
        }
        if (feeRatio.compareTo(FEE_RATIO_WARN_1_00) > 0) {
            warnings.add("FEE_RATIO_ABOVE_1_00");
        }
        if (value(base.mfeCostCoverageRatio()).compareTo(BigDecimal.ONE) < 0) {
            warnings.add("MFE_COST_COVERAGE_BELOW_1_00");
        }
        if (value(base.grossPnl()).compareTo(value(base.totalFees())) <= 0) {
            warnings.add("GROSS_PNL_NOT_COVERING_FEES");
        }
        return List.copyOf(warnings);
    }

    /**
     * The VWAP check runs first, so when both checks fail the reason is the VWAP one. For example,
     * a close of 100, VWAP of 97 and ATR of 1 give a distance of 3.0, which is rejected. Distance
     * is absolute, so stretching above or below VWAP is treated alike.
     */
    private GuardDecision vwapGuardDecision(StudyContext context) {
        if (context.distanceFromVwapAtr().compareTo(VWAP_DISTANCE_ATR_EXTREME) >= 0) {
            return new GuardDecision(false, "SELL_5M_REJECT_VWAP_DISTANCE_EXTREME limitAtr="
                    + VWAP_DISTANCE_ATR_EXTREME);
        }
        // The MFE-after-cost comes from the candidate itself, not from the simulation run
        // afterwards.
        if (context.mfeAfterCost().compareTo(BigDecimal.ZERO) <= 0) {
            return new GuardDecision(false, "SELL_5M_REJECT_NO_POSITIVE_MFE_AFTER_COST");
        }
        return new GuardDecision(true, "SELL_5M_VWAP_DISTANCE_GUARD_ACCEPT");
    }

    /**
     * Appends one event. The price is always normalized, so a null becomes zero. netPnl and
     * feeRatio stay null when not given. The last two constructor flags are always false here.
     */
    private void addEvent(String eventType,
                          Instant timestamp,
                          StrategyCandidate candidate,
                          String tradeId,
                          BigDecimal price,
                          String reason,
                          BigDecimal netPnl,
                          BigDecimal feeRatio) {
        events.add(new SellVwapGuardForwardPaperShadowEvent(
                eventSequence += 1,
                timestamp,
                eventType,
                candidate == null ? null : candidate.getCandidateId(),
                tradeId,
                candidate == null ? null : candidate.getSide(),
                value(price),
                reason,
                netPnl == null ? null : value(netPnl),
                feeRatio == null ? null : value(feeRatio),
                false,
                false));
    }

    /**
     * Computes the pass/fail verdict and the next-step label. All criteria must hold to pass:
     * enough trades, positive net and expectancy, a profit factor of at least 1.20, an acceptable
     * fee ratio, few trades above a fee ratio of 1.00, and a worst loss of no more than 10.
     */
    private SellVwapGuardForwardPaperShadowSummary summary(int tradeCount,
                                                           BigDecimal net,
                                                           BigDecimal expectancy,
                                                           BigDecimal profitFactor,
                                                           BigDecimal feeRatio,
                                                           BigDecimal maxLoss,
                                                           long feeRatioAbove100Count,
                                                           Map<String, ExitReasonCostAggregate> byExit) {
        // Below 20 detected candidates, the trade-count requirement is waived entirely. At 20 or
        // more, at least 20 trades are required.
        boolean enoughHistory = detectedCandidates >= 20;
        boolean enoughTrades = !enoughHistory || tradeCount >= 20;
        boolean feeRatioAcceptable = feeRatio.compareTo(IDEAL_FEE_RATIO_LIMIT) <= 0;
        // At most 10% of trades may have a fee ratio above 1.00. For example, 2 of 20 gives 0.10
        // and passes, while 3 of 20 fails. With no trades this is true.
        boolean feeRatioAbove100Acceptable = tradeCount == 0
                || BigDecimal.valueOf(feeRatioAbove100Count).divide(BigDecimal.valueOf(tradeCount), SCALE, RoundingMode.HALF_UP)
                .compareTo(new BigDecimal("0.10")) <= 0;
        // Uses the absolute value of maxLoss, which is zero or negative.
        boolean maxLossControlled = maxLoss.abs().compareTo(new BigDecimal("10.00000000")) <= 0;
        boolean pass = enoughTrades
                && net.compareTo(BigDecimal.ZERO) > 0
                && expectancy.compareTo(BigDecimal.ZERO) > 0
                && profitFactor.compareTo(MIN_PROFIT_FACTOR) >= 0
                && feeRatioAcceptable
                && feeRatioAbove100Acceptable
                && maxLossControlled;
        ExitReasonChoice worstExitReason = worstExitReason(byExit);
        boolean grossIntelligentExitNeedsAdjustment = !feeRatioAcceptable || worstExitReason.netNegative();
        boolean feeEfficiencyNeedsReduction = !feeRatioAcceptable || !feeRatioAbove100Acceptable;
        // Fee problems take priority over everything else. Only with acceptable fees does pass
        // choose between the longer-run label and the keep-blocked label.
        String next = feeEfficiencyNeedsReduction
                ? "SELL_5M_VWAP_GUARD_EXIT_COST_REDUCTION_SHADOW"
                : pass
                ? "SELL_5M_VWAP_GUARD_LONGER_FORWARD_PAPER_SHADOW"
                : "KEEP_SELL_5M_BLOCKED_EXPAND_FORWARD_SAMPLE";
        return new SellVwapGuardForwardPaperShadowSummary(
                pass,
                feeRatioAcceptable,
                grossIntelligentExitNeedsAdjustment,
                feeEfficiencyNeedsReduction,
                bestExitReason(byExit),
                worstExitReason.reason(),
                next);
    }

    /**
     * Picks the exit reason with the highest average net PnL. Stream.max keeps the first of tied
     * entries, which means the reason seen earliest in the trade list.
     */
    private String bestExitReason(Map<String, ExitReasonCostAggregate> byExit) {
        if (byExit == null || byExit.isEmpty()) {
            return "NONE";
        }
        return byExit.entrySet().stream()
                .max(Comparator.comparing(entry -> value(entry.getValue().avgNetPnl())))
                .map(Map.Entry::getKey)
                .orElse("NONE");
    }

    /**
     * Picks the exit reason with the lowest average net PnL, keeping the earliest one on ties. It
     * is marked net-negative only when that average is strictly below zero.
     */
    private ExitReasonChoice worstExitReason(Map<String, ExitReasonCostAggregate> byExit) {
        if (byExit == null || byExit.isEmpty()) {
            return new ExitReasonChoice("NONE", false);
        }
        Map.Entry<String, ExitReasonCostAggregate> worst = byExit.entrySet().stream()
                .min(Comparator.comparing(entry -> value(entry.getValue().avgNetPnl())))
                .orElse(null);
        if (worst == null) {
            return new ExitReasonChoice("NONE", false);
        }
        return new ExitReasonChoice(worst.getKey(), value(worst.getValue().avgNetPnl()).compareTo(BigDecimal.ZERO) < 0);
    }

    /**
     * Groups trades by exit reason in the order each reason first appears, and computes per-group
     * averages, win rate and profit factor. A null reason falls into UNKNOWN, as tradeDiagnostic
     * also does.
     */
    private Map<String, ExitReasonCostAggregate> exitReasonAggregation(List<SellVwapGuardForwardPaperShadowTradeDiagnostic> diagnostics) {
        Map<String, List<SellVwapGuardForwardPaperShadowTradeDiagnostic>> grouped = diagnostics.stream()
                .collect(Collectors.groupingBy(item -> item.exitReason() == null ? "UNKNOWN" : item.exitReason(),
                        LinkedHashMap::new,
                        Collectors.toList()));
        Map<String, ExitReasonCostAggregate> result = new LinkedHashMap<>();
        grouped.forEach((reason, items) -> result.put(reason, new ExitReasonCostAggregate(
                items.size(),
                average(items.stream().map(SellVwapGuardForwardPaperShadowTradeDiagnostic::grossPnl).toList()),
                average(items.stream().map(SellVwapGuardForwardPaperShadowTradeDiagnostic::fees).toList()),
                average(items.stream().map(SellVwapGuardForwardPaperShadowTradeDiagnostic::netPnl).toList()),
                average(items.stream().map(SellVwapGuardForwardPaperShadowTradeDiagnostic::mfe).toList()),
                average(items.stream().map(SellVwapGuardForwardPaperShadowTradeDiagnostic::mae).toList()),
                average(items.stream().map(trade -> BigDecimal.valueOf(trade.barsHeld())).toList()),
                winRate(items),
                profitFactor(items))));
        return result;
    }

    /**
     * Divides total fees from all trades by the sum of positive gross PnL only, and returns a
     * fraction, not multiplied by 100. For example, fees of 3 and positive gross of 12 give 0.25.
     * With no positive gross it returns zero.
     */
    private BigDecimal percentGrossProfitConsumedByFees() {
        BigDecimal positiveGross = sum(trades.stream()
                .map(SellVwapGuardForwardPaperShadowTradeDiagnostic::grossPnl)
                .filter(item -> value(item).compareTo(BigDecimal.ZERO) > 0)
                .toList());
        BigDecimal fees = sum(trades.stream().map(SellVwapGuardForwardPaperShadowTradeDiagnostic::fees).toList());
        return divide(fees, positiveGross);
    }

    private BigDecimal averageSlippage() {
        return average(entrySlippages);
    }

    /**
     * Sum of winning net PnL over the absolute sum of losing net PnL. Breakeven trades are
     * ignored. With no losses it returns the raw win total, so wins of 5 give 5, and an empty list
     * gives zero.
     */
    private BigDecimal profitFactor(List<SellVwapGuardForwardPaperShadowTradeDiagnostic> diagnostics) {
        BigDecimal wins = sum(diagnostics.stream().map(SellVwapGuardForwardPaperShadowTradeDiagnostic::netPnl)
                .filter(item -> value(item).compareTo(BigDecimal.ZERO) > 0).toList());
        BigDecimal losses = sum(diagnostics.stream().map(SellVwapGuardForwardPaperShadowTradeDiagnostic::netPnl)
                .filter(item -> value(item).compareTo(BigDecimal.ZERO) < 0)
                .map(BigDecimal::abs)
                .toList());
        return losses.compareTo(BigDecimal.ZERO) <= 0 ? wins
                : wins.divide(losses, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Counts only strictly positive net PnL as a win. The result is a fraction between 0 and 1.
     */
    private BigDecimal winRate(List<SellVwapGuardForwardPaperShadowTradeDiagnostic> diagnostics) {
        if (diagnostics == null || diagnostics.isEmpty()) {
            return zero();
        }
        long wins = diagnostics.stream().filter(item -> value(item.netPnl()).compareTo(BigDecimal.ZERO) > 0).count();
        return BigDecimal.valueOf(wins)
                .divide(BigDecimal.valueOf(diagnostics.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * The lowest net PnL, capped at zero. Net values of 3, -2 and -5 give -5, and all-winning or
     * empty input gives 0.
     */
    private BigDecimal maxLoss(List<SellVwapGuardForwardPaperShadowTradeDiagnostic> diagnostics) {
        return diagnostics.stream()
                .map(SellVwapGuardForwardPaperShadowTradeDiagnostic::netPnl)
                .map(this::value)
                .min(BigDecimal::compareTo)
                .orElse(zero())
                .min(BigDecimal.ZERO)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Walks the trades in order, tracking cumulative equity against its running peak. The peak
     * starts at zero, so early losses count. Net values of 4, -3, -2 and 5 give equity 4, 1, -1, 4
     * with a peak of 4 and a drawdown of 5, returned as -5.
     */
    private BigDecimal maxDrawdown(List<SellVwapGuardForwardPaperShadowTradeDiagnostic> diagnostics) {
        BigDecimal equity = zero();
        BigDecimal peak = zero();
        BigDecimal maxDrawdown = zero();
        for (SellVwapGuardForwardPaperShadowTradeDiagnostic trade : diagnostics) {
            equity = equity.add(value(trade.netPnl())).setScale(SCALE, RoundingMode.HALF_UP);
            peak = peak.max(equity);
            maxDrawdown = maxDrawdown.max(peak.subtract(equity));
        }
        return maxDrawdown.negate().setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Absolute fees divided by absolute gross, so a losing trade still gets a positive ratio. A
     * zero gross returns zero instead of dividing.
     */
    private BigDecimal feeRatio(BigDecimal fees, BigDecimal grossPnl) {
        BigDecimal gross = value(grossPnl).abs();
        if (gross.compareTo(BigDecimal.ZERO) <= 0) {
            return zero();
        }
        return value(fees).abs().divide(gross, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Null elements count as zero and still count toward the divisor. An empty or null list gives
     * zero.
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
     * Null operands become zero, and a zero denominator returns zero instead of throwing.
     */
    private BigDecimal divide(BigDecimal value, BigDecimal denominator) {
        BigDecimal safeDenominator = value(denominator);
        if (safeDenominator.compareTo(BigDecimal.ZERO) == 0) {
            return zero();
        }
        return value(value).divide(safeDenominator, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Builds the guard and diagnostic inputs from the decision candle, with the index clamped into
     * the list. RSI comes from the indicator result when present, otherwise it is computed from
     * the candles. The price is the candle's close.
     */
    private StudyContext context(AgentConfig activeConfig,
                                 IndicatorResult activeIndicatorResult,
                                 List<MarketData> candles,
                                 int decisionIndex,
                                 StrategyCandidate candidate) {
        MarketData current = candles == null || candles.isEmpty() ? null
                : candles.get(Math.max(0, Math.min(decisionIndex, candles.size() - 1)));
        BigDecimal rsi = activeIndicatorResult == null
                ? rsiAt(activeConfig, candles, decisionIndex, zero())
                : value(activeIndicatorResult.getRsi());
        BigDecimal close = current == null ? zero() : value(current.getClose());
        // A 20-candle VWAP and a 14-candle ATR, both in windows ending at the decision candle
        // inclusive. The windows shorten near the start of the list.
        BigDecimal vwap = vwap(candles, decisionIndex, 20);
        BigDecimal atr = atr(candles, decisionIndex, 14);
        BigDecimal distance = close.subtract(vwap).setScale(SCALE, RoundingMode.HALF_UP);
        // The distance becomes zero when ATR is zero, so flat candles never trip the guard.
        BigDecimal distanceAtr = atr.compareTo(BigDecimal.ZERO) <= 0
                ? zero()
                : distance.abs().divide(atr, SCALE, RoundingMode.HALF_UP);
        return new StudyContext(
                rsi.setScale(4, RoundingMode.HALF_UP),
                close,
                distanceAtr,
                volumeRatio(activeIndicatorResult, current, candles, decisionIndex),
                value(candidate == null ? null : candidate.getMfeAfterCost()),
                current == null ? null : current.getTimestamp());
    }

    /**
     * Weights each candle's close by its volume. When total volume in the window is zero, it falls
     * back to the plain mean of the closes.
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
        if (volume.compareTo(BigDecimal.ZERO) <= 0) {
            return priceSum.divide(BigDecimal.valueOf(end - start + 1L), SCALE, RoundingMode.HALF_UP);
        }
        return priceVolume.divide(volume, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * A simple mean of each candle's high minus low over the window. Gaps from the previous close
     * are not included.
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
     * Prefers the indicator result's volume over its average volume. Otherwise it compares the
     * decision candle's volume with a 20-candle average that includes that candle. A zero average
     * gives 1, and a missing candle gives the average over itself, which is also 1.
     */
    private BigDecimal volumeRatio(IndicatorResult activeIndicatorResult,
                                   MarketData current,
                                   List<MarketData> candles,
                                   int decisionIndex) {
        if (activeIndicatorResult != null && value(activeIndicatorResult.getAvgVolume()).compareTo(BigDecimal.ZERO) > 0) {
            return value(activeIndicatorResult.getVolume())
                    .divide(value(activeIndicatorResult.getAvgVolume()), 4, RoundingMode.HALF_UP);
        }
        BigDecimal average = averageVolume(candles, decisionIndex, 20);
        if (average.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ONE.setScale(4, RoundingMode.HALF_UP);
        }
        BigDecimal currentVolume = current == null ? average : value(current.getVolume());
        return currentVolume.divide(average, 4, RoundingMode.HALF_UP);
    }

    private BigDecimal averageVolume(List<MarketData> candles, int decisionIndex, int lookback) {
        if (candles == null || candles.isEmpty()) {
            return zero();
        }
        int end = Math.max(0, Math.min(decisionIndex, candles.size() - 1));
        int start = Math.max(0, end - lookback + 1);
        BigDecimal sum = zero();
        for (int index = start; index <= end; index++) {
            sum = sum.add(value(candles.get(index).getVolume()));
        }
        return sum.divide(BigDecimal.valueOf(end - start + 1L), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Uses the config's RSI period, or 14 without a config. It needs at least period + 1 closes up
     * to the index, and the index must lie within the list. Too little data, or any runtime
     * exception from the calculator, returns the fallback.
     */
    private BigDecimal rsiAt(AgentConfig activeConfig, List<MarketData> candles, int index, BigDecimal fallback) {
        int period = activeConfig == null ? 14 : activeConfig.activeRsiPeriod();
        if (candles == null || index < period || index >= candles.size()) {
            return value(fallback);
        }
        try {
            List<BigDecimal> closes = candles.subList(0, index + 1).stream()
                    .map(MarketData::getClose)
                    .toList();
            return rsiCalculator.calculate(closes, period);
        } catch (RuntimeException ignored) {
            return value(fallback);
        }
    }

    /**
     * Returns the fallback only when there are no candles. Otherwise an out-of-range index reads
     * the nearest end candle.
     */
    private Instant timestamp(List<MarketData> candles, int index, Instant fallback) {
        if (candles == null || candles.isEmpty()) {
            return fallback;
        }
        return candles.get(clamp(index, candles)).getTimestamp();
    }

    /**
     * Pins the index into 0 to size - 1. An empty or null list gives 0, which callers must not use
     * to index it.
     */
    private int clamp(int index, List<MarketData> candles) {
        if (candles == null || candles.isEmpty()) {
            return 0;
        }
        return Math.max(0, Math.min(index, candles.size() - 1));
    }

    /**
     * Accepts exactly two scenario names; the comparison is case-sensitive.
     */
    private boolean isForwardPaperScenario(PaperTestScenario scenario) {
        return scenario != null
                && scenario.name() != null
                && ("sell_5m_vwap_guard_forward_paper_shadow".equals(scenario.name())
                || "sell_5m_vwap_guard_promotion_readiness_report".equals(scenario.name()));
    }

    /**
     * Null becomes zero, and every value is rescaled to eight places. Most sums and comparisons go
     * through this, which lets nulls pass through safely.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? zero() : value.setScale(SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * The guard outcome: whether the candidate is accepted, plus the reason used both for events
     * and for reject counts.
     */
    private record GuardDecision(boolean accepted, String reason) {
    }

    /**
     * Per-candidate market snapshot taken at the decision candle. The timestamp is null when there
     * are no candles.
     */
    private record StudyContext(BigDecimal rsi,
                                BigDecimal price,
                                BigDecimal distanceFromVwapAtr,
                                BigDecimal volumeRelative,
                                BigDecimal mfeAfterCost,
                                Instant timestamp) {
    }

    /**
     * The worst exit reason, plus whether its average net PnL is below zero.
     */
    private record ExitReasonChoice(String reason, boolean netNegative) {
    }
}
