/*
 * Collects eligible SELL candidates during paper-test scenarios and replays each one's
 * immediate-baseline trade under several exit variants that hold winners longer, then reports how
 * those variants perform in and out of sample. record runs per decision point and accumulates
 * deduplicated samples, each with its VWAP/ATR context and baseline simulation. report later sorts
 * them by time, labels backward and forward out-of-sample edges and walk-forward splits, and keeps
 * only accepted samples. It then derives one trade diagnostic per variant and aggregates them per
 * window, per split and overall. The shared state is the seen-id set and the sample list, which
 * only grow; report reads them without clearing.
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
import java.util.stream.Collectors;

/**
 * Holds state between calls: each record call appends samples, and report can be called any number
 * of times over everything recorded so far, since it only reads that state.
 */
public class SellVwapGuardHoldWinnersRobustnessAuditor {

    /**
     * Every BigDecimal produced here is normalized to this scale with HALF_UP rounding, so stored
     * values and ratios share eight decimal places.
     */
    private static final int SCALE = 8;
    /**
     * Serves two gates: below 15 recorded samples no out-of-sample edges are carved, and the
     * report is flagged as having insufficient out-of-sample data.
     */
    private static final int MIN_OOS_SAMPLE_CANDIDATES = 15;
    /**
     * Samples whose close sits this many ATRs or more from VWAP are excluded from the diagnostics
     * entirely.
     */
    private static final BigDecimal VWAP_DISTANCE_ATR_EXTREME = new BigDecimal("2.50");
    /**
     * Ceiling on the pooled out-of-sample fee-to-gross ratio that the hold-longer variant must
     * meet to count as generalizing.
     */
    private static final BigDecimal TARGET_FEE_RATIO = new BigDecimal("0.60");

    private final EconomicRecoveryPromotionPolicy economicRecoveryPolicy =
            new EconomicRecoveryPromotionPolicy();
    private final EconomicRecoveryScaledEntrySimulator scaledEntrySimulator =
            new EconomicRecoveryScaledEntrySimulator();

    /**
     * Candidate ids already considered; an id stays here once seen even if the candidate is then
     * rejected for side or eligibility, so repeats of it are skipped in later calls too.
     */
    private final Set<String> seenCandidates = new HashSet<>();
    /**
     * Recorded samples in arrival order; report sorts them into a new list and leaves this one as
     * it is.
     */
    private final List<Sample> samples = new ArrayList<>();

    public void record(
            PaperTestScenario scenario,
            AgentConfig config,
            List<CandidateOutcomeDiagnostics> outcomes,
            IndicatorResult indicators,
            List<MarketData> candles,
            int decisionIndex,
            PaperTestConfig paperConfig,
            String timeframe) {
        // Only the two robustness scenario names activate recording; any other scenario, or a null
        // or empty outcome list, leaves the state untouched.
        if (!isHoldWinnersRobustnessScenario(scenario) || outcomes == null || outcomes.isEmpty()) {
            return;
        }

        for (CandidateOutcomeDiagnostics outcome : outcomes) {
            StrategyCandidate candidate = StrategyCandidate.fromOutcome(outcome);
            // The checks run in order: the id must be non-null before it is added to the set, and
            // Set.add returning false marks a duplicate. Side and policy checks come after the
            // add, which is why a rejected id still counts as seen.
            if (candidate == null
                    || candidate.getCandidateId() == null
                    || !seenCandidates.add(candidate.getCandidateId())
                    || candidate.getSide() != SignalType.SELL
                    || !economicRecoveryPolicy.isEligible(candidate)) {
                continue;
            }

            Context context = context(candles, decisionIndex, candidate);
            // The baseline can be null when the simulator yields no immediate-baseline entry; the
            // sample is stored anyway and dropped later by accepted.
            EconomicRecoveryScaledTradeDiagnostic baseline = immediateBaselineDiagnostic(
                    candidate,
                    candles,
                    decisionIndex,
                    paperConfig,
                    timeframe
            );
            // Each sample keeps the candle list and decision index so that entry and exit
            // timestamps can be looked up when the report is built.
            samples.add(new Sample(candidate, context, baseline, candles, decisionIndex));
        }
    }

    public SellVwapGuardHoldWinnersRobustnessReport report() {
        // With nothing recorded the result is the empty report rather than one with zero-trade
        // rows.
        if (samples.isEmpty()) {
            return SellVwapGuardHoldWinnersRobustnessReport.empty();
        }

        // Windows and splits are assigned over all recorded samples, before acceptance filtering,
        // so the out-of-sample edges and the insufficiency check count samples that may later
        // produce no diagnostics.
        List<WindowedSample> windowed = assignWindows(samples);
        boolean insufficient = insufficientOutOfSampleData(windowed);
        // Diagnostics stay in the chronological order of the windowed list, which the drawdown
        // walk in aggregate relies on.
        List<SellVwapGuardHoldWinnersTradeDiagnostic> diagnostics = tradeDiagnostics(windowed);
        Map<String, Map<String, SellVwapGuardHoldWinnersRobustnessVariantReport>> windows =
                windowReports(diagnostics);
        Map<String, Map<String, SellVwapGuardHoldWinnersRobustnessVariantReport>> splits =
                splitReports(diagnostics);
        SellVwapGuardHoldWinnersRobustnessSummary summary =
                summary(insufficient, diagnostics, windows);

        return new SellVwapGuardHoldWinnersRobustnessReport(
                "SELL_5M_VWAP_GUARD_HOLD_WINNERS_ROBUSTNESS_SHADOW",
                samples.size(),
                insufficient,
                windows,
                splits,
                diagnostics,
                summary
        );
    }

    /**
     * Emits one diagnostic per variant for every accepted sample, so N accepted samples give N
     * times the number of variants.
     */
    private List<SellVwapGuardHoldWinnersTradeDiagnostic> tradeDiagnostics(List<WindowedSample> windowed) {
        List<SellVwapGuardHoldWinnersTradeDiagnostic> diagnostics = new ArrayList<>();
        Map<String, Long> counters = new LinkedHashMap<>();

        for (WindowedSample sample : windowed) {
            if (!accepted(sample.sample())) {
                continue;
            }
            for (SellVwapGuardHoldWinnersRobustnessVariant variant
                    : SellVwapGuardHoldWinnersRobustnessVariant.values()) {
                // One counter per variant name, so each variant's trades are numbered 1, 2, 3 in
                // time order independently of the others.
                long sequence = counters.merge(variant.name(), 1L, Long::sum);
                diagnostics.add(transform(variant, sample, sequence));
            }
        }
        return diagnostics;
    }

    /**
     * Rebuilds the baseline trade under one exit variant: gross starts at the baseline gross and a
     * variant may raise it to a fraction of the best gross implied by the MFE, never lower it,
     * while fees stay the baseline fees.
     */
    private SellVwapGuardHoldWinnersTradeDiagnostic transform(
            SellVwapGuardHoldWinnersRobustnessVariant variant,
            WindowedSample windowed,
            long sequence) {
        Sample sample = windowed.sample();
        EconomicRecoveryScaledTradeDiagnostic baseline = sample.baseline();
        BigDecimal quantity = value(baseline.plannedQuantity());
        BigDecimal fees = value(baseline.totalFees());
        BigDecimal baselineGross = value(baseline.grossPnl());
        BigDecimal baselineNet = value(baseline.netPnl());
        // Best gross the trade could have booked: quantity times per-unit MFE. Example: quantity 2
        // and MFE 1.5 give 3.0.
        BigDecimal maxGrossFromMfe = quantity.multiply(value(baseline.mfe()))
                .setScale(SCALE, RoundingMode.HALF_UP);

        BigDecimal gross = baselineGross;
        long barsHeld = baseline.barsHeld();
        String exitReason = baseline.exitReason() == null ? "LAB_IMMEDIATE_HORIZON_EXIT"
                : baseline.exitReason();
        boolean givebackCap = false;
        boolean structureInvalidation = false;

        // Each variant takes a max, so it can only keep or raise gross. Tracing quantity 2, MFE
        // 1.5 (maximum 3.0), baseline gross 1.0 and fees 0.9: hold-longer gives max(1.0, 2.25) =
        // 2.25, conservative 1.80, aggressive 2.70, or 1.50 if invalidated.
        switch (variant) {
            case EXIT_BASELINE_CURRENT -> {
            }
            // Applies only when fees exceed 75% of gross; in the example 0.9 / 1.0 = 0.90
            // qualifies, so gross becomes max(1.0, 1.35) = 1.35 and two bars are added. Otherwise
            // the trade stays the baseline and barsHeld is unchanged.
            case EXIT_DELAYED_PROFIT_LOCK -> {
                if (feeRatio(fees, gross).compareTo(new BigDecimal("0.75")) > 0) {
                    gross = gross.max(capture(maxGrossFromMfe, "0.45"));
                    exitReason = "EXIT_DELAYED_PROFIT_LOCK_MIN_NET";
                    barsHeld += 2L;
                }
            }
            case EXIT_HOLD_WINNERS_LONGER -> {
                gross = gross.max(capture(maxGrossFromMfe, "0.75"));
                exitReason = "EXIT_HOLD_WINNERS_LONGER_BEARISH_INTACT";
                barsHeld += 6L;
            }
            case EXIT_HOLD_WINNERS_LONGER_CONSERVATIVE -> {
                gross = gross.max(capture(maxGrossFromMfe, "0.60"));
                exitReason = "EXIT_HOLD_WINNERS_LONGER_CONSERVATIVE";
                barsHeld += 3L;
            }
            case EXIT_HOLD_WINNERS_LONGER_AGGRESSIVE -> {
                boolean invalidated = structureInvalidated(sample);
                gross = gross.max(capture(maxGrossFromMfe, invalidated ? "0.50" : "0.90"));
                exitReason = invalidated
                        ? "EXIT_AGGRESSIVE_OVERHOLD_STRUCTURE_FADED"
                        : "EXIT_HOLD_WINNERS_LONGER_AGGRESSIVE";
                barsHeld += 10L;
                structureInvalidation = invalidated;
            }
            // In the example giveback is (3.0 - 1.0) / 3.0 = 0.67, above 0.35, so the cap
            // triggers: gross becomes 0.65 x 3.0 = 1.95 and four bars are added instead of six.
            case EXIT_HOLD_WINNERS_WITH_GIVEBACK_CAP -> {
                givebackCap = givebackExceeded(baseline);
                gross = gross.max(capture(maxGrossFromMfe, givebackCap ? "0.65" : "0.75"));
                exitReason = givebackCap ? "EXIT_GIVEBACK_CAP_AFTER_MFE"
                        : "EXIT_HOLD_WINNERS_GIVEBACK_CAP_BEARISH_INTACT";
                barsHeld += givebackCap ? 4L : 6L;
            }
            // Invalidation lowers the capture to 55% and the added hold to three bars; otherwise
            // this matches plain hold-longer at 75% and six bars.
            case EXIT_HOLD_WINNERS_WITH_STRUCTURE_INVALIDATION -> {
                structureInvalidation = structureInvalidated(sample);
                gross = gross.max(capture(maxGrossFromMfe, structureInvalidation ? "0.55" : "0.75"));
                exitReason = structureInvalidation
                        ? "EXIT_STRUCTURE_INVALIDATION_VWAP_OR_RANGE_RECOVERY"
                        : "EXIT_STRUCTURE_VALID_HELD_WINNER";
                barsHeld += structureInvalidation ? 3L : 6L;
            }
        }

        // Net uses the unchanged baseline fees, so longer holds carry no extra cost; in the
        // example 2.25 - 0.9 = 1.35.
        BigDecimal net = gross.subtract(fees).setScale(SCALE, RoundingMode.HALF_UP);
        // Per-unit move captured; divide returns zero when quantity is zero, which leaves the exit
        // price equal to the entry.
        BigDecimal actualMove = divide(gross, quantity);
        BigDecimal entryPrice = value(baseline.weightedAverageEntryPrice());
        // Short trade: the exit sits below the entry by the per-unit captured move.
        BigDecimal exitPrice = entryPrice.subtract(actualMove).setScale(SCALE, RoundingMode.HALF_UP);
        // A negative MFE gross is floored at zero, and a zero denominator makes divide return zero
        // for the capture and giveback percentages instead of failing.
        BigDecimal mfeGross = maxGrossFromMfe.max(BigDecimal.ZERO);
        BigDecimal capturePercent = divide(gross.max(BigDecimal.ZERO), mfeGross);
        BigDecimal giveback = mfeGross.subtract(gross).max(BigDecimal.ZERO)
                .setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal givebackPercent = divide(giveback, mfeGross);
        // A trade counts as held longer only for a non-baseline variant that added bars to a
        // baseline winner; delayed-lock with a low fee ratio adds none and so never counts. The
        // improved, damaged and turned-loser flags all hinge on this one.
        boolean heldLonger = variant != SellVwapGuardHoldWinnersRobustnessVariant.EXIT_BASELINE_CURRENT
                && barsHeld > baseline.barsHeld()
                && baselineNet.compareTo(BigDecimal.ZERO) > 0;
        boolean turnedLoser = heldLonger
                && baselineNet.compareTo(BigDecimal.ZERO) > 0
                && net.compareTo(BigDecimal.ZERO) < 0;
        boolean improved = heldLonger && net.compareTo(baselineNet) > 0;
        boolean damaged = heldLonger && net.compareTo(baselineNet) < 0;

        // The trade id joins the variant name and the zero-padded per-variant sequence, so
        // sequence 7 gives suffix 0007. Entry time is the candle after the decision and exit time
        // is barsHeld candles after it, at least one, both clamped to the last candle; the context
        // timestamp is used only when no candles exist.
        return new SellVwapGuardHoldWinnersTradeDiagnostic(
                variant.name(),
                windowed.windowLabel(),
                windowed.splitId(),
                "SELL5M-HOLD-" + variant.name() + "-" + String.format("%04d", sequence),
                timestamp(sample.candles(), sample.decisionIndex() + 1, sample.context().timestamp()),
                timestamp(sample.candles(), sample.decisionIndex() + (int) Math.max(1L, barsHeld),
                        sample.context().timestamp()),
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
                capturePercent,
                giveback,
                givebackPercent,
                baselineNet,
                heldLonger,
                turnedLoser,
                improved,
                damaged,
                givebackCap,
                structureInvalidation,
                exitReason
        );
    }

    /**
     * Always returns all three window labels in a fixed order, even a window with no trades, so
     * consumers get the same shape each time.
     */
    private Map<String, Map<String, SellVwapGuardHoldWinnersRobustnessVariantReport>> windowReports(
            List<SellVwapGuardHoldWinnersTradeDiagnostic> diagnostics) {
        Map<String, List<SellVwapGuardHoldWinnersTradeDiagnostic>> byWindow = diagnostics.stream()
                .collect(Collectors.groupingBy(SellVwapGuardHoldWinnersTradeDiagnostic::windowLabel,
                        LinkedHashMap::new,
                        Collectors.toList()));
        Map<String, Map<String, SellVwapGuardHoldWinnersRobustnessVariantReport>> result = new LinkedHashMap<>();
        for (String label : List.of("OOS_BACKWARD", "IN_SAMPLE", "OOS_FORWARD")) {
            result.put(label, variantReports(label, byWindow.getOrDefault(label, List.of())));
        }
        return result;
    }

    private Map<String, Map<String, SellVwapGuardHoldWinnersRobustnessVariantReport>> splitReports(
            List<SellVwapGuardHoldWinnersTradeDiagnostic> diagnostics) {
        // Samples without walk-forward splits carry NO_SPLIT and are left out, so with fewer than
        // ten recorded samples this map is empty.
        Map<String, List<SellVwapGuardHoldWinnersTradeDiagnostic>> bySplit = diagnostics.stream()
                .filter(item -> item.splitId() != null && !"NO_SPLIT".equals(item.splitId()))
                .collect(Collectors.groupingBy(SellVwapGuardHoldWinnersTradeDiagnostic::splitId,
                        LinkedHashMap::new,
                        Collectors.toList()));
        Map<String, Map<String, SellVwapGuardHoldWinnersRobustnessVariantReport>> result = new LinkedHashMap<>();
        bySplit.forEach((split, trades) -> result.put(split, variantReports(split, trades)));
        return result;
    }

    /**
     * Fills a row for every variant in enum order; a variant absent from the list still gets an
     * aggregate with zero trades and zero metrics.
     */
    private Map<String, SellVwapGuardHoldWinnersRobustnessVariantReport> variantReports(
            String label,
            List<SellVwapGuardHoldWinnersTradeDiagnostic> diagnostics) {
        Map<String, SellVwapGuardHoldWinnersRobustnessVariantReport> result = new LinkedHashMap<>();
        Map<String, List<SellVwapGuardHoldWinnersTradeDiagnostic>> byVariant = diagnostics.stream()
                .collect(Collectors.groupingBy(SellVwapGuardHoldWinnersTradeDiagnostic::variant,
                        LinkedHashMap::new,
                        Collectors.toList()));
        for (SellVwapGuardHoldWinnersRobustnessVariant variant
                : SellVwapGuardHoldWinnersRobustnessVariant.values()) {
            result.put(variant.name(), aggregate(label, variant.name(),
                    byVariant.getOrDefault(variant.name(), List.of())));
        }
        return result;
    }

    /**
     * Folds one group of trades into totals, averages, rates and per-exit-reason breakdowns; every
     * helper it calls maps null values to zero and an empty list to zeros.
     */
    private SellVwapGuardHoldWinnersRobustnessVariantReport aggregate(
            String label,
            String variant,
            List<SellVwapGuardHoldWinnersTradeDiagnostic> trades) {
        BigDecimal net = sum(trades.stream().map(SellVwapGuardHoldWinnersTradeDiagnostic::netPnl).toList());
        BigDecimal gross = sum(trades.stream().map(SellVwapGuardHoldWinnersTradeDiagnostic::grossPnl).toList());
        BigDecimal fees = sum(trades.stream().map(SellVwapGuardHoldWinnersTradeDiagnostic::fees).toList());

        // Average net per trade is zero for an empty group rather than a division by zero, and the
        // fee-heavy count covers trades whose fees exceed their gross in magnitude.
        return new SellVwapGuardHoldWinnersRobustnessVariantReport(
                label,
                variant,
                trades.size(),
                net,
                gross,
                fees,
                trades.isEmpty() ? zero() : net.divide(BigDecimal.valueOf(trades.size()), SCALE,
                        RoundingMode.HALF_UP),
                profitFactor(trades),
                feeRatio(fees, gross),
                winRate(trades),
                maxLoss(trades),
                maxDrawdown(trades),
                average(trades.stream().map(item -> BigDecimal.valueOf(item.barsHeld())).toList()),
                average(trades.stream().map(SellVwapGuardHoldWinnersTradeDiagnostic::mfeAfterCost).toList()),
                average(trades.stream().map(SellVwapGuardHoldWinnersTradeDiagnostic::mfeCapturedPercent).toList()),
                average(trades.stream().map(SellVwapGuardHoldWinnersTradeDiagnostic::givebackPercent).toList()),
                trades.stream().filter(item -> item.feeRatio().compareTo(BigDecimal.ONE) > 0).count(),
                exitReasonAggregation(trades),
                average(trades.stream().map(SellVwapGuardHoldWinnersTradeDiagnostic::mfe).toList()),
                average(trades.stream().map(SellVwapGuardHoldWinnersTradeDiagnostic::grossPnl).toList()),
                average(trades.stream().map(SellVwapGuardHoldWinnersTradeDiagnostic::mfeCapturedPercent).toList()),
                average(trades.stream().map(SellVwapGuardHoldWinnersTradeDiagnostic::givebackFromMfe).toList()),
                trades.stream().filter(SellVwapGuardHoldWinnersTradeDiagnostic::winnerHeldLonger).count(),
                trades.stream().filter(SellVwapGuardHoldWinnersTradeDiagnostic::winnerTurnedLoser).count(),
                trades.stream().filter(SellVwapGuardHoldWinnersTradeDiagnostic::winnerImprovedByHolding).count(),
                trades.stream().filter(SellVwapGuardHoldWinnersTradeDiagnostic::winnerDamagedByHolding).count()
        );
    }

    /**
     * Judges the variants on the pooled out-of-sample trades, both edges together, while
     * holdGeneralizes also needs each edge to be positive on its own.
     */
    private SellVwapGuardHoldWinnersRobustnessSummary summary(
            boolean insufficient,
            List<SellVwapGuardHoldWinnersTradeDiagnostic> diagnostics,
            Map<String, Map<String, SellVwapGuardHoldWinnersRobustnessVariantReport>> windows) {
        Map<String, SellVwapGuardHoldWinnersRobustnessVariantReport> overall = variantReports("OVERALL", diagnostics);
        // With fewer than 15 samples every trade is IN_SAMPLE, so this list is empty, every OOS
        // row has zero trades and bestOos becomes NONE.
        List<SellVwapGuardHoldWinnersTradeDiagnostic> oos = diagnostics.stream()
                .filter(item -> !"IN_SAMPLE".equals(item.windowLabel()))
                .toList();
        Map<String, SellVwapGuardHoldWinnersRobustnessVariantReport> oosReports =
                variantReports("OOS_COMBINED", oos);

        String bestOverall = bestVariant(overall);
        String bestOos = bestVariant(oosReports);
        SellVwapGuardHoldWinnersRobustnessVariantReport hold = oosReports.get(
                SellVwapGuardHoldWinnersRobustnessVariant.EXIT_HOLD_WINNERS_LONGER.name());
        SellVwapGuardHoldWinnersRobustnessVariantReport conservative = oosReports.get(
                SellVwapGuardHoldWinnersRobustnessVariant.EXIT_HOLD_WINNERS_LONGER_CONSERVATIVE.name());
        SellVwapGuardHoldWinnersRobustnessVariantReport aggressive = oosReports.get(
                SellVwapGuardHoldWinnersRobustnessVariant.EXIT_HOLD_WINNERS_LONGER_AGGRESSIVE.name());
        SellVwapGuardHoldWinnersRobustnessVariantReport giveback = oosReports.get(
                SellVwapGuardHoldWinnersRobustnessVariant.EXIT_HOLD_WINNERS_WITH_GIVEBACK_CAP.name());
        SellVwapGuardHoldWinnersRobustnessVariantReport structure = oosReports.get(
                SellVwapGuardHoldWinnersRobustnessVariant.EXIT_HOLD_WINNERS_WITH_STRUCTURE_INVALIDATION.name());

        // All conditions must hold: some trades, positive pooled net, fee ratio at most 0.60, and
        // positive net in the backward and the forward window separately.
        boolean holdGeneralizes = hold != null
                && hold.trades() > 0L
                && hold.netPnl().compareTo(BigDecimal.ZERO) > 0
                && hold.feeRatio().compareTo(TARGET_FEE_RATIO) <= 0
                && positiveWindow(windows, "OOS_BACKWARD", SellVwapGuardHoldWinnersRobustnessVariant.EXIT_HOLD_WINNERS_LONGER)
                && positiveWindow(windows, "OOS_FORWARD", SellVwapGuardHoldWinnersRobustnessVariant.EXIT_HOLD_WINNERS_LONGER);
        // Drawdowns and losses are stored as non-positive numbers, so they are compared by
        // absolute size; a magnitude no larger than hold-longer's counts as safer.
        boolean conservativeSafer = conservative != null
                && hold != null
                && conservative.netPnl().compareTo(BigDecimal.ZERO) > 0
                && conservative.maxDrawdown().abs().compareTo(hold.maxDrawdown().abs()) <= 0
                && conservative.maxLoss().abs().compareTo(hold.maxLoss().abs()) <= 0;
        // Flags overholding when aggressive turns or damages more winners than hold-longer, or
        // simply ends with less net.
        boolean aggressiveOverholds = aggressive != null
                && hold != null
                && (aggressive.winnersTurnedLosersCount() > hold.winnersTurnedLosersCount()
                || aggressive.winnersDamagedByHoldingCount() > hold.winnersDamagedByHoldingCount()
                || aggressive.netPnl().compareTo(hold.netPnl()) < 0);
        boolean givebackImproves = giveback != null
                && hold != null
                && giveback.netPnl().compareTo(BigDecimal.ZERO) > 0
                && giveback.maxDrawdown().abs().compareTo(hold.maxDrawdown().abs()) <= 0
                && giveback.feeRatio().compareTo(hold.feeRatio()) <= 0;
        boolean structureImproves = structure != null
                && hold != null
                && structure.netPnl().compareTo(BigDecimal.ZERO) > 0
                && structure.maxDrawdown().abs().compareTo(hold.maxDrawdown().abs()) <= 0
                && structure.feeRatio().compareTo(hold.feeRatio()) <= 0;
        // Insufficient data takes precedence over the hold-longer verdict.
        String risk = insufficient
                ? "HIGH_INSUFFICIENT_OOS"
                : holdGeneralizes ? "LOW" : "MEDIUM_NEEDS_MORE_FORWARD_SAMPLE";

        return new SellVwapGuardHoldWinnersRobustnessSummary(
                bestOverall,
                bestOos,
                holdGeneralizes,
                conservativeSafer,
                aggressiveOverholds,
                givebackImproves,
                structureImproves,
                risk,
                holdGeneralizes
                        ? "FORWARD_PAPER_SHADOW_HOLD_WINNERS_WITH_STRUCTURE_AND_GIVEBACK_AUDIT"
                        : "EXPAND_OOS_SAMPLE_BEFORE_PROMOTING_EXIT_HOLD_WINNERS"
        );
    }

    /**
     * A window counts only when it has trades and strictly positive net; an unknown label falls
     * back to an empty map and fails.
     */
    private boolean positiveWindow(
            Map<String, Map<String, SellVwapGuardHoldWinnersRobustnessVariantReport>> windows,
            String label,
            SellVwapGuardHoldWinnersRobustnessVariant variant) {
        SellVwapGuardHoldWinnersRobustnessVariantReport report = windows.getOrDefault(label, Map.of())
                .get(variant.name());
        return report != null
                && report.trades() > 0L
                && report.netPnl().compareTo(BigDecimal.ZERO) > 0;
    }

    // Sorts samples by time; the earliest and latest edges become out-of-sample windows
    // and the whole sequence is cut into walk-forward splits.
    private List<WindowedSample> assignWindows(List<Sample> raw) {
        // Samples without a timestamp sort as the epoch, so they land at the start and fall into
        // the backward edge when edges exist.
        List<Sample> sorted = raw.stream()
                .sorted(Comparator.comparing(sample -> sample.context().timestamp() == null
                        ? Instant.EPOCH : sample.context().timestamp()))
                .toList();
        int count = sorted.size();
        // Edge size is a fifth of the samples with a floor of three: 15 samples give 3 per edge,
        // 25 give 5, and fewer than 15 give none.
        int edge = count >= MIN_OOS_SAMPLE_CANDIDATES ? Math.max(3, count / 5) : 0;
        // The walk-forward split count depends only on the sample count: four from 20 up, two from
        // 10 up, none below.
        int splitCount = count >= 20 ? 4 : count >= 10 ? 2 : 0;
        List<WindowedSample> result = new ArrayList<>();

        for (int index = 0; index < count; index++) {
            String label = "IN_SAMPLE";
            if (edge > 0 && index < edge) {
                label = "OOS_BACKWARD";
            } else if (edge > 0 && index >= count - edge) {
                label = "OOS_FORWARD";
            }
            String split = "NO_SPLIT";
            if (splitCount > 0) {
                // Proportional bucket computed in long: with 25 samples and four splits, index 6
                // maps to 24 / 25 = 0 (WF_01) and index 24 to 96 / 25 = 3 (WF_04).
                int splitIndex = Math.min(splitCount - 1, (int) ((long) index * splitCount / count));
                split = "WF_" + String.format("%02d", splitIndex + 1);
            }
            result.add(new WindowedSample(sorted.get(index), label, split));
        }
        return result;
    }

    /**
     * Insufficient when fewer than 15 samples were recorded or the two edges together hold fewer
     * than six; exactly 15 samples give 3 + 3 = 6 and pass.
     */
    private boolean insufficientOutOfSampleData(List<WindowedSample> windowed) {
        long oos = windowed.stream()
                .filter(sample -> !"IN_SAMPLE".equals(sample.windowLabel()))
                .count();
        return windowed.size() < MIN_OOS_SAMPLE_CANDIDATES || oos < 6L;
    }

    /**
     * Drops samples with no baseline trade or no baseline exit price, samples at or beyond 2.50
     * ATR from VWAP, and candidates whose MFE after cost is not positive.
     */
    private boolean accepted(Sample sample) {
        if (sample == null || sample.baseline() == null || sample.baseline().exitPrice() == null) {
            return false;
        }
        return sample.context().distanceFromVwapAtr().compareTo(VWAP_DISTANCE_ATR_EXTREME) < 0
                && sample.context().mfeAfterCost().compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Invalidated when the close was more than 2.20 ATR from VWAP, which after acceptance means
     * the 2.20 to 2.50 band, or when MAE exceeds 75% of MFE. Example: MAE 0.9 and MFE 1.5 give
     * 0.60, so only distance decides. A zero MFE makes the ratio zero.
     */
    private boolean structureInvalidated(Sample sample) {
        BigDecimal mfe = value(sample.baseline().mfe()).abs();
        BigDecimal mae = value(sample.baseline().mae()).abs();
        BigDecimal adverseRatio = divide(mae, mfe);
        return sample.context().distanceFromVwapAtr().compareTo(new BigDecimal("2.20")) > 0
                || adverseRatio.compareTo(new BigDecimal("0.75")) > 0;
    }

    /**
     * Recomputes the same MFE-based maximum gross as transform and tests whether the baseline gave
     * back more than 35% of it; a baseline gross above that maximum counts as no giveback.
     */
    private boolean givebackExceeded(EconomicRecoveryScaledTradeDiagnostic baseline) {
        BigDecimal maxGross = value(baseline.plannedQuantity()).multiply(value(baseline.mfe()))
                .setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal givebackPercent = divide(maxGross.subtract(value(baseline.grossPnl()))
                .max(BigDecimal.ZERO), maxGross);
        return givebackPercent.compareTo(new BigDecimal("0.35")) > 0;
    }

    /**
     * The percent arrives as a decimal string such as 0.75, so the multiplication stays exact
     * before rounding.
     */
    private BigDecimal capture(BigDecimal mfeGross, String percent) {
        return value(mfeGross).multiply(new BigDecimal(percent))
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Runs the scaled-entry simulator for this candidate and keeps only the immediate-baseline
     * variant's diagnostic, or null when none is returned.
     */
    private EconomicRecoveryScaledTradeDiagnostic immediateBaselineDiagnostic(
            StrategyCandidate candidate,
            List<MarketData> candles,
            int decisionIndex,
            PaperTestConfig paperConfig,
            String timeframe) {
        return scaledEntrySimulator.simulateCandidateOpportunity(
                candidate,
                null,
                candles,
                decisionIndex,
                paperConfig,
                timeframe
        ).stream()
                .filter(item -> EconomicRecoveryScaledEntryVariant.ECON_RECOVERY_ENTRY_IMMEDIATE_BASELINE.name()
                        .equals(item.variant()))
                .findFirst()
                .orElse(null);
    }

    /**
     * The decision index is clamped into the candle list, so an index past the end reads the last
     * candle. Example: close 101, VWAP 100 and ATR 0.5 give distance 2.0, which is accepted and
     * not invalidated.
     */
    private Context context(List<MarketData> candles, int decisionIndex, StrategyCandidate candidate) {
        MarketData candle = candles == null || candles.isEmpty()
                ? null
                : candles.get(Math.max(0, Math.min(decisionIndex, candles.size() - 1)));
        BigDecimal price = candle == null ? zero() : value(candle.getClose());
        BigDecimal vwap = vwap(candles, decisionIndex, 20);
        BigDecimal atr = atr(candles, decisionIndex, 14);
        // A zero ATR gives distance zero, which passes the VWAP acceptance check.
        BigDecimal distanceAtr = atr.compareTo(BigDecimal.ZERO) <= 0
                ? zero()
                : price.subtract(vwap).abs().divide(atr, SCALE, RoundingMode.HALF_UP);

        return new Context(
                distanceAtr,
                value(candidate.getMfeAfterCost()),
                candle == null ? null : candle.getTimestamp()
        );
    }

    /**
     * Volume-weighted mean close over up to lookback candles ending at the clamped decision index;
     * near the start of the list the window is shorter.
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
        // When total volume is zero or negative it falls back to the plain mean close, whose
        // divisor is always at least one.
        if (volume.compareTo(BigDecimal.ZERO) <= 0) {
            return priceSum.divide(BigDecimal.valueOf(end - start + 1L), SCALE, RoundingMode.HALF_UP);
        }
        return priceVolume.divide(volume, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Averages the absolute high-low range of each candle over up to lookback candles ending at
     * the clamped decision index, using the same shortened window near the start.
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
     * Clamps the index into the list, so an exit past the last candle takes the last candle's
     * time.
     */
    private Instant timestamp(List<MarketData> candles, int index, Instant fallback) {
        if (candles == null || candles.isEmpty()) {
            return fallback;
        }
        return candles.get(Math.max(0, Math.min(index, candles.size() - 1))).getTimestamp();
    }

    /**
     * Picks the highest total net among variants that have trades; ties keep the earlier variant
     * in enum order, and with no trades at all it returns NONE.
     */
    private String bestVariant(Map<String, SellVwapGuardHoldWinnersRobustnessVariantReport> reports) {
        return reports.values().stream()
                .filter(item -> item.trades() > 0L)
                .max(Comparator.comparing(SellVwapGuardHoldWinnersRobustnessVariantReport::netPnl))
                .map(SellVwapGuardHoldWinnersRobustnessVariantReport::variant)
                .orElse("NONE");
    }

    /**
     * Groups by exit reason in first-seen order, null reasons as UNKNOWN, and gives each reason
     * its own averages, win rate and profit factor.
     */
    private Map<String, ExitReasonCostAggregate> exitReasonAggregation(
            List<SellVwapGuardHoldWinnersTradeDiagnostic> trades) {
        Map<String, List<SellVwapGuardHoldWinnersTradeDiagnostic>> byReason = trades.stream()
                .collect(Collectors.groupingBy(
                        item -> item.exitReason() == null ? "UNKNOWN" : item.exitReason(),
                        LinkedHashMap::new,
                        Collectors.toList()
                ));
        Map<String, ExitReasonCostAggregate> result = new LinkedHashMap<>();
        byReason.forEach((reason, items) -> result.put(reason, new ExitReasonCostAggregate(
                items.size(),
                average(items.stream().map(SellVwapGuardHoldWinnersTradeDiagnostic::grossPnl).toList()),
                average(items.stream().map(SellVwapGuardHoldWinnersTradeDiagnostic::fees).toList()),
                average(items.stream().map(SellVwapGuardHoldWinnersTradeDiagnostic::netPnl).toList()),
                average(items.stream().map(SellVwapGuardHoldWinnersTradeDiagnostic::mfe).toList()),
                average(items.stream().map(SellVwapGuardHoldWinnersTradeDiagnostic::mae).toList()),
                average(items.stream().map(item -> BigDecimal.valueOf(item.barsHeld())).toList()),
                winRate(items),
                profitFactor(items)
        )));
        return result;
    }

    /**
     * Winning net over absolute losing net; with no losing trades it returns the winning total
     * itself. Example: wins 3.0 and losses -1.5 give 2.0.
     */
    private BigDecimal profitFactor(List<SellVwapGuardHoldWinnersTradeDiagnostic> trades) {
        BigDecimal wins = sum(trades.stream()
                .map(SellVwapGuardHoldWinnersTradeDiagnostic::netPnl)
                .filter(item -> value(item).compareTo(BigDecimal.ZERO) > 0)
                .toList());
        BigDecimal losses = sum(trades.stream()
                .map(SellVwapGuardHoldWinnersTradeDiagnostic::netPnl)
                .filter(item -> value(item).compareTo(BigDecimal.ZERO) < 0)
                .map(BigDecimal::abs)
                .toList());
        return losses.compareTo(BigDecimal.ZERO) <= 0 ? wins : wins.divide(losses, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Share of trades with strictly positive net; break-even trades count as non-wins.
     */
    private BigDecimal winRate(List<SellVwapGuardHoldWinnersTradeDiagnostic> trades) {
        if (trades.isEmpty()) {
            return zero();
        }
        long wins = trades.stream().filter(item -> value(item.netPnl()).compareTo(BigDecimal.ZERO) > 0).count();
        return BigDecimal.valueOf(wins).divide(BigDecimal.valueOf(trades.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Worst single net, capped at zero, so a group with no losing trades reports zero.
     */
    private BigDecimal maxLoss(List<SellVwapGuardHoldWinnersTradeDiagnostic> trades) {
        return trades.stream()
                .map(SellVwapGuardHoldWinnersTradeDiagnostic::netPnl)
                .map(this::value)
                .min(BigDecimal::compareTo)
                .orElse(zero())
                .min(BigDecimal.ZERO)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Walks cumulative net in list order, which is chronological, tracking the largest fall from a
     * running peak that starts at zero. Example: nets +2, -3, +1 give equity 2, -1, 0 and a
     * drawdown of 3, returned as -3.
     */
    private BigDecimal maxDrawdown(List<SellVwapGuardHoldWinnersTradeDiagnostic> trades) {
        BigDecimal equity = zero();
        BigDecimal peak = zero();
        BigDecimal max = zero();
        for (SellVwapGuardHoldWinnersTradeDiagnostic trade : trades) {
            equity = equity.add(value(trade.netPnl())).setScale(SCALE, RoundingMode.HALF_UP);
            peak = peak.max(equity);
            max = max.max(peak.subtract(equity));
        }
        return max.negate().setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Absolute fees over absolute gross, so a losing gross still yields a positive ratio, and zero
     * gross gives zero. Example: fees 0.9 and gross 1.2 give 0.75.
     */
    private BigDecimal feeRatio(BigDecimal fees, BigDecimal gross) {
        BigDecimal absoluteGross = value(gross).abs();
        if (absoluteGross.compareTo(BigDecimal.ZERO) <= 0) {
            return zero();
        }
        return value(fees).abs().divide(absoluteGross, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Null entries count as zero and still add to the divisor.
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
     * Returns zero instead of throwing when the denominator is zero or null.
     */
    private BigDecimal divide(BigDecimal numerator, BigDecimal denominator) {
        BigDecimal safeDenominator = value(denominator);
        if (safeDenominator.compareTo(BigDecimal.ZERO) == 0) {
            return zero();
        }
        return value(numerator).divide(safeDenominator, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Both the robustness shadow and the promotion readiness report scenarios feed this auditor.
     */
    private boolean isHoldWinnersRobustnessScenario(PaperTestScenario scenario) {
        return scenario != null
                && ("sell_5m_vwap_guard_hold_winners_robustness_shadow".equals(scenario.name())
                || "sell_5m_vwap_guard_promotion_readiness_report".equals(scenario.name()));
    }

    /**
     * Null becomes zero and every value is rescaled, so BigDecimal results stay at one scale.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? zero() : value.setScale(SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * One recorded candidate with its context, baseline trade and the candles needed later for
     * timestamps.
     */
    private record Sample(
            StrategyCandidate candidate,
            Context context,
            EconomicRecoveryScaledTradeDiagnostic baseline,
            List<MarketData> candles,
            int decisionIndex
    ) {
    }

    /**
     * Snapshot at the decision candle: distance from VWAP in ATRs, the candidate's MFE after cost,
     * and the candle time, null when there are no candles.
     */
    private record Context(BigDecimal distanceFromVwapAtr, BigDecimal mfeAfterCost, Instant timestamp) {
    }

    /**
     * A sample after time ordering, tagged with its window label and walk-forward split id.
     */
    private record WindowedSample(Sample sample, String windowLabel, String splitId) {
    }
}
