/*
 * Replays eligible SELL strategy candidates through a set of alternative exit rules and reports
 * how each rule would change gross profit, fees and net result. record() is fed candidate outcomes
 * during a paper-test run for two named scenarios. It keeps each candidate once, together with its
 * candle list, a VWAP-distance context and the immediate-baseline trade from
 * EconomicRecoveryScaledEntrySimulator. report() later sends every sample through a shared VWAP
 * guard, then the variant's own entry filter, then transform(), which reshapes the baseline
 * trade's gross, holding time and exit reason. The resulting trades are aggregated per variant,
 * the EXIT_BASELINE_CURRENT trades are bucketed by fee ratio, holding time and move capture, and a
 * summary picks the best variants. Samples accumulate and are never cleared, so each report()
 * recomputes everything from all samples recorded so far.
 */
package com.quameno.smarttrade.validation;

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
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The dedup set and the sample list only ever grow, so a fresh instance is the only way to start
 * an audit over.
 */
public class SellVwapGuardExitCostReductionAuditor {

    /**
     * Every BigDecimal produced here is brought to eight decimal places with HALF_UP, through
     * value(), zero() and the explicit divide and setScale calls, so stored results share one
     * scale.
     */
    private static final int SCALE = 8;
    /**
     * Guard limit in ATR multiples; the comparison in vwapGuardDecision is inclusive, so a
     * distance of exactly 2.50 is already rejected.
     */
    private static final BigDecimal VWAP_DISTANCE_ATR_EXTREME = dec("2.50");
    /**
     * Thresholds that aggregate() uses to count trades whose fees exceed half, three quarters or
     * all of absolute gross; a ratio above 0.75 also triggers EXIT_DELAYED_PROFIT_LOCK.
     */
    private static final BigDecimal FEE_RATIO_0_50 = dec("0.50");
    private static final BigDecimal FEE_RATIO_0_75 = dec("0.75");
    /**
     * The scale of 2 does not matter for comparisons, because compareTo ignores scale and so this
     * equals BigDecimal.ONE. It is the cut-off for high-fee trades, for
     * EXIT_EARLY_KILL_FEE_RATIO_RISK and for the top count in aggregate().
     */
    private static final BigDecimal FEE_RATIO_1_00 = BigDecimal.ONE.setScale(2, RoundingMode.HALF_UP);
    /**
     * Summary target: any variant with trades whose total fee ratio is at or below 0.60 clears the
     * cost check.
     */
    private static final BigDecimal TARGET_FEE_RATIO = dec("0.60");

    /**
     * Both collaborators are used only inside record(): the policy filters candidates, and the
     * simulator produces the baseline trade that every variant later starts from.
     */
    private final EconomicRecoveryPromotionPolicy economicRecoveryPolicy = new EconomicRecoveryPromotionPolicy();
    private final EconomicRecoveryScaledEntrySimulator scaledEntrySimulator = new EconomicRecoveryScaledEntrySimulator();
    /**
     * Candidate ids seen in any record() call. An id is claimed before the SELL and eligibility
     * checks, so an id rejected once is never reconsidered, even if it reappears with different
     * data.
     */
    private final Set<String> seenCandidates = new HashSet<>();
    /**
     * Accepted samples in arrival order; this order fixes the trade sequence numbers and the path
     * that maxDrawdown() walks.
     */
    private final List<Sample> samples = new ArrayList<>();

    /**
     * Must run before report(), and each call may add zero or more samples. It returns without
     * effect for other scenarios or when outcomes is null or empty.
     */
    public void record(PaperTestScenario scenario,
                       AgentConfig config,
                       List<CandidateOutcomeDiagnostics> outcomes,
                       IndicatorResult indicators,
                       List<MarketData> candles,
                       int decisionIndex,
                       PaperTestConfig paperConfig,
                       String timeframe) {
        if (!isExitCostReductionScenario(scenario) || outcomes == null || outcomes.isEmpty()) {
            return;
        }
        for (CandidateOutcomeDiagnostics outcome : outcomes) {
            StrategyCandidate candidate = StrategyCandidate.fromOutcome(outcome);
            // Set.add returns false for a repeated id, so the same candidate seen again at a later
            // decision point is ignored; null ids are skipped before they can enter the set.
            if (candidate == null || candidate.getCandidateId() == null || !seenCandidates.add(candidate.getCandidateId())) {
                continue;
            }
            if (candidate.getSide() != SignalType.SELL || !economicRecoveryPolicy.isEligible(candidate)) {
                continue;
            }
            // Context and baseline are computed now, against this call's candles and decision
            // index, and frozen in the sample; report() never reads the outcome again.
            Context context = context(candles, decisionIndex, candidate);
            // May be null when the simulator returns no immediate-baseline row. The sample is
            // still kept, and once it passes the guard it is counted as
            // SELL_5M_REJECT_NO_PAPER_EXIT_AVAILABLE.
            EconomicRecoveryScaledTradeDiagnostic baseline = immediateBaselineDiagnostic(
                    candidate,
                    candles,
                    decisionIndex,
                    paperConfig,
                    timeframe
            );
            // The candle list is stored as passed, not copied, and report() reads it again to look
            // up entry and exit timestamps.
            samples.add(new Sample(candidate, context, baseline, candles, decisionIndex));
        }
    }

    /**
     * Builds a fresh report from all samples on every call; with no samples it returns the empty
     * report rather than one with zeroed variants.
     */
    public SellVwapGuardExitCostReductionReport report() {
        if (samples.isEmpty()) {
            return SellVwapGuardExitCostReductionReport.empty();
        }
        Map<String, SellVwapGuardExitCostReductionVariantReport> variants = new LinkedHashMap<>();
        List<SellVwapGuardExitCostReductionTradeDiagnostic> allDiagnostics = new ArrayList<>();
        // Variants run in enum declaration order, and the LinkedHashMap keeps that order, which
        // also decides ties in summary().
        for (SellVwapGuardExitCostReductionVariant variant : SellVwapGuardExitCostReductionVariant.values()) {
            VariantResult result = evaluateVariant(variant);
            variants.put(variant.name(), aggregate(variant.name(), result.trades(), result.rejects()));
            allDiagnostics.addAll(result.trades());
        }
        // Only the unmodified baseline trades feed the high-fee list, the three bucket tables and
        // the main-cause count, so those sections describe the current exits no matter which
        // variant wins.
        List<SellVwapGuardExitCostReductionTradeDiagnostic> baseline = allDiagnostics.stream()
                .filter(item -> SellVwapGuardExitCostReductionVariant.EXIT_BASELINE_CURRENT.name().equals(item.variant()))
                .toList();
        return new SellVwapGuardExitCostReductionReport(
                "SELL_5M_VWAP_GUARD_EXIT_COST_REDUCTION_SHADOW",
                variants,
                highFeeTrades(baseline),
                fillBuckets(bucketBy(baseline, trade -> feeRatioBucket(trade.feeRatio())), List.of(
                        "FEE_RATIO_00_25",
                        "FEE_RATIO_25_50",
                        "FEE_RATIO_50_75",
                        "FEE_RATIO_75_100",
                        "FEE_RATIO_ABOVE_100"
                )),
                fillBuckets(bucketBy(baseline, trade -> barsHeldBucket(trade.barsHeld())), List.of(
                        "HELD_1_2",
                        "HELD_3_5",
                        "HELD_6_10",
                        "HELD_11_PLUS"
                )),
                fillBuckets(bucketBy(baseline, trade -> moveCaptureBucket(trade.moveCaptureVsBreakEven())), List.of(
                        "BELOW_1X",
                        "BETWEEN_1X_2X",
                        "BETWEEN_2X_3X",
                        "ABOVE_3X"
                )),
                allDiagnostics,
                summary(variants, baseline)
        );
    }

    /**
     * Each sample ends in exactly one place, either a reject count keyed by reason or one trade,
     * so accepted plus rejected always equals samples.size() in aggregate().
     */
    private VariantResult evaluateVariant(SellVwapGuardExitCostReductionVariant variant) {
        List<SellVwapGuardExitCostReductionTradeDiagnostic> trades = new ArrayList<>();
        Map<String, Long> rejects = new LinkedHashMap<>();
        // The sequence counts accepted trades only and starts at 1 for each variant, so trade ids
        // stay contiguous even when samples are rejected.
        long index = 0L;
        for (Sample sample : samples) {
            // The guard depends only on the sample's context, so the same samples fail it for
            // every variant; only the later filter step differs between variants.
            GuardDecision guard = vwapGuardDecision(sample.context());
            if (!guard.accepted()) {
                rejects.merge(guard.reason(), 1L, Long::sum);
                continue;
            }
            EconomicRecoveryScaledTradeDiagnostic baseline = sample.baseline();
            if (baseline == null || baseline.exitPrice() == null) {
                rejects.merge("SELL_5M_REJECT_NO_PAPER_EXIT_AVAILABLE", 1L, Long::sum);
                continue;
            }
            // Only the four filter variants can reject here; all others get null and go on to
            // transform().
            String variantReject = variantRejectReason(variant, sample);
            if (variantReject != null) {
                rejects.merge(variantReject, 1L, Long::sum);
                continue;
            }
            trades.add(transform(variant, sample, ++index));
        }
        return new VariantResult(trades, rejects);
    }

    /**
     * Filters compare the expected move (or the MFE-points fallback) and MFE after cost against
     * multiples of the estimated trading cost. Example: cost 10, expected 13, coverage 1.2:
     * EXIT_SKIP_LOW_GROSS_EDGE needs at least 12.5 and a coverage of 1.25, so it rejects on
     * coverage, and the X2 filter needs 20 and rejects. A null cost becomes zero, so only the
     * coverage or MFE tests, or a negative expected move, can still reject.
     */
    private String variantRejectReason(SellVwapGuardExitCostReductionVariant variant, Sample sample) {
        BigDecimal cost = value(sample.candidate().getEstimatedTradingCost());
        BigDecimal expected = expectedMove(sample);
        BigDecimal mfeAfterCost = value(sample.candidate().getMfeAfterCost());
        BigDecimal coverage = value(sample.candidate().getMfeCostCoverageRatio());
        return switch (variant) {
            case EXIT_SKIP_LOW_GROSS_EDGE -> expected.compareTo(cost.multiply(dec("1.25"))) >= 0
                    && coverage.compareTo(dec("1.25")) >= 0
                    ? null
                    : "REJECT_LOW_GROSS_EDGE_EXPECTED_MOVE_OR_MFE_TOO_SMALL";
            // Needs both an expected move of at least 1.5 times cost and an MFE after cost of at
            // least half the cost; failing either test gives the same reason.
            case EXIT_REQUIRE_MIN_BREAK_EVEN_MULTIPLE -> expected.compareTo(cost.multiply(dec("1.50"))) >= 0
                    && mfeAfterCost.compareTo(cost.multiply(dec("0.50"))) >= 0
                    ? null
                    : "REJECT_BREAK_EVEN_MULTIPLE_BELOW_1_5";
            // The X2 and X3 tests use strict less-than, so an expected move of exactly twice or
            // three times the cost is accepted.
            case EXIT_REJECT_IF_EXPECTED_MOVE_BELOW_COST_X2 -> expected.compareTo(cost.multiply(dec("2.00"))) < 0
                    ? "REJECT_EXPECTED_MOVE_BELOW_COST_X2"
                    : null;
            case EXIT_REJECT_IF_EXPECTED_MOVE_BELOW_COST_X3 -> expected.compareTo(cost.multiply(dec("3.00"))) < 0
                    ? "REJECT_EXPECTED_MOVE_BELOW_COST_X3"
                    : null;
            // Covers the exit-shaping variants, which accept every guarded sample that has a paper
            // exit.
            default -> null;
        };
    }

    /**
     * Rebuilds one baseline trade under a variant's exit rule. Only gross, barsHeld and exitReason
     * change. Fees, quantity, entry price, MFE and MAE come from the baseline unchanged, and every
     * other field is derived from these.
     */
    private SellVwapGuardExitCostReductionTradeDiagnostic transform(SellVwapGuardExitCostReductionVariant variant,
                                                                    Sample sample,
                                                                    long sequence) {
        EconomicRecoveryScaledTradeDiagnostic baseline = sample.baseline();
        BigDecimal quantity = value(baseline.plannedQuantity());
        BigDecimal baseGross = value(baseline.grossPnl());
        BigDecimal fees = value(baseline.totalFees());
        // The gross the trade would earn if closed exactly at its MFE; the exit-shaping variants
        // take a fraction of it as a floor under the baseline gross. Example: quantity 2 and MFE
        // 20 give 40.
        BigDecimal maxGrossFromMfe = quantity.multiply(value(baseline.mfe())).setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal gross = baseGross;
        long barsHeld = baseline.barsHeld();
        // A null baseline reason is replaced here, so exit-reason grouping never needs its UNKNOWN
        // fallback for trades built by this method.
        String exitReason = baseline.exitReason() == null ? "LAB_IMMEDIATE_HORIZON_EXIT" : baseline.exitReason();
        switch (variant) {
            case EXIT_BASELINE_CURRENT -> {
            }
            // Example: fees 8 and gross 10 give a ratio of 0.8, which is above 0.75. With
            // maxGrossFromMfe at 40 the floor is 18, so gross becomes 18, net becomes 10 and the
            // hold grows by two bars. At exactly 0.75 nothing changes.
            case EXIT_DELAYED_PROFIT_LOCK -> {
                if (feeRatio(fees, gross).compareTo(FEE_RATIO_0_75) > 0) {
                    gross = gross.max(maxGrossFromMfe.multiply(dec("0.45")).setScale(SCALE, RoundingMode.HALF_UP));
                    exitReason = "EXIT_DELAYED_PROFIT_LOCK_MIN_NET";
                    barsHeld += 2L;
                }
            }
            // Triggers when gross is below 1.25 times fees, negative gross included, and raises
            // gross to at least 35 percent of the MFE gross; max() means a larger baseline gross
            // is never reduced.
            case EXIT_NO_TINY_PROFIT_LOCK -> {
                if (gross.compareTo(fees.multiply(dec("1.25"))) < 0) {
                    gross = gross.max(maxGrossFromMfe.multiply(dec("0.35")).setScale(SCALE, RoundingMode.HALF_UP));
                    exitReason = "EXIT_NO_TINY_PROFIT_LOCK_HELD";
                    barsHeld += 2L;
                }
            }
            // Applies to every trade. Gross is raised to 60 percent of the MFE gross when that is
            // larger, but the holding time and exit reason change even when gross does not.
            case EXIT_WIDER_TAKE_PROFIT -> {
                gross = gross.max(maxGrossFromMfe.multiply(dec("0.60")).setScale(SCALE, RoundingMode.HALF_UP));
                exitReason = "EXIT_WIDER_TAKE_PROFIT";
                barsHeld += 4L;
            }
            // Replaces gross outright instead of taking a max. Example: fees 12 and gross 10 give
            // a ratio of 1.2, so gross becomes -4.2 and net becomes -16.2. The holding time is
            // capped at three bars and never lengthened.
            case EXIT_EARLY_KILL_FEE_RATIO_RISK -> {
                if (feeRatio(fees, gross).compareTo(FEE_RATIO_1_00) > 0) {
                    gross = fees.negate().multiply(dec("0.35")).setScale(SCALE, RoundingMode.HALF_UP);
                    exitReason = "EXIT_EARLY_KILL_FEE_RATIO_RISK";
                    barsHeld = Math.min(barsHeld, 3L);
                }
            }
            // Uses the baseline's MFE cost coverage ratio, not the candidate's. At 2.00 or above,
            // gross is floored at 75 percent of the MFE gross and six bars are added.
            case EXIT_HOLD_WINNERS_LONGER -> {
                if (value(baseline.mfeCostCoverageRatio()).compareTo(dec("2.00")) >= 0) {
                    gross = gross.max(maxGrossFromMfe.multiply(dec("0.75")).setScale(SCALE, RoundingMode.HALF_UP));
                    exitReason = "EXIT_HOLD_WINNERS_LONGER_BEARISH_INTACT";
                    barsHeld += 6L;
                }
            }
            // The filter variants keep the baseline trade unchanged; their only effect is which
            // samples reach this method.
            case EXIT_SKIP_LOW_GROSS_EDGE,
                 EXIT_REQUIRE_MIN_BREAK_EVEN_MULTIPLE,
                 EXIT_REJECT_IF_EXPECTED_MOVE_BELOW_COST_X2,
                 EXIT_REJECT_IF_EXPECTED_MOVE_BELOW_COST_X3 -> {
            }
        }
        // Net and the per-unit moves are computed after the switch, so every variant's adjusted
        // gross flows into them the same way.
        BigDecimal net = gross.subtract(fees).setScale(SCALE, RoundingMode.HALF_UP);
        // Per-unit moves are gross and fees divided by quantity, and a zero or missing quantity
        // makes both zero instead of throwing. Example: quantity 2, gross 10 and fees 4 give an
        // actual move of 5, a break-even of 2 and a capture ratio of 2.5.
        BigDecimal actualMove = divide(gross, quantity);
        BigDecimal breakEven = divide(fees, quantity);
        BigDecimal entryPrice = value(baseline.weightedAverageEntryPrice());
        // For a SELL, profit means the price fell, so the exit is the entry minus the captured
        // move. Entry 100 with a move of 5 gives 95, and a negative gross puts the exit above the
        // entry.
        BigDecimal exitPrice = entryPrice.subtract(actualMove).setScale(SCALE, RoundingMode.HALF_UP);
        // The trade id pads the sequence to four digits. Entry is the candle after the decision,
        // and exit is max(1, barsHeld) candles after it, both clamped to the last candle, so long
        // holds near the end of the data share the final timestamp.
        return new SellVwapGuardExitCostReductionTradeDiagnostic(
                variant.name(),
                "SELL5M-COST-" + variant.name() + "-" + String.format("%04d", sequence),
                timestamp(sample.candles(), sample.decisionIndex() + 1, sample.context().timestamp()),
                timestamp(sample.candles(), sample.decisionIndex() + (int) Math.max(1L, barsHeld), sample.context().timestamp()),
                entryPrice,
                exitPrice,
                barsHeld,
                gross,
                fees,
                net,
                feeRatio(fees, gross),
                value(baseline.mfe()),
                value(baseline.mae()),
                value(baseline.mfeAfterCost()),
                value(baseline.mfeCostCoverageRatio()),
                expectedMove(sample),
                breakEven,
                actualMove,
                divide(actualMove, breakEven),
                exitReason
        );
    }

    /**
     * Totals are summed per trade and the ratios come from the totals, so the variant fee ratio is
     * total fees over absolute total gross, not an average of per-trade ratios.
     */
    private SellVwapGuardExitCostReductionVariantReport aggregate(String variant,
                                                                  List<SellVwapGuardExitCostReductionTradeDiagnostic> trades,
                                                                  Map<String, Long> rejects) {
        BigDecimal net = sum(trades.stream().map(SellVwapGuardExitCostReductionTradeDiagnostic::netPnl).toList());
        BigDecimal gross = sum(trades.stream().map(SellVwapGuardExitCostReductionTradeDiagnostic::grossPnl).toList());
        BigDecimal fees = sum(trades.stream().map(SellVwapGuardExitCostReductionTradeDiagnostic::fees).toList());
        // Accepted is samples minus rejects, which matches trades.size() because every sample is
        // either rejected or traded. Map.copyOf makes the reject map unmodifiable and drops its
        // insertion order.
        return new SellVwapGuardExitCostReductionVariantReport(
                variant,
                samples.size(),
                samples.size() - rejects.values().stream().mapToLong(Long::longValue).sum(),
                rejects.values().stream().mapToLong(Long::longValue).sum(),
                trades.size(),
                net,
                gross,
                fees,
                trades.isEmpty() ? zero() : net.divide(BigDecimal.valueOf(trades.size()), SCALE, RoundingMode.HALF_UP),
                profitFactor(trades),
                feeRatio(fees, gross),
                winRate(trades),
                maxLoss(trades),
                maxDrawdown(trades),
                average(trades.stream().map(item -> BigDecimal.valueOf(item.barsHeld())).toList()),
                average(trades.stream().map(SellVwapGuardExitCostReductionTradeDiagnostic::grossPnl).toList()),
                average(trades.stream().map(SellVwapGuardExitCostReductionTradeDiagnostic::netPnl).toList()),
                average(trades.stream().map(SellVwapGuardExitCostReductionTradeDiagnostic::fees).toList()),
                average(trades.stream().map(SellVwapGuardExitCostReductionTradeDiagnostic::actualMoveCaptured).toList()),
                average(trades.stream().map(SellVwapGuardExitCostReductionTradeDiagnostic::breakEvenMoveRequired).toList()),
                average(trades.stream().map(SellVwapGuardExitCostReductionTradeDiagnostic::moveCaptureVsBreakEven).toList()),
                trades.stream().filter(item -> item.feeRatio().compareTo(FEE_RATIO_0_50) > 0).count(),
                trades.stream().filter(item -> item.feeRatio().compareTo(FEE_RATIO_0_75) > 0).count(),
                trades.stream().filter(item -> item.feeRatio().compareTo(FEE_RATIO_1_00) > 0).count(),
                exitReasonAggregation(trades),
                Map.copyOf(rejects)
        );
    }

    /**
     * Lists the baseline trades whose fees exceed absolute gross, each tagged with a cause from
     * highFeeReason().
     */
    private List<SellVwapGuardHighFeeTradeDiagnostic> highFeeTrades(List<SellVwapGuardExitCostReductionTradeDiagnostic> baseline) {
        return baseline.stream()
                .filter(item -> item.feeRatio().compareTo(FEE_RATIO_1_00) > 0)
                .map(item -> new SellVwapGuardHighFeeTradeDiagnostic(
                        item.tradeId(),
                        item.entryTimestamp(),
                        item.exitTimestamp(),
                        item.entryPrice(),
                        item.exitPrice(),
                        item.barsHeld(),
                        item.grossPnl(),
                        item.fees(),
                        item.netPnl(),
                        item.feeRatio(),
                        item.mfe(),
                        item.mae(),
                        item.mfeAfterCost(),
                        item.mfeCostCoverageRatio(),
                        item.expectedMoveAtEntry(),
                        item.breakEvenMoveRequired(),
                        item.actualMoveCaptured(),
                        item.exitReason(),
                        highFeeReason(item)
                ))
                .toList();
    }

    /**
     * Checks run in order and the first match wins: gross per unit below fees per unit, then a
     * capture ratio under 1.5, then an expected move under twice the break-even; anything left is
     * labelled structural.
     */
    private String highFeeReason(SellVwapGuardExitCostReductionTradeDiagnostic trade) {
        if (trade.actualMoveCaptured().compareTo(trade.breakEvenMoveRequired()) < 0) {
            return "ACTUAL_MOVE_BELOW_BREAK_EVEN";
        }
        if (trade.moveCaptureVsBreakEven().compareTo(dec("1.50")) < 0) {
            return "CAPTURED_MOVE_TOO_CLOSE_TO_BREAK_EVEN";
        }
        if (trade.expectedMoveAtEntry().compareTo(trade.breakEvenMoveRequired().multiply(dec("2.00"))) < 0) {
            return "EXPECTED_MOVE_BELOW_2X_BREAK_EVEN";
        }
        return "FEES_STRUCTURALLY_LARGE_VS_CAPTURED_GROSS";
    }

    /**
     * Best-of picks consider only variants with at least one trade and return NONE otherwise. On
     * equal values the earlier variant in enum order is kept, because Stream.max and min keep the
     * first of equal elements.
     */
    private SellVwapGuardExitCostReductionSummary summary(Map<String, SellVwapGuardExitCostReductionVariantReport> variants,
                                                          List<SellVwapGuardExitCostReductionTradeDiagnostic> baseline) {
        String bestNet = best(variants, Comparator.comparing(SellVwapGuardExitCostReductionVariantReport::netPnl));
        // Here the lowest fee ratio wins, the opposite direction from the other picks.
        String bestFee = variants.values().stream()
                .filter(item -> item.trades() > 0)
                .min(Comparator.comparing(SellVwapGuardExitCostReductionVariantReport::feeRatio))
                .map(SellVwapGuardExitCostReductionVariantReport::variant)
                .orElse("NONE");
        String bestExp = best(variants, Comparator.comparing(SellVwapGuardExitCostReductionVariantReport::expectancy));
        String bestPf = best(variants, Comparator.comparing(SellVwapGuardExitCostReductionVariantReport::profitFactor));
        // The cost check passes if any traded variant reaches the target, and the recommended next
        // step depends only on this flag, not on net results.
        boolean feeBelow = variants.values().stream().anyMatch(item -> item.trades() > 0 && item.feeRatio().compareTo(TARGET_FEE_RATIO) <= 0);
        // Variants without trades have zero net, so they never count as positive.
        boolean netPositive = variants.values().stream().anyMatch(item -> item.netPnl().compareTo(BigDecimal.ZERO) > 0);
        boolean costBlocks = !feeBelow;
        return new SellVwapGuardExitCostReductionSummary(
                bestNet,
                bestFee,
                bestExp,
                bestPf,
                feeBelow,
                netPositive,
                costBlocks,
                mainCauseOfHighFeeRatio(baseline),
                costBlocks ? "TEST_EXIT_HOLD_WINNERS_AND_EXPECTED_MOVE_FILTER_OUT_OF_SAMPLE" : "FORWARD_PAPER_SHADOW_SELECTED_EXIT_COST_VARIANT"
        );
    }

    /**
     * Counts causes among the baseline high-fee trades and returns the most frequent. Ties go to
     * the cause seen first, and with no high-fee trades the result is NO_HIGH_FEE_TRADES.
     */
    private String mainCauseOfHighFeeRatio(List<SellVwapGuardExitCostReductionTradeDiagnostic> baseline) {
        Map<String, Long> counts = highFeeTrades(baseline).stream()
                .collect(Collectors.groupingBy(
                        SellVwapGuardHighFeeTradeDiagnostic::whyFeeRatioWasHigh,
                        LinkedHashMap::new,
                        Collectors.counting()
                ));
        return counts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse("NO_HIGH_FEE_TRADES");
    }

    /**
     * Only classifier values that actually occur become keys, so every bucket here holds at least
     * one trade; fillBuckets() adds the empty bands later.
     */
    private Map<String, SellVwapGuardExitCostBucketAggregate> bucketBy(List<SellVwapGuardExitCostReductionTradeDiagnostic> trades,
                                                                       Function<SellVwapGuardExitCostReductionTradeDiagnostic, String> classifier) {
        Map<String, List<SellVwapGuardExitCostReductionTradeDiagnostic>> grouped = trades.stream()
                .collect(Collectors.groupingBy(classifier, LinkedHashMap::new, Collectors.toList()));
        Map<String, SellVwapGuardExitCostBucketAggregate> result = new LinkedHashMap<>();
        for (var entry : grouped.entrySet()) {
            List<SellVwapGuardExitCostReductionTradeDiagnostic> bucket = entry.getValue();
            BigDecimal net = sum(bucket.stream().map(SellVwapGuardExitCostReductionTradeDiagnostic::netPnl).toList());
            BigDecimal gross = sum(bucket.stream().map(SellVwapGuardExitCostReductionTradeDiagnostic::grossPnl).toList());
            BigDecimal fees = sum(bucket.stream().map(SellVwapGuardExitCostReductionTradeDiagnostic::fees).toList());
            result.put(entry.getKey(), new SellVwapGuardExitCostBucketAggregate(
                    bucket.size(),
                    net,
                    gross,
                    fees,
                    bucket.isEmpty() ? zero() : net.divide(BigDecimal.valueOf(bucket.size()), SCALE, RoundingMode.HALF_UP),
                    profitFactor(bucket),
                    feeRatio(fees, gross),
                    winRate(bucket)
            ));
        }
        return result;
    }

    /**
     * The output holds exactly the given keys in the given order; a key produced by a classifier
     * but missing from the list would be dropped.
     */
    private Map<String, SellVwapGuardExitCostBucketAggregate> fillBuckets(Map<String, SellVwapGuardExitCostBucketAggregate> buckets,
                                                                          List<String> keys) {
        Map<String, SellVwapGuardExitCostBucketAggregate> result = new LinkedHashMap<>();
        for (String key : keys) {
            result.put(key, buckets.getOrDefault(key, SellVwapGuardExitCostBucketAggregate.empty()));
        }
        return result;
    }

    /**
     * Lower bounds are inclusive up to 0.75, and the 75_100 band also includes exactly 1.00,
     * matching the strict above-1 test for high-fee trades. Example: 0.25 goes to 25_50 and 1.00
     * to 75_100. A zero gross gives ratio zero and lands in the lowest band.
     */
    private String feeRatioBucket(BigDecimal feeRatio) {
        if (feeRatio.compareTo(dec("0.25")) < 0) {
            return "FEE_RATIO_00_25";
        }
        if (feeRatio.compareTo(dec("0.50")) < 0) {
            return "FEE_RATIO_25_50";
        }
        if (feeRatio.compareTo(dec("0.75")) < 0) {
            return "FEE_RATIO_50_75";
        }
        if (feeRatio.compareTo(BigDecimal.ONE) <= 0) {
            return "FEE_RATIO_75_100";
        }
        return "FEE_RATIO_ABOVE_100";
    }

    /**
     * Upper bounds are inclusive, and values below 1 also fall in HELD_1_2.
     */
    private String barsHeldBucket(long barsHeld) {
        if (barsHeld <= 2) {
            return "HELD_1_2";
        }
        if (barsHeld <= 5) {
            return "HELD_3_5";
        }
        if (barsHeld <= 10) {
            return "HELD_6_10";
        }
        return "HELD_11_PLUS";
    }

    /**
     * The ratio is captured move over break-even move. Negative captures from losing trades fall
     * in BELOW_1X, and exactly 2.00 goes to BETWEEN_2X_3X.
     */
    private String moveCaptureBucket(BigDecimal ratio) {
        if (ratio.compareTo(BigDecimal.ONE) < 0) {
            return "BELOW_1X";
        }
        if (ratio.compareTo(dec("2.00")) < 0) {
            return "BETWEEN_1X_2X";
        }
        if (ratio.compareTo(dec("3.00")) < 0) {
            return "BETWEEN_2X_3X";
        }
        return "ABOVE_3X";
    }

    /**
     * Shared by the net, expectancy and profit-factor picks, which all prefer the highest value.
     */
    private String best(Map<String, SellVwapGuardExitCostReductionVariantReport> variants,
                        Comparator<SellVwapGuardExitCostReductionVariantReport> comparator) {
        return variants.values().stream()
                .filter(item -> item.trades() > 0)
                .max(comparator)
                .map(SellVwapGuardExitCostReductionVariantReport::variant)
                .orElse("NONE");
    }

    /**
     * Groups trades by exit reason in first-seen order and reports per-reason averages, win rate
     * and profit factor; a null reason is grouped as UNKNOWN.
     */
    private Map<String, ExitReasonCostAggregate> exitReasonAggregation(List<SellVwapGuardExitCostReductionTradeDiagnostic> trades) {
        Map<String, List<SellVwapGuardExitCostReductionTradeDiagnostic>> byReason = trades.stream()
                .collect(Collectors.groupingBy(item -> item.exitReason() == null ? "UNKNOWN" : item.exitReason(), LinkedHashMap::new, Collectors.toList()));
        Map<String, ExitReasonCostAggregate> result = new LinkedHashMap<>();
        byReason.forEach((reason, items) -> result.put(reason, new ExitReasonCostAggregate(
                items.size(),
                average(items.stream().map(SellVwapGuardExitCostReductionTradeDiagnostic::grossPnl).toList()),
                average(items.stream().map(SellVwapGuardExitCostReductionTradeDiagnostic::fees).toList()),
                average(items.stream().map(SellVwapGuardExitCostReductionTradeDiagnostic::netPnl).toList()),
                average(items.stream().map(SellVwapGuardExitCostReductionTradeDiagnostic::mfe).toList()),
                average(items.stream().map(SellVwapGuardExitCostReductionTradeDiagnostic::mae).toList()),
                average(items.stream().map(item -> BigDecimal.valueOf(item.barsHeld())).toList()),
                winRate(items),
                profitFactor(items)
        )));
        return result;
    }

    /**
     * Runs the simulator for this candidate and keeps only its immediate-baseline row. It returns
     * null when that row is missing, which report() later counts as no paper exit.
     */
    private EconomicRecoveryScaledTradeDiagnostic immediateBaselineDiagnostic(StrategyCandidate candidate,
                                                                              List<MarketData> candles,
                                                                              int decisionIndex,
                                                                              PaperTestConfig paperConfig,
                                                                              String timeframe) {
        return scaledEntrySimulator.simulateCandidateOpportunity(candidate, null, candles, decisionIndex, paperConfig, timeframe).stream()
                .filter(item -> EconomicRecoveryScaledEntryVariant.ECON_RECOVERY_ENTRY_IMMEDIATE_BASELINE.name().equals(item.variant()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Order matters for the reject counts: a sample that is too far from VWAP and also has no
     * positive MFE after cost is counted only under the distance reason. The distance reason
     * embeds the limit, so changing the constant also changes the reject key.
     */
    private GuardDecision vwapGuardDecision(Context context) {
        if (context.distanceFromVwapAtr().compareTo(VWAP_DISTANCE_ATR_EXTREME) >= 0) {
            return new GuardDecision(false, "SELL_5M_REJECT_VWAP_DISTANCE_EXTREME limitAtr=" + VWAP_DISTANCE_ATR_EXTREME);
        }
        // A missing MFE after cost has already become zero through value(), so it is rejected
        // here.
        if (context.mfeAfterCost().compareTo(BigDecimal.ZERO) <= 0) {
            return new GuardDecision(false, "SELL_5M_REJECT_NO_POSITIVE_MFE_AFTER_COST");
        }
        return new GuardDecision(true, "SELL_5M_VWAP_DISTANCE_GUARD_ACCEPT");
    }

    /**
     * Reads the decision candle with the index clamped into the list. Example: close 100, a
     * 20-candle VWAP of 98 and a 14-candle ATR of 0.8 give a distance of 2.5 ATR, which the guard
     * rejects. With zero ATR the distance is set to zero, so the guard's distance test cannot
     * reject.
     */
    private Context context(List<MarketData> candles, int decisionIndex, StrategyCandidate candidate) {
        MarketData candle = candles == null || candles.isEmpty()
                ? null
                : candles.get(Math.max(0, Math.min(decisionIndex, candles.size() - 1)));
        BigDecimal price = candle == null ? zero() : value(candle.getClose());
        BigDecimal vwap = vwap(candles, decisionIndex, 20);
        BigDecimal atr = atr(candles, decisionIndex, 14);
        BigDecimal distanceAtr = atr.compareTo(BigDecimal.ZERO) <= 0
                ? zero()
                : price.subtract(vwap).abs().divide(atr, SCALE, RoundingMode.HALF_UP);
        // The timestamp is null when there are no candles, and it then serves as the fallback that
        // transform() passes to timestamp().
        return new Context(distanceAtr, value(candidate.getMfeAfterCost()), candle == null ? null : candle.getTimestamp());
    }

    /**
     * Prefers the candidate's expected move and falls back to its MFE points when the expected
     * move is missing, zero or negative.
     */
    private BigDecimal expectedMove(Sample sample) {
        BigDecimal expected = value(sample.candidate().getExpectedMovePoints());
        return expected.compareTo(BigDecimal.ZERO) > 0 ? expected : value(sample.candidate().getMfePoints());
    }

    /**
     * Volume-weighted mean of closes over up to lookback candles ending at the clamped decision
     * index. Example: closes 10 and 12 with volumes 1 and 3 give (10 + 36) / 4 = 11.5. With zero
     * total volume it falls back to the plain mean of closes, so it never divides by zero.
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
     * Mean of high minus low over up to lookback candles ending at the clamped index. The previous
     * close is not used, so gaps between candles are ignored. Example: ranges 1, 2 and 3 give 2.
     * The window always holds at least one candle, so the divisor is never zero.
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
     * Clamps the index into the list, so indexes past the end return the last candle's timestamp;
     * the fallback is used only when there are no candles.
     */
    private Instant timestamp(List<MarketData> candles, int index, Instant fallback) {
        if (candles == null || candles.isEmpty()) {
            return fallback;
        }
        return candles.get(Math.max(0, Math.min(index, candles.size() - 1))).getTimestamp();
    }

    /**
     * An exact, case-sensitive name match on either scenario; any other scenario, or a null one,
     * makes record() a no-op.
     */
    private boolean isExitCostReductionScenario(PaperTestScenario scenario) {
        return scenario != null && (
                "sell_5m_vwap_guard_exit_cost_reduction_shadow".equals(scenario.name())
                        || "sell_5m_vwap_guard_promotion_readiness_report".equals(scenario.name())
        );
    }

    /**
     * Sum of winning net over the absolute sum of losing net. Example: wins 30 and losses 10 give
     * 3. With no losing trades the wins total is returned as is, so an all-winning set reports 30,
     * and an empty set reports zero.
     */
    private BigDecimal profitFactor(List<SellVwapGuardExitCostReductionTradeDiagnostic> trades) {
        BigDecimal wins = sum(trades.stream()
                .map(SellVwapGuardExitCostReductionTradeDiagnostic::netPnl)
                .filter(item -> value(item).compareTo(BigDecimal.ZERO) > 0)
                .toList());
        BigDecimal losses = sum(trades.stream()
                .map(SellVwapGuardExitCostReductionTradeDiagnostic::netPnl)
                .filter(item -> value(item).compareTo(BigDecimal.ZERO) < 0)
                .map(BigDecimal::abs)
                .toList());
        return losses.compareTo(BigDecimal.ZERO) <= 0
                ? wins
                : wins.divide(losses, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Share of trades with positive net, as a fraction from 0 to 1 rather than a percentage;
     * break-even trades count as non-wins. Example: 3 wins out of 4 give 0.75.
     */
    private BigDecimal winRate(List<SellVwapGuardExitCostReductionTradeDiagnostic> trades) {
        if (trades.isEmpty()) {
            return zero();
        }
        long wins = trades.stream()
                .filter(item -> value(item.netPnl()).compareTo(BigDecimal.ZERO) > 0)
                .count();
        return BigDecimal.valueOf(wins).divide(BigDecimal.valueOf(trades.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * The most negative single net, capped at zero, so a set with no losing trade, or no trades at
     * all, reports zero rather than a positive value.
     */
    private BigDecimal maxLoss(List<SellVwapGuardExitCostReductionTradeDiagnostic> trades) {
        return trades.stream()
                .map(SellVwapGuardExitCostReductionTradeDiagnostic::netPnl)
                .map(this::value)
                .min(BigDecimal::compareTo)
                .orElse(zero())
                .min(BigDecimal.ZERO)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Walks trades in list order, which is sample order, and tracks cumulative net against its
     * running peak, starting from zero. Example: nets +5, -8 and +2 give equity 5, -3 and -1 with
     * a peak of 5, so the deepest fall is 8, returned as -8.
     */
    private BigDecimal maxDrawdown(List<SellVwapGuardExitCostReductionTradeDiagnostic> trades) {
        BigDecimal equity = zero();
        BigDecimal peak = zero();
        BigDecimal max = zero();
        for (SellVwapGuardExitCostReductionTradeDiagnostic trade : trades) {
            equity = equity.add(value(trade.netPnl())).setScale(SCALE, RoundingMode.HALF_UP);
            peak = peak.max(equity);
            max = max.max(peak.subtract(equity));
        }
        return max.negate().setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Absolute fees over absolute gross. Example: fees 4 and gross -8 give 0.5. A zero gross
     * returns zero instead of dividing, so such trades fall in the lowest fee band and never count
     * as high-fee.
     */
    private BigDecimal feeRatio(BigDecimal fees, BigDecimal gross) {
        BigDecimal absoluteGross = value(gross).abs();
        if (absoluteGross.compareTo(BigDecimal.ZERO) <= 0) {
            return zero();
        }
        return value(fees).abs().divide(absoluteGross, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Null lists count as empty and null elements as zero; an empty list averages to zero.
     */
    private BigDecimal average(List<BigDecimal> values) {
        List<BigDecimal> safe = values == null ? List.of() : values.stream().map(this::value).toList();
        if (safe.isEmpty()) {
            return zero();
        }
        return sum(safe).divide(BigDecimal.valueOf(safe.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Null entries add zero, and the result is always at scale 8, including for an empty list.
     */
    private BigDecimal sum(List<BigDecimal> values) {
        return (values == null ? List.<BigDecimal>of() : values).stream()
                .map(this::value)
                .reduce(zero(), BigDecimal::add)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Returns zero for a zero or null denominator instead of throwing ArithmeticException, so
     * per-unit and ratio fields stay defined when quantity or fees are zero.
     */
    private BigDecimal divide(BigDecimal numerator, BigDecimal denominator) {
        BigDecimal safeDenominator = value(denominator);
        if (safeDenominator.compareTo(BigDecimal.ZERO) == 0) {
            return zero();
        }
        return value(numerator).divide(safeDenominator, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Most inputs pass through here, which turns null into zero and brings values to scale 8, so
     * stored values share that scale even when their sources used another.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? zero() : value.setScale(SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Static so the constant fields can use it during class initialisation; it parses exact
     * decimal text, which avoids binary floating-point error.
     */
    private static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    /**
     * One recorded candidate with everything report() needs, fixed at record() time.
     */
    private record Sample(StrategyCandidate candidate,
                          Context context,
                          EconomicRecoveryScaledTradeDiagnostic baseline,
                          List<MarketData> candles,
                          int decisionIndex) {
    }

    /**
     * Inputs to the VWAP guard, plus the decision candle's time as a timestamp fallback.
     */
    private record Context(BigDecimal distanceFromVwapAtr,
                           BigDecimal mfeAfterCost,
                           Instant timestamp) {
    }

    private record GuardDecision(boolean accepted, String reason) {
    }

    /**
     * Trades and reject counts for one variant, passed from evaluateVariant() to aggregate().
     */
    private record VariantResult(List<SellVwapGuardExitCostReductionTradeDiagnostic> trades,
                                 Map<String, Long> rejects) {
    }
}
