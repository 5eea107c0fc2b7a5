/*
 * Collects SELL strategy candidates during a paper-test run, replays each eligible one as shadow
 * trades, and later scores several VWAP-distance guard variants on that evidence. record is called
 * once per decision point: it filters candidates, asks the scaled-entry simulator for trade
 * diagnostics, computes a market context from the candles, and stores a sample while updating
 * progress counters. report is called afterwards to sort samples by time, label them as train or
 * validation windows and walk-forward splits, and aggregate each variant per window, split and
 * month. From those aggregates it derives stability, overfit risk and promotion decisions.
 * Progress and interruption states go to the optional lab run control through shared counter
 * fields.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.indicator.RelativeStrengthIndexCalculator;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.lab.run.LabRunControl;
import com.quameno.smarttrade.lab.run.LabRunStatus;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Instances are stateful per run: record adds to the sample list and the duplicate set, and
 * nothing in the class clears them, so an independent study needs a new instance.
 */
public class SellVwapDistanceGuardOutOfSampleAuditor {

    /**
     * Every BigDecimal leaving the helpers is set to this scale with HALF_UP rounding, so values
     * compare and print consistently at eight decimals.
     */
    private static final int SCALE = 8;
    /**
     * Fewer total samples than this marks the out-of-sample data as insufficient, however many of
     * them land in validation windows.
     */
    private static final int MIN_OOS_SAMPLE_CANDIDATES = 15;
    /**
     * Combined validation trades below this keep the survival decision at CONTINUE_SHADOW; in the
     * monthly aggregate, reaching it adds 10 stability points.
     */
    private static final int MIN_SURVIVAL_VALIDATION_TRADES = 60;
    /**
     * Guard variants reject a sample whose absolute distance from VWAP, measured in ATR units, is
     * at or above this limit.
     */
    private static final BigDecimal VWAP_DISTANCE_ATR_EXTREME = new BigDecimal("2.50");
    /**
     * Tighter limit used only by the STRICT variant; a sample at 2.00 ATR passes the normal guard
     * but fails this one.
     */
    private static final BigDecimal VWAP_DISTANCE_ATR_STRICT = new BigDecimal("1.75");
    /**
     * Default gap in candle indices between two candle-progress checkpoints.
     */
    private static final int DEFAULT_CANDLE_PROGRESS_INTERVAL = 5000;
    /**
     * Gap in counted candidates, and separately in counted shadow-trade events, between two
     * progress checkpoints.
     */
    private static final int CANDIDATE_PROGRESS_INTERVAL = 25;
    /**
     * First instant of the VALIDATION_A window when formal date windows apply, built at UTC
     * midnight; earlier samples are TRAIN.
     */
    private static final Instant FORMAL_VALIDATION_A_START = LocalDate.parse("2026-05-25")
            .atStartOfDay()
            .toInstant(ZoneOffset.UTC);
    /**
     * First instant of VALIDATION_B; samples from here on, including any after the formal range,
     * are labeled VALIDATION_B.
     */
    private static final Instant FORMAL_VALIDATION_B_START = LocalDate.parse("2026-05-30")
            .atStartOfDay()
            .toInstant(ZoneOffset.UTC);

    /**
     * Decides whether a SELL candidate may enter the study at all.
     */
    private final EconomicRecoveryPromotionPolicy economicRecoveryPolicy = new EconomicRecoveryPromotionPolicy();
    /**
     * Replays an accepted candidate into one diagnostic per scaled-entry variant;
     * diagnosticForVariant later picks from these by variant name.
     */
    private final EconomicRecoveryScaledEntrySimulator scaledEntrySimulator = new EconomicRecoveryScaledEntrySimulator();
    /**
     * Used only when no indicator result is passed, to recompute RSI from closes.
     */
    private final RelativeStrengthIndexCalculator rsiCalculator = new RelativeStrengthIndexCalculator();
    /**
     * Candidate ids seen in any record call; a repeated id is counted as rejected and is never
     * simulated twice.
     */
    private final Set<String> seenCandidates = new HashSet<>();
    /**
     * Accepted samples in arrival order; report works on a time-sorted copy, so arrival order does
     * not change the results.
     */
    private final List<StudySample> samples = new ArrayList<>();
    /**
     * Progress target; when empty, every checkpoint does nothing but the counters still update.
     */
    private final Optional<LabRunControl> labRunControl;
    /**
     * Minimum index gap between candle checkpoints, never below 1.
     */
    private final int candleProgressInterval;
    /**
     * Guards the one-time start checkpoint and the seeding of processedCandles.
     */
    private boolean started;
    /**
     * Index of the last candle checkpoint; -1 means none yet, which makes the first call emit.
     */
    private int lastCandleProgressIndex = -1;
    /**
     * Candle count sent with every checkpoint; it only ever grows.
     */
    private long processedCandles;
    /**
     * Candidates that produced a stored sample.
     */
    private long acceptedCandidates;
    /**
     * Candidates that were null, duplicate, not SELL, ineligible or produced no simulated trade.
     */
    private long rejectedCandidates;
    /**
     * Sum of diagnostics over accepted candidates, one per scaled-entry variant simulated.
     */
    private long shadowTradesOpened;
    /**
     * Subset of opened diagnostics that carry an exit price; only these can become variant trades.
     */
    private long shadowTradesClosed;
    /**
     * Set by report to the number of diagnostic rows; checkpoints do not send it.
     */
    private long diagnosticsGenerated;
    /**
     * Candidate total at the last candidate checkpoint, used to space them
     * CANDIDATE_PROGRESS_INTERVAL apart.
     */
    private long lastCandidateCheckpointTotal;
    /**
     * Opened plus closed total at the last shadow-trade checkpoint.
     */
    private long lastShadowTradeCheckpointTotal;
    /**
     * Earliest and latest sample timestamps seen during recording, used by the time-range
     * checkpoint.
     */
    private Instant firstTimestamp;
    private Instant lastTimestamp;
    /**
     * Month key of the last month checkpoint, so each change of month emits one message.
     */
    private String currentMonth;

    /**
     * Runs without progress reporting, using the default candle interval.
     */
    public SellVwapDistanceGuardOutOfSampleAuditor() {
        this(Optional.empty(), DEFAULT_CANDLE_PROGRESS_INTERVAL);
    }

    /**
     * Reports progress to the given control with the default candle interval.
     */
    public SellVwapDistanceGuardOutOfSampleAuditor(Optional<LabRunControl> labRunControl) {
        this(labRunControl, DEFAULT_CANDLE_PROGRESS_INTERVAL);
    }

    /**
     * A null Optional is treated as empty, and an interval below 1 is raised to 1 so checkpoint
     * spacing stays positive.
     */
    SellVwapDistanceGuardOutOfSampleAuditor(Optional<LabRunControl> labRunControl, int candleProgressInterval) {
        this.labRunControl = labRunControl == null ? Optional.empty() : labRunControl;
        this.candleProgressInterval = Math.max(1, candleProgressInterval);
    }

    /**
     * Each call carries the candle list and decision index of the current step; candles are read
     * up to the clamped decision index for VWAP, ATR, volume and EMA context. Outcomes from other
     * scenarios, or an empty or null outcome list, are ignored without touching any counter.
     */
    public void record(PaperTestScenario scenario,
                       AgentConfig config,
                       List<CandidateOutcomeDiagnostics> outcomes,
                       IndicatorResult indicators,
                       List<MarketData> candles,
                       int decisionIndex,
                       PaperTestConfig paperConfig,
                       String timeframe) {
        if (!isCandidateSelectionScenario(scenario) || outcomes == null || outcomes.isEmpty()) {
            return;
        }
        // The start checkpoint fires only on the first call that passes the scenario filter, so a
        // run with no candidate outcomes never reports a start.
        startIfNeeded(scenario, candles);
        // Candle progress is checked once per call, before candidates, so it advances even when
        // every candidate is rejected.
        maybeCheckpointCandles(candles, decisionIndex);
        for (CandidateOutcomeDiagnostics outcome : outcomes) {
            // Checked per candidate; an interrupted thread reports INTERRUPTED and aborts the
            // whole call with an exception, leaving samples recorded so far in place.
            checkInterrupted("oos-record-candidate");
            StrategyCandidate candidate = StrategyCandidate.fromOutcome(outcome);
            // The set add doubles as the duplicate test: it returns false for an id already seen,
            // so the second occurrence counts as rejected. A null candidate or id is rejected
            // before the set is touched.
            if (candidate == null || candidate.getCandidateId() == null || !seenCandidates.add(candidate.getCandidateId())) {
                rejectedCandidates++;
                maybeCheckpointCandidates();
                continue;
            }
            // Only SELL candidates that pass the economic recovery policy are simulated; all
            // others count as rejected.
            if (candidate.getSide() != SignalType.SELL
                    || !economicRecoveryPolicy.isEligible(candidate)) {
                rejectedCandidates++;
                maybeCheckpointCandidates();
                continue;
            }
            // Produces the shadow trades for every scaled-entry variant at this decision point; an
            // empty list means no trade could be simulated and the candidate is rejected.
            List<EconomicRecoveryScaledTradeDiagnostic> diagnostics = scaledEntrySimulator
                    .simulateCandidateOpportunity(
                            candidate,
                            null, candles, decisionIndex, paperConfig, timeframe);
            if (diagnostics.isEmpty()) {
                rejectedCandidates++;
                maybeCheckpointCandidates();
                continue;
            }
            // Context is built before any counter moves, so an exception while computing it leaves
            // the counters and samples unchanged for this candidate.
            StudyContext studyContext = context(config, indicators, candles, decisionIndex, candidate);
            acceptedCandidates++;
            shadowTradesOpened += diagnostics.size();
            // Closed means the diagnostic has an exit price; diagnostics without one count as
            // opened only.
            shadowTradesClosed += diagnostics.stream().filter(diagnostic -> diagnostic.exitPrice() != null).count();
            // The timestamp comes from the clamped decision candle and may be null, in which case
            // range and month tracking skip it.
            updateTemporalRange(studyContext.timestamp());
            checkpointMonthIfChanged(studyContext.timestamp());
            maybeCheckpointCandidates();
            maybeCheckpointShadowTrades();
            // The sample is stored last, after the checkpoints, whose counts already include this
            // candidate.
            samples.add(new StudySample(candidate, diagnostics, studyContext));
        }
    }

    /**
     * Builds the report from all samples recorded so far without clearing them, so a second call
     * recomputes the same result and repeats the checkpoints. The candidate and shadow-trade
     * checkpoints are forced so the final counts are always published.
     */
    public SellVwapDistanceGuardOutOfSampleReport report() {
        checkpoint("oos-report-start", "Generating SELL VWAP Guard out-of-sample shadow report.");
        checkpointCandidates(true);
        checkpointShadowTrades(true);
        // With no samples the report is the empty form and no window, month or diagnostic work
        // runs.
        if (samples.isEmpty()) {
            checkpoint("oos-report-generated", "OOS report generated with no accepted samples.");
            return SellVwapDistanceGuardOutOfSampleReport.empty();
        }
        // Everything below works on the time-sorted, labeled samples; window, split and month
        // grouping all depend on that ordering.
        List<WindowedSample> windowed = assignWindows(samples);
        checkpointTimeRange(windowed);
        boolean insufficient = insufficientOutOfSampleData(windowed);
        // Windows and splits feed stability, and windows plus stability feed the summary, so these
        // must be computed in this order.
        Map<String, Map<String, SellVwapDistanceGuardOutOfSampleVariantReport>> windows = windowReports(windowed);
        Map<String, Map<String, SellVwapDistanceGuardOutOfSampleVariantReport>> splits = splitReports(windowed);
        checkpoint("oos-month-block-start", "Generating monthly OOS reports.");
        Map<String, SellVwapDistanceGuardOutOfSampleVariantReport> monthly = monthlyReports(windowed);
        checkpoint("oos-month-block-completed", "Generated %d monthly OOS blocks.".formatted(monthly.size()));
        // The monthly aggregate covers only the normal guard variant, because monthlyReports
        // builds its blocks for that variant alone.
        SellVwapDistanceGuardAggregateValidationReport aggregate = aggregateMonthly(monthly);
        Map<String, SellVwapDistanceGuardStabilityReport> stability = stability(windows, splits, insufficient);
        checkpoint("oos-diagnostics-start", "Generating OOS trade diagnostics.");
        List<SellVwapDistanceGuardTradeDiagnostic> diagnostics = tradeDiagnostics(windowed);
        diagnosticsGenerated = diagnostics.size();
        checkpoint("oos-diagnostics-completed", "Generated %d OOS trade diagnostics.".formatted(diagnostics.size()));
        // A first report is built with an empty outlier audit because the outlier auditor reads a
        // finished report; the final report below repeats every value and adds the audit result.
        SellVwapDistanceGuardOutOfSampleReport report = new SellVwapDistanceGuardOutOfSampleReport(
                "SELL_5M_VWAP_DISTANCE_GUARD_OUT_OF_SAMPLE_SHADOW",
                samples.size(), insufficient, windows, splits, monthly, aggregate, stability, diagnostics,
                SellVwapGuardOutlierRobustnessAuditReport.empty(),
                summary(insufficient, windows, stability));
        checkpoint("oos-outlier-audit-start", "Generating SELL VWAP Guard outlier robustness audit.");
        SellVwapGuardOutlierRobustnessAuditReport outlierAudit = new SellVwapGuardOutlierRobustnessAuditor().audit(report);
        checkpoint("oos-outlier-audit-completed", "OOS outlier robustness audit generated.");
        checkpoint("oos-report-generated",
                "SELL VWAP Guard OOS report generated with %d samples and %d diagnostics.".formatted(samples.size(), diagnostics.size()));
        return new SellVwapDistanceGuardOutOfSampleReport(
                "SELL_5M_VWAP_DISTANCE_GUARD_OUT_OF_SAMPLE_SHADOW",
                samples.size(), insufficient, windows, splits, monthly, aggregate, stability, diagnostics,
                outlierAudit,
                summary(insufficient, windows, stability));
    }

    /**
     * Seeds processedCandles with the full length of the first candle list; later calls can only
     * raise it.
     */
    private void startIfNeeded(PaperTestScenario scenario, List<MarketData> candles) {
        if (started) {
            return;
        }
        started = true;
        processedCandles = candles == null ? 0L : candles.size();
        checkpoint("oos-start", "Starting SELL VWAP Guard OOS/shadow flow for scenario "
                + (scenario == null ? "unknown" : scenario.name()) + ".");
    }

    /**
     * Emits on the first call, whenever the clamped index has moved at least
     * candleProgressInterval past the last emitted index, and always at the last candle of the
     * list. With interval 5000 and a checkpoint at 0, index 4999 is skipped and index 5000 emits.
     */
    private void maybeCheckpointCandles(List<MarketData> candles, int decisionIndex) {
        if (candles == null || candles.isEmpty()) {
            return;
        }
        // Clamping keeps a negative or past-the-end decision index inside the list, so -3 counts
        // as 0 and 99 in a 50-candle list counts as 49.
        int boundedIndex = Math.max(0, Math.min(decisionIndex, candles.size() - 1));
        processedCandles = Math.max(processedCandles, boundedIndex + 1L);
        if (lastCandleProgressIndex >= 0 && boundedIndex - lastCandleProgressIndex < candleProgressInterval
                && boundedIndex + 1 < candles.size()) {
            return;
        }
        lastCandleProgressIndex = boundedIndex;
        checkpoint("oos-candles-processed",
                "OOS/shadow flow processed candle index %d/%d.".formatted(boundedIndex + 1, candles.size()));
    }

    /**
     * Emits on the very first counted candidate and then whenever at least 25 more have been
     * counted since the last candidate checkpoint, accepted and rejected together.
     */
    private void maybeCheckpointCandidates() {
        long total = acceptedCandidates + rejectedCandidates;
        if (total == 1L || total - lastCandidateCheckpointTotal >= CANDIDATE_PROGRESS_INTERVAL) {
            checkpointCandidates(false);
        }
    }

    /**
     * Unless forced, a checkpoint with an unchanged total is suppressed; report forces one so the
     * final counts go out even when nothing changed.
     */
    private void checkpointCandidates(boolean force) {
        long total = acceptedCandidates + rejectedCandidates;
        if (!force && total == lastCandidateCheckpointTotal) {
            return;
        }
        lastCandidateCheckpointTotal = total;
        checkpoint("oos-candidates-updated",
                "OOS candidates updated: accepted=%d rejected=%d.".formatted(acceptedCandidates, rejectedCandidates));
    }

    /**
     * Same spacing as candidates, over opened plus closed diagnostics. One accepted candidate can
     * add several at once, so if the first candidate adds more than one event the total skips 1
     * and the first checkpoint waits for the 25-event gap.
     */
    private void maybeCheckpointShadowTrades() {
        long total = shadowTradesOpened + shadowTradesClosed;
        if (total == 1L || total - lastShadowTradeCheckpointTotal >= CANDIDATE_PROGRESS_INTERVAL) {
            checkpointShadowTrades(false);
        }
    }

    /**
     * Unless forced, an unchanged opened-plus-closed total emits nothing.
     */
    private void checkpointShadowTrades(boolean force) {
        long total = shadowTradesOpened + shadowTradesClosed;
        if (!force && total == lastShadowTradeCheckpointTotal) {
            return;
        }
        lastShadowTradeCheckpointTotal = total;
        checkpoint("oos-shadow-trades-updated",
                "Shadow trades updated: opened=%d closed=%d.".formatted(shadowTradesOpened, shadowTradesClosed));
    }

    /**
     * Keeps the earliest and latest non-null timestamps regardless of arrival order.
     */
    private void updateTemporalRange(Instant timestamp) {
        if (timestamp == null) {
            return;
        }
        firstTimestamp = firstTimestamp == null || timestamp.isBefore(firstTimestamp) ? timestamp : firstTimestamp;
        lastTimestamp = lastTimestamp == null || timestamp.isAfter(lastTimestamp) ? timestamp : lastTimestamp;
    }

    /**
     * Compares with the last month seen, not with all months, so moving back to an earlier month
     * emits a new checkpoint.
     */
    private void checkpointMonthIfChanged(Instant timestamp) {
        if (timestamp == null) {
            return;
        }
        String month = monthKey(timestamp);
        if (month.equals(currentMonth)) {
            return;
        }
        currentMonth = month;
        checkpoint("oos-month-block", "OOS/shadow flow entered month/block " + month + ".");
    }

    /**
     * Prefers the range tracked during record; if either end is missing, it takes the min and max
     * non-null timestamps of the windowed samples, and leaves null when none exist.
     */
    private void checkpointTimeRange(List<WindowedSample> windowed) {
        Instant start = firstTimestamp;
        Instant end = lastTimestamp;
        if ((start == null || end == null) && windowed != null) {
            List<Instant> timestamps = windowed.stream()
                    .map(sample -> sample.sample().context().timestamp())
                    .filter(Objects::nonNull)
                    .toList();
            start = timestamps.stream().min(Instant::compareTo).orElse(start);
            end = timestamps.stream().max(Instant::compareTo).orElse(end);
        }
        checkpoint("oos-time-range",
                "OOS temporal range start=%s end=%s samples=%d.".formatted(start, end,
                        windowed == null ? 0 : windowed.size()));
    }

    /**
     * Every progress message is sent as RUNNING with the current counters clamped to zero or
     * above; the shadow-trade figure sent is the closed count, not the opened count.
     */
    private void checkpoint(String stage, String message) {
        labRunControl.ifPresent(control -> control.progress(
                LabRunStatus.RUNNING,
                nonNegative(processedCandles),
                nonNegative(shadowTradesClosed),
                nonNegative(acceptedCandidates),
                nonNegative(rejectedCandidates),
                stage,
                message,
                Instant.now()));
    }

    /**
     * The flag is read with isInterrupted, which does not clear it, so the thread stays marked as
     * interrupted after the exception.
     */
    private void checkInterrupted(String stage) {
        if (!Thread.currentThread().isInterrupted()) {
            return;
        }
        labRunControl.ifPresent(control -> control.progress(
                LabRunStatus.INTERRUPTED,
                nonNegative(processedCandles),
                nonNegative(shadowTradesClosed),
                nonNegative(acceptedCandidates),
                nonNegative(rejectedCandidates),
                "interrupted",
                "SELL VWAP Guard OOS/shadow flow interrupted at " + stage + ".",
                Instant.now()));
        // The exception unwinds out of record; callers see an IllegalStateException naming the
        // stage.
        throw new IllegalStateException("SELL VWAP Guard OOS/shadow flow interrupted at " + stage);
    }

    private long nonNegative(long value) {
        return Math.max(0L, value);
    }

    /**
     * Runs one variant decision on a synthetic context for tests: only the VWAP ATR distance, MFE
     * after cost and the structure flag come from the arguments. Price, VWAP, RSI and the other
     * figures are zero, vwapBearish is true, relative volume is 1 and the timestamp is the epoch.
     * A null MFE becomes zero and is rejected by the guard variants.
     */
    public VariantDecision evaluateVariantForTesting(SellVwapDistanceGuardOutOfSampleVariant variant,
                                                     BigDecimal distanceFromVwapAtr,
                                                     boolean bearishStructureOk,
                                                     BigDecimal mfeAfterCost) {
        return evaluate(variant, new StudyContext(zero(), zero(), zero(), zero(), value(distanceFromVwapAtr),
                true, value(mfeAfterCost), zero(), zero(), BigDecimal.ONE.setScale(4, RoundingMode.HALF_UP),
                bearishStructureOk, Instant.EPOCH));
    }

    /**
     * Outcome of evaluate; reason carries the accept tag or the reject code that aggregate counts
     * in rejectReasons.
     */
    public record VariantDecision(boolean accepted, String reason) {
    }

    /**
     * Produces six keys in fixed order: the three raw windows and three relabeled aliases.
     * IN_SAMPLE reuses the TRAIN samples, OUT_OF_SAMPLE_BACKWARD reuses VALIDATION_A and
     * OUT_OF_SAMPLE_FORWARD reuses VALIDATION_B. A window with no samples still gets a report for
     * every variant, with zero counts.
     */
    private Map<String, Map<String, SellVwapDistanceGuardOutOfSampleVariantReport>> windowReports(List<WindowedSample> windowed) {
        Map<String, List<WindowedSample>> byWindow = windowed.stream()
                .collect(Collectors.groupingBy(WindowedSample::windowLabel, LinkedHashMap::new, Collectors.toList()));
        Map<String, Map<String, SellVwapDistanceGuardOutOfSampleVariantReport>> result = new LinkedHashMap<>();
        for (String label : List.of("TRAIN", "VALIDATION_A", "VALIDATION_B")) {
            result.put(label, variantReports(label, byWindow.getOrDefault(label, List.of())));
        }
        result.put("IN_SAMPLE", variantReports("IN_SAMPLE", byWindow.getOrDefault("TRAIN", List.of())));
        result.put("OUT_OF_SAMPLE_BACKWARD", variantReports("OUT_OF_SAMPLE_BACKWARD",
                byWindow.getOrDefault("VALIDATION_A", List.of())));
        result.put("OUT_OF_SAMPLE_FORWARD", variantReports("OUT_OF_SAMPLE_FORWARD",
                byWindow.getOrDefault("VALIDATION_B", List.of())));
        return result;
    }

    /**
     * Only walk-forward splits are reported; samples marked NO_SPLIT, which happens with fewer
     * than 10 samples, are dropped, so small runs get an empty map. Keys keep first-appearance
     * order, which runs from WF_01 upward because the samples are sorted.
     */
    private Map<String, Map<String, SellVwapDistanceGuardOutOfSampleVariantReport>> splitReports(List<WindowedSample> windowed) {
        Map<String, List<WindowedSample>> bySplit = windowed.stream()
                .filter(sample -> sample.splitId() != null && !"NO_SPLIT".equals(sample.splitId()))
                .collect(Collectors.groupingBy(WindowedSample::splitId, LinkedHashMap::new, Collectors.toList()));
        Map<String, Map<String, SellVwapDistanceGuardOutOfSampleVariantReport>> result = new LinkedHashMap<>();
        bySplit.forEach((split, splitSamples) -> result.put(split, variantReports(split, splitSamples)));
        return result;
    }

    /**
     * One report per variant, in enum order, for the given sample list.
     */
    private Map<String, SellVwapDistanceGuardOutOfSampleVariantReport> variantReports(String label,
                                                                                      List<WindowedSample> samplesForWindow) {
        Map<String, SellVwapDistanceGuardOutOfSampleVariantReport> result = new LinkedHashMap<>();
        for (SellVwapDistanceGuardOutOfSampleVariant variant : SellVwapDistanceGuardOutOfSampleVariant.values()) {
            result.put(variant.name(), aggregate(label, variant, samplesForWindow));
        }
        return result;
    }

    /**
     * Candidates are all samples in the list, rejected counts evaluate rejections, accepted is the
     * rest, and trades counts only accepted samples whose variant diagnostic exists and has an
     * exit price. Example: 10 samples with 3 rejected for VWAP distance give accepted 7; if one of
     * those has no closed diagnostic, trades is 6 and every PnL metric uses those 6.
     */
    private SellVwapDistanceGuardOutOfSampleVariantReport aggregate(String label,
                                                                    SellVwapDistanceGuardOutOfSampleVariant variant,
                                                                    List<WindowedSample> input) {
        List<WindowedSample> safe = input == null ? List.of() : input;
        List<VariantTrade> accepted = new ArrayList<>();
        Map<String, Long> rejects = new LinkedHashMap<>();
        for (WindowedSample sample : safe) {
            VariantDecision decision = evaluate(variant, sample.sample().context());
            if (!decision.accepted()) {
                rejects.merge(decision.reason(), 1L, Long::sum);
                continue;
            }
            EconomicRecoveryScaledTradeDiagnostic trade = diagnosticForVariant(variant, sample.sample());
            // An accepted sample without a closed trade adds to accepted but not to trades, and
            // leaves no trace in the PnL figures.
            if (trade != null && trade.exitPrice() != null) {
                accepted.add(new VariantTrade(sample, trade));
            }
        }
        // Net, gross and fees are sums over closed trades; the mean net per trade is passed in two
        // positions of the report and is zero when no trade closed.
        BigDecimal net = sum(accepted.stream().map(item -> item.trade().netPnl()).toList());
        BigDecimal gross = sum(accepted.stream().map(item -> item.trade().grossPnl()).toList());
        BigDecimal fees = sum(accepted.stream().map(item -> item.trade().totalFees()).toList());
        List<BigDecimal> netTrades = accepted.stream().map(item -> item.trade().netPnl()).toList();
        return new SellVwapDistanceGuardOutOfSampleVariantReport(
                label, variant.name(), safe.size(), safe.size() - rejects.values().stream().mapToLong(Long::longValue).sum(),
                rejects.values().stream().mapToLong(Long::longValue).sum(), accepted.size(), net, gross, fees,
                accepted.isEmpty() ? zero() : net.divide(BigDecimal.valueOf(accepted.size()), SCALE, RoundingMode.HALF_UP),
                profitFactor(accepted), feeRatio(fees, gross), winRate(accepted), maxLoss(accepted), maxDrawdown(accepted),
                median(netTrades),
                accepted.isEmpty() ? zero() : net.divide(BigDecimal.valueOf(accepted.size()), SCALE, RoundingMode.HALF_UP),
                topTradeContribution(netTrades), topTradesContribution(netTrades, 3), outlierDependency(netTrades),
                stabilityScore(accepted.size(), net, profitFactor(accepted), feeRatio(fees, gross),
                        maxDrawdown(accepted), outlierDependency(netTrades)),
                average(accepted.stream().map(item -> item.sample().sample().candidate().getMfeAfterCost()).toList()),
                average(accepted.stream().map(item -> item.sample().sample().candidate().getMfeCostCoverageRatio()).toList()),
                average(accepted.stream().map(item -> item.sample().sample().context().distanceFromVwapAtr()).toList()),
                exitReasonAggregation(accepted), Map.copyOf(rejects));
    }

    /**
     * Groups samples by UTC year-month and builds one normal-guard report per month. Because the
     * windowed list is time-sorted, months appear in chronological order, which monthlyMaxDrawdown
     * relies on. Samples without a timestamp fall into the epoch month.
     */
    private Map<String, SellVwapDistanceGuardOutOfSampleVariantReport> monthlyReports(List<WindowedSample> windowed) {
        Map<String, List<WindowedSample>> byMonth = windowed.stream()
                .collect(Collectors.groupingBy(
                        sample -> monthKey(sample.sample().context().timestamp()),
                        LinkedHashMap::new,
                        Collectors.toList()));
        Map<String, SellVwapDistanceGuardOutOfSampleVariantReport> result = new LinkedHashMap<>();
        byMonth.forEach((month, items) -> result.put(month, aggregate(month,
                SellVwapDistanceGuardOutOfSampleVariant.SELL_5M_VWAP_DISTANCE_GUARD,
                items)));
        return result;
    }

    /**
     * Returns the year-month text as YearMonth prints it, taken in UTC; a null timestamp maps to
     * the epoch month.
     */
    private String monthKey(Instant timestamp) {
        Instant safe = timestamp == null ? Instant.EPOCH : timestamp;
        return YearMonth.from(safe.atZone(ZoneOffset.UTC)).toString();
    }

    /**
     * Months without trades are dropped before anything is summed, so counts, rates and drawdown
     * cover only months with at least one closed trade. Example: 5 traded months with 3 positive
     * nets give a positive rate of 0.6, which meets the 0.60 gates.
     */
    private SellVwapDistanceGuardAggregateValidationReport aggregateMonthly(Map<String, SellVwapDistanceGuardOutOfSampleVariantReport> monthly) {
        List<SellVwapDistanceGuardOutOfSampleVariantReport> reports = monthly == null
                ? List.of()
                : monthly.values().stream()
                .filter(report -> report.trades() > 0)
                .toList();
        if (reports.isEmpty()) {
            return SellVwapDistanceGuardAggregateValidationReport.empty();
        }
        long candidates = reports.stream().mapToLong(SellVwapDistanceGuardOutOfSampleVariantReport::candidates).sum();
        long accepted = reports.stream().mapToLong(SellVwapDistanceGuardOutOfSampleVariantReport::accepted).sum();
        long rejected = reports.stream().mapToLong(SellVwapDistanceGuardOutOfSampleVariantReport::rejected).sum();
        long trades = reports.stream().mapToLong(SellVwapDistanceGuardOutOfSampleVariantReport::trades).sum();
        BigDecimal net = sum(reports.stream().map(SellVwapDistanceGuardOutOfSampleVariantReport::netPnl).toList());
        BigDecimal gross = sum(reports.stream().map(SellVwapDistanceGuardOutOfSampleVariantReport::grossPnl).toList());
        BigDecimal fees = sum(reports.stream().map(SellVwapDistanceGuardOutOfSampleVariantReport::totalFees).toList());
        BigDecimal positiveMonths = BigDecimal.valueOf(reports.stream()
                .filter(report -> value(report.netPnl()).compareTo(BigDecimal.ZERO) > 0)
                .count());
        BigDecimal positiveRate = positiveMonths.divide(BigDecimal.valueOf(reports.size()), SCALE, RoundingMode.HALF_UP);
        BigDecimal worstMonth = reports.stream().map(SellVwapDistanceGuardOutOfSampleVariantReport::netPnl).min(BigDecimal::compareTo).orElse(zero());
        BigDecimal bestMonth = reports.stream().map(SellVwapDistanceGuardOutOfSampleVariantReport::netPnl).max(BigDecimal::compareTo).orElse(zero());
        BigDecimal monthlyMedian = median(reports.stream().map(SellVwapDistanceGuardOutOfSampleVariantReport::netPnl).toList());
        // The outlier level combines the per-month levels with the best month's share of the total
        // net.
        String outlier = globalOutlierDependency(reports, net);
        BigDecimal maxDrawdown = monthlyMaxDrawdown(reports);
        BigDecimal profitFactor = aggregateProfitFactorFromMonths(reports);
        // Expectancy is the net divided by all closed trades across the kept months.
        BigDecimal expectancy = trades <= 0 ? zero() : net.divide(BigDecimal.valueOf(trades), SCALE, RoundingMode.HALF_UP);
        // Each month's win rate weighted by its trade count, which matches the overall share of
        // winning trades up to rounding.
        BigDecimal winRate = weightedAverageByTrades(reports, SellVwapDistanceGuardOutOfSampleVariantReport::winRate);
        BigDecimal feeRatio = feeRatio(fees, gross);
        BigDecimal stability = globalStabilityScore(trades, net, profitFactor, feeRatio, maxDrawdown, positiveRate, outlier, bestMonth);
        String decision = aggregateDecision(trades, net, expectancy, profitFactor, feeRatio, positiveRate, outlier);
        return new SellVwapDistanceGuardAggregateValidationReport(
                candidates, accepted, rejected, trades, net, gross, fees, expectancy, profitFactor, winRate, feeRatio,
                maxDrawdown, positiveRate, worstMonth, bestMonth, monthlyMedian,
                outlier, stability, decision,
                aggregateDecisionReason(decision, trades, net, expectancy, profitFactor, feeRatio, positiveRate, outlier));
    }

    /**
     * For each variant, compares IN_SAMPLE with the combined backward and forward windows.
     * Degradation is in-sample expectancy minus OOS expectancy, so a positive value means OOS
     * earns less per trade; 4.0 in sample and 1.5 out of sample give 2.5. oosPass needs at least 3
     * OOS trades, positive net and profit factor at least 1.20.
     */
    private Map<String, SellVwapDistanceGuardStabilityReport> stability(Map<String, Map<String, SellVwapDistanceGuardOutOfSampleVariantReport>> windows,
                                                                        Map<String, Map<String, SellVwapDistanceGuardOutOfSampleVariantReport>> splits,
                                                                        boolean insufficient) {
        Map<String, SellVwapDistanceGuardStabilityReport> result = new LinkedHashMap<>();
        for (SellVwapDistanceGuardOutOfSampleVariant variant : SellVwapDistanceGuardOutOfSampleVariant.values()) {
            SellVwapDistanceGuardOutOfSampleVariantReport inSample = report(windows, "IN_SAMPLE", variant);
            SellVwapDistanceGuardOutOfSampleVariantReport forward = report(windows, "OUT_OF_SAMPLE_FORWARD", variant);
            SellVwapDistanceGuardOutOfSampleVariantReport backward = report(windows, "OUT_OF_SAMPLE_BACKWARD", variant);
            SellVwapDistanceGuardOutOfSampleVariantReport oos = combineOos(variant, backward, forward);
            // Only splits where this variant closed trades feed the profitable and losing counts
            // and the split min, max, median and variance; a split whose net is exactly zero
            // counts as neither profitable nor losing.
            List<SellVwapDistanceGuardOutOfSampleVariantReport> splitReports = splits.values().stream()
                    .map(byVariant -> byVariant.get(variant.name()))
                    .filter(item -> item != null && item.trades() > 0)
                    .toList();
            BigDecimal degradation = value(inSample.expectancy()).subtract(value(oos.expectancy()))
                    .setScale(SCALE, RoundingMode.HALF_UP);
            long profitable = splitReports.stream().filter(item -> value(item.netPnl()).compareTo(BigDecimal.ZERO) > 0).count();
            long losing = splitReports.stream().filter(item -> value(item.netPnl()).compareTo(BigDecimal.ZERO) < 0).count();
            boolean oosPass = oos.trades() >= 3
                    && value(oos.netPnl()).compareTo(BigDecimal.ZERO) > 0
                    && value(oos.profitFactor()).compareTo(new BigDecimal("1.20")) >= 0;
            result.put(variant.name(), new SellVwapDistanceGuardStabilityReport(
                    variant.name(), degradation, oosPass, profitable, losing,
                    splitReports.stream().map(SellVwapDistanceGuardOutOfSampleVariantReport::netPnl).min(BigDecimal::compareTo).orElse(zero()),
                    splitReports.stream().map(SellVwapDistanceGuardOutOfSampleVariantReport::netPnl).max(BigDecimal::compareTo).orElse(zero()),
                    median(splitReports.stream().map(SellVwapDistanceGuardOutOfSampleVariantReport::expectancy).toList()),
                    variance(splitReports.stream().map(SellVwapDistanceGuardOutOfSampleVariantReport::expectancy).toList()),
                    overfitRisk(insufficient, inSample, oos, degradation, oosPass, profitable, losing)));
        }
        return result;
    }

    /**
     * The best variants are the highest net PnL in sample and across the combined validation
     * windows. The headline metrics and the survival decision come from the normal guard's
     * combined validation report.
     */
    private SellVwapDistanceGuardOutOfSampleSummary summary(boolean insufficient,
                                                            Map<String, Map<String, SellVwapDistanceGuardOutOfSampleVariantReport>> windows,
                                                            Map<String, SellVwapDistanceGuardStabilityReport> stability) {
        String bestInSample = bestVariant(windows.getOrDefault("IN_SAMPLE", Map.of()));
        Map<String, SellVwapDistanceGuardOutOfSampleVariantReport> oosCombined = new LinkedHashMap<>();
        for (SellVwapDistanceGuardOutOfSampleVariant variant : SellVwapDistanceGuardOutOfSampleVariant.values()) {
            // Combines VALIDATION_A and VALIDATION_B, which hold the same samples as the backward
            // and forward aliases that stability uses.
            oosCombined.put(variant.name(), combineOos(
                    variant,
                    report(windows, "VALIDATION_A", variant),
                    report(windows, "VALIDATION_B", variant)));
        }
        String bestOos = bestVariant(oosCombined);
        SellVwapDistanceGuardStabilityReport guard = stability.get(SellVwapDistanceGuardOutOfSampleVariant.SELL_5M_VWAP_DISTANCE_GUARD.name());
        SellVwapDistanceGuardOutOfSampleVariantReport normalGuard = oosCombined.get(SellVwapDistanceGuardOutOfSampleVariant.SELL_5M_VWAP_DISTANCE_GUARD.name());
        SellVwapDistanceGuardOutOfSampleVariantReport micro25 = oosCombined.get(SellVwapDistanceGuardOutOfSampleVariant.SELL_5M_VWAP_DISTANCE_GUARD_MICRO_PROBE_25.name());
        SellVwapDistanceGuardOutOfSampleVariantReport micro33 = oosCombined.get(SellVwapDistanceGuardOutOfSampleVariant.SELL_5M_VWAP_DISTANCE_GUARD_MICRO_PROBE_33.name());
        SellVwapDistanceGuardOutOfSampleVariantReport strict = oosCombined.get(SellVwapDistanceGuardOutOfSampleVariant.SELL_5M_VWAP_DISTANCE_GUARD_STRICT.name());
        // True when either micro-probe variant earns more OOS net than the normal guard.
        boolean microHelps = value(micro25.netPnl()).max(value(micro33.netPnl())).compareTo(value(normalGuard.netPnl())) > 0;
        // Strict counts as robust with positive net and a drawdown no deeper than the normal
        // guard's.
        boolean strictRobust = value(strict.netPnl()).compareTo(BigDecimal.ZERO) > 0
                && value(strict.maxDrawdown()).abs().compareTo(value(normalGuard.maxDrawdown()).abs()) <= 0;
        String risk = guard == null ? "UNKNOWN" : guard.overfitRiskLevel();
        // Generalization needs the guard's stability report to pass OOS and the data to be
        // sufficient.
        boolean generalizes = guard != null && guard.outOfSamplePass() && !insufficient;
        String decision = survivalDecision(insufficient, normalGuard);
        // Precedence: insufficient data wins, then generalization with micro help, then
        // generalization alone, otherwise the variant stays blocked.
        String next = insufficient
                ? "INGEST_MORE_HISTORY_BEFORE_ANY_PROMOTION"
                : generalizes && microHelps
                ? "RUN_SELL_5M_VWAP_GUARD_MICRO_PROBE_COST_EXIT_OOS_BATTERY"
                : generalizes
                ? "RUN_FORWARD_PAPER_SHADOW_WITH_VWAP_GUARD_ONLY"
                : "KEEP_SELL_5M_BLOCKED_AND_EXPAND_OOS_SAMPLE";
        return new SellVwapDistanceGuardOutOfSampleSummary(
                insufficient, bestInSample, bestOos, generalizes, microHelps, strictRobust,
                decision,
                normalGuard.trades(), normalGuard.netPnl(), normalGuard.expectancy(), normalGuard.profitFactor(),
                normalGuard.feeRatio(), normalGuard.outlierDependency(), risk, next);
    }

    /**
     * One row per sample per variant, rejected ones included, so 40 samples across the six
     * variants give 240 rows. Rejected rows carry null entry and exit prices, zero PnL and fees
     * and exit reason REJECTED; an accepted variant with no matching diagnostic gets the same
     * trade fields but stays marked accepted.
     */
    private List<SellVwapDistanceGuardTradeDiagnostic> tradeDiagnostics(List<WindowedSample> windowed) {
        List<SellVwapDistanceGuardTradeDiagnostic> diagnostics = new ArrayList<>();
        for (WindowedSample sample : windowed) {
            for (SellVwapDistanceGuardOutOfSampleVariant variant : SellVwapDistanceGuardOutOfSampleVariant.values()) {
                VariantDecision decision = evaluate(variant, sample.sample().context());
                EconomicRecoveryScaledTradeDiagnostic trade = decision.accepted()
                        ? diagnosticForVariant(variant, sample.sample())
                        : null;
                StudyContext context = sample.sample().context();
                diagnostics.add(new SellVwapDistanceGuardTradeDiagnostic(
                        variant.name(),
                        sample.sample().candidate().getCandleIndex(),
                        context.timestamp(),
                        sample.windowLabel(),
                        sample.splitId(),
                        context.rsi(),
                        context.price(),
                        context.vwap(),
                        context.distanceFromVwap(),
                        context.distanceFromVwapAtr(),
                        decision.accepted(),
                        decision.accepted() ? "ACCEPTED" : decision.reason(),
                        context.bearishStructureOk(),
                        context.volumeRelative(),
                        sample.sample().candidate().getMfeAfterCost(),
                        sample.sample().candidate().getMfeCostCoverageRatio(),
                        context.maeBeforeMfe(),
                        trade == null ? null : value(trade.weightedAverageEntryPrice()),
                        trade == null ? null : value(trade.exitPrice()),
                        trade == null ? zero() : value(trade.netPnl()),
                        trade == null ? zero() : value(trade.totalFees()),
                        trade == null ? "REJECTED" : trade.exitReason()));
            }
        }
        return diagnostics;
    }

    /**
     * Sorts by timestamp with null treated as the epoch, so undated samples come first, then by
     * candle index. Walk-forward splits: 20 or more samples give 4, 10 to 19 give 2, fewer give
     * none. Window labels come from formal dates when enough samples fall in the formal range,
     * otherwise from position.
     */
    private List<WindowedSample> assignWindows(List<StudySample> raw) {
        List<StudySample> sorted = raw.stream()
                .sorted(Comparator
                        .comparing((StudySample sample) -> sample.context().timestamp() == null
                                ? Instant.EPOCH
                                : sample.context().timestamp())
                        .thenComparing(sample -> sample.candidate().getCandleIndex()))
                .toList();
        int count = sorted.size();
        int splitCount = count >= 20 ? 4 : count >= 10 ? 2 : 0;
        boolean useFormalDates = usesFormalDateWindows(sorted);
        List<WindowedSample> result = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            String label = useFormalDates
                    ? formalWindow(sorted.get(index).context().timestamp())
                    : fallbackWindow(index, count);
            String split = "NO_SPLIT";
            if (splitCount > 0) {
                // Integer scaling spreads samples evenly: with 20 samples and 4 splits, indices 0
                // to 4 are WF_01, 5 to 9 WF_02, and so on. The long cast keeps index times
                // splitCount from overflowing, and the min caps the result at the last split.
                int splitIndex = Math.min(splitCount - 1, (int) ((long) index * splitCount / count));
                split = "WF_" + String.format("%02d", splitIndex + 1);
            }
            result.add(new WindowedSample(sorted.get(index), label, split));
        }
        return result;
    }

    /**
     * Insufficient when there are fewer than 15 samples or fewer than 6 of them in VALIDATION_A or
     * VALIDATION_B, whichever labeling was used.
     */
    private boolean insufficientOutOfSampleData(List<WindowedSample> windowed) {
        long validation = windowed.stream()
                .filter(sample -> sample.windowLabel().startsWith("VALIDATION"))
                .count();
        return windowed.size() < MIN_OOS_SAMPLE_CANDIDATES || validation < 6;
    }

    /**
     * Formal windows apply when at least half the samples, and never fewer than 3, have timestamps
     * inside a fixed range, start inclusive and end exclusive. Example: 8 samples need 4 matches,
     * 4 samples need 3, and 2 samples can never qualify.
     */
    private boolean usesFormalDateWindows(List<StudySample> sorted) {
        if (sorted == null || sorted.isEmpty()) {
            return false;
        }
        long formalMatches = sorted.stream()
                .map(sample -> sample.context().timestamp())
                .filter(Objects::nonNull)
                .filter(timestamp -> !timestamp.isBefore(LocalDate.parse("2026-05-09").atStartOfDay().toInstant(ZoneOffset.UTC))
                        && timestamp.isBefore(LocalDate.parse("2026-06-05").atStartOfDay().toInstant(ZoneOffset.UTC)))
                .count();
        return formalMatches >= Math.max(3, sorted.size() / 2);
    }

    /**
     * Null timestamps map to the epoch and therefore to TRAIN.
     */
    private String formalWindow(Instant timestamp) {
        Instant safe = timestamp == null ? Instant.EPOCH : timestamp;
        if (safe.isBefore(FORMAL_VALIDATION_A_START)) {
            return "TRAIN";
        }
        if (safe.isBefore(FORMAL_VALIDATION_B_START)) {
            return "VALIDATION_A";
        }
        return "VALIDATION_B";
    }

    /**
     * Positional split of roughly 60, 20 and 20 percent, with TRAIN at least one sample and
     * VALIDATION_A at least one index wide. With 10 samples TRAIN ends at 6 and VALIDATION_A at 8,
     * so indices 0 to 5 are TRAIN, 6 and 7 VALIDATION_A, 8 and 9 VALIDATION_B. With 3 samples no
     * VALIDATION_B is produced.
     */
    private String fallbackWindow(int index, int count) {
        if (count <= 0) {
            return "TRAIN";
        }
        int trainEnd = Math.max(1, (int) Math.ceil(count * 0.60));
        int validationAEnd = Math.max(trainEnd + 1, (int) Math.ceil(count * 0.80));
        if (index < trainEnd) {
            return "TRAIN";
        }
        if (index < validationAEnd) {
            return "VALIDATION_A";
        }
        return "VALIDATION_B";
    }

    /**
     * The baseline always rejects, the RSI-disabled variant always accepts without checks, and the
     * three normal guard variants share the 2.50 ATR limit while STRICT uses 1.75. The two
     * micro-probe variants differ from the normal guard only in which simulated trade they later
     * take.
     */
    private VariantDecision evaluate(SellVwapDistanceGuardOutOfSampleVariant variant, StudyContext context) {
        if (variant == null || context == null) {
            return new VariantDecision(false, "VWAP_OOS_INPUT_UNAVAILABLE");
        }
        return switch (variant) {
            case SELL_5M_CURRENT_BLOCKED_BASELINE -> new VariantDecision(false,
                    "SELL_5M_BLOCKED_BY_CURRENT_PROMOTION_GATE");
            case SELL_5M_RSI_DISABLED_NO_GUARD -> new VariantDecision(true,
                    "SELL_5M_RSI_DISABLED_NO_GUARD_ACCEPT");
            case SELL_5M_VWAP_DISTANCE_GUARD,
                 SELL_5M_VWAP_DISTANCE_GUARD_MICRO_PROBE_25,
                 SELL_5M_VWAP_DISTANCE_GUARD_MICRO_PROBE_33 ->
                    vwapGuardDecision(context, VWAP_DISTANCE_ATR_EXTREME);
            case SELL_5M_VWAP_DISTANCE_GUARD_STRICT -> vwapGuardDecision(context, VWAP_DISTANCE_ATR_STRICT);
        };
    }

    /**
     * Because the distance is absolute, the guard rejects price stretched either above or below
     * VWAP, and a sample exactly at the limit is rejected. With the normal limit, 2.10 ATR and MFE
     * after cost 0.3 are accepted; 2.50 ATR is rejected for distance; 1.0 ATR with MFE 0 is
     * rejected for no positive MFE.
     */
    private VariantDecision vwapGuardDecision(StudyContext context, BigDecimal limit) {
        if (context.distanceFromVwapAtr().compareTo(limit) >= 0) {
            return new VariantDecision(false, "SELL_5M_REJECT_VWAP_DISTANCE_EXTREME limitAtr=" + limit);
        }
        if (context.mfeAfterCost().compareTo(BigDecimal.ZERO) <= 0) {
            return new VariantDecision(false, "SELL_5M_REJECT_NO_POSITIVE_MFE_AFTER_COST");
        }
        return new VariantDecision(true, "SELL_5M_VWAP_DISTANCE_GUARD_ACCEPT");
    }

    /**
     * Maps each study variant to the simulated scaled-entry variant whose trade it uses; the
     * baseline never takes a trade.
     */
    private EconomicRecoveryScaledTradeDiagnostic diagnosticForVariant(SellVwapDistanceGuardOutOfSampleVariant variant,
                                                                       StudySample sample) {
        return switch (variant) {
            case SELL_5M_CURRENT_BLOCKED_BASELINE -> null;
            case SELL_5M_RSI_DISABLED_NO_GUARD,
                 SELL_5M_VWAP_DISTANCE_GUARD,
                 SELL_5M_VWAP_DISTANCE_GUARD_STRICT ->
                    diagnostic(sample, EconomicRecoveryScaledEntryVariant.ECON_RECOVERY_ENTRY_IMMEDIATE_BASELINE);
            case SELL_5M_VWAP_DISTANCE_GUARD_MICRO_PROBE_25 ->
                    diagnostic(sample, EconomicRecoveryScaledEntryVariant.MICRO_PROBE_25_ADD_ON_75);
            case SELL_5M_VWAP_DISTANCE_GUARD_MICRO_PROBE_33 ->
                    diagnostic(sample, EconomicRecoveryScaledEntryVariant.MICRO_PROBE_33_ADD_ON_67);
        };
    }

    /**
     * Matches on the variant's name string and takes the first match; returns null when the
     * simulator produced none for that variant.
     */
    private EconomicRecoveryScaledTradeDiagnostic diagnostic(StudySample sample, EconomicRecoveryScaledEntryVariant variant) {
        return sample.trades().stream()
                .filter(item -> variant.name().equals(item.variant()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Reads the decision candle at the clamped index; RSI comes from the indicators when given,
     * otherwise it is recomputed and falls back to zero. VWAP uses 20 candles and ATR 14, both
     * ending at the decision candle. Example: close 101, VWAP 100 and ATR 0.8 give distance 1 and
     * distanceFromVwapAtr 1.25. A zero ATR yields an ATR distance of zero, which passes any guard
     * limit.
     */
    private StudyContext context(AgentConfig config,
                                 IndicatorResult indicators,
                                 List<MarketData> candles,
                                 int decisionIndex,
                                 StrategyCandidate candidate) {
        MarketData candle = candles == null || candles.isEmpty()
                ? null
                : candles.get(Math.max(0, Math.min(decisionIndex, candles.size() - 1)));
        BigDecimal rsi = indicators == null
                ? rsiAt(config, candles, decisionIndex, zero())
                : value(indicators.getRsi());
        BigDecimal price = candle == null ? zero() : value(candle.getClose());
        BigDecimal vwap = vwap(candles, decisionIndex, 20);
        BigDecimal atr = atr(candles, decisionIndex, 14);
        BigDecimal distance = price.subtract(vwap).setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal distanceAtr = atr.compareTo(BigDecimal.ZERO) <= 0
                ? zero()
                : distance.abs().divide(atr, SCALE, RoundingMode.HALF_UP);
        BigDecimal volumeRelative = volumeRatio(indicators, candle, candles, decisionIndex);
        // The current EMA spread comes from the indicators, while the previous spread is
        // recomputed from candles one bar back; without indicators the current spread is also
        // recomputed from candles.
        BigDecimal emaSpread = indicators == null
                ? emaSpreadAt(config, candles, decisionIndex)
                : value(indicators.getEmaFast()).subtract(value(indicators.getEmaSlow()));
        BigDecimal previousSpread = emaSpreadAt(config, candles, decisionIndex - 1);
        BigDecimal emaAcceleration = emaSpread.subtract(previousSpread).setScale(SCALE, RoundingMode.HALF_UP);
        // Bearish EMA means the fast EMA is below the slow one or the spread is falling.
        boolean emaBearishOrAccelerating = emaSpread.compareTo(BigDecimal.ZERO) < 0
                || emaAcceleration.compareTo(BigDecimal.ZERO) < 0;
        // Price at or below VWAP counts as bearish, and a candidate VWAP alignment of TRUE also
        // counts even when price is above VWAP.
        boolean vwapBearish = price.compareTo(vwap) <= 0
                || Boolean.TRUE.equals(candidate == null ? null : candidate.getVwapAlignment());
        // The structure flag further requires a positive MFE after cost on the candidate.
        boolean bearishStructureOk = emaBearishOrAccelerating
                && vwapBearish
                && value(candidate == null ? null : candidate.getMfeAfterCost()).compareTo(BigDecimal.ZERO) > 0;
        return new StudyContext(
                rsi.setScale(4, RoundingMode.HALF_UP),
                price,
                vwap,
                distance,
                distanceAtr,
                vwapBearish,
                value(candidate == null ? null : candidate.getMfeAfterCost()),
                value(candidate == null ? null : candidate.getMfeCostCoverageRatio()),
                value(candidate == null ? null : candidate.getAdverseBeforeMfeRatio()),
                volumeRelative,
                bearishStructureOk,
                candle == null ? null : candle.getTimestamp());
    }

    /**
     * Volume-weighted mean close over up to lookback candles ending at the clamped index; when
     * total volume is zero it falls back to the plain mean of closes. Example: closes 10 and 12
     * with volumes 1 and 3 give (10 + 36) / 4 = 11.5. Near the start of the list the window is
     * shorter.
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
     * Averages high minus low over up to lookback candles ending at the clamped index; the divisor
     * is the actual window size, so the first candle alone yields its own range.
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
     * Uses indicator volume over indicator average volume when that average is positive, otherwise
     * the decision candle's volume over a 20-candle average. Returns 1.0000 when no average
     * exists, and also 1 when the candle is missing, since the average is then divided by itself.
     */
    private BigDecimal volumeRatio(IndicatorResult indicators,
                                   MarketData candle,
                                   List<MarketData> candles,
                                   int decisionIndex) {
        if (indicators != null && value(indicators.getAvgVolume()).compareTo(BigDecimal.ZERO) > 0) {
            return value(indicators.getVolume()).divide(value(indicators.getAvgVolume()), 4, RoundingMode.HALF_UP);
        }
        BigDecimal avg = averageVolume(candles, decisionIndex, 20);
        if (avg.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ONE.setScale(4, RoundingMode.HALF_UP);
        }
        BigDecimal volume = candle == null ? avg : value(candle.getVolume());
        return volume.divide(avg, 4, RoundingMode.HALF_UP);
    }

    /**
     * Mean volume over the clamped window; null volumes count as zero but still add to the
     * divisor.
     */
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
     * Returns zero without a config, for an index outside 1 to size minus 1, or when too few
     * closes exist for the slow period. Periods are forced valid, fast at least 2 and slow at
     * least one above fast, so settings of 1 and 1 become 2 and 3.
     */
    private BigDecimal emaSpreadAt(AgentConfig config, List<MarketData> candles, int index) {
        if (config == null || candles == null || index < 1 || index >= candles.size()) {
            return zero();
        }
        List<BigDecimal> closes = candles.subList(0, index + 1).stream()
                .map(MarketData::getClose)
                .toList();
        int fastPeriod = Math.max(2, config.getEmaFastPeriod());
        int slowPeriod = Math.max(fastPeriod + 1, config.getEmaSlowPeriod());
        if (closes.size() < slowPeriod) {
            return zero();
        }
        return ema(closes, fastPeriod).subtract(ema(closes, slowPeriod)).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Seeds with the simple mean of the first period closes, then applies the 2 / (period + 1)
     * weight to each later close; period 9 gives 0.2. Null closes count as zero. The list must
     * hold at least period closes, which emaSpreadAt checks for the slow period.
     */
    private BigDecimal ema(List<BigDecimal> closes, int period) {
        BigDecimal multiplier = new BigDecimal("2")
                .divide(BigDecimal.valueOf(period + 1L), SCALE, RoundingMode.HALF_UP);
        BigDecimal ema = closes.subList(0, period).stream()
                .map(this::value)
                .reduce(zero(), BigDecimal::add)
                .divide(BigDecimal.valueOf(period), SCALE, RoundingMode.HALF_UP);
        for (int index = period; index < closes.size(); index++) {
            BigDecimal close = value(closes.get(index));
            ema = close.subtract(ema).multiply(multiplier).add(ema).setScale(SCALE, RoundingMode.HALF_UP);
        }
        return ema;
    }

    /**
     * Needs at least period earlier candles; otherwise, or when the calculator throws a runtime
     * exception, returns the fallback at eight decimals. The period is 14 when there is no config.
     */
    private BigDecimal rsiAt(AgentConfig config, List<MarketData> candles, int index, BigDecimal fallback) {
        int period = config == null ? 14 : config.activeRsiPeriod();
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
     * Accepts any scenario whose name starts with candidate_selection, plus two exact scenario
     * names; null scenarios or names are ignored.
     */
    private boolean isCandidateSelectionScenario(PaperTestScenario scenario) {
        return scenario != null
                && scenario.name() != null
                && (scenario.name().startsWith("candidate_selection")
                || "sell_5m_vwap_distance_guard_out_of_sample_shadow".equals(scenario.name())
                || "sell_5m_vwap_guard_promotion_readiness_report".equals(scenario.name()));
    }

    /**
     * A missing window or variant resolves to an empty report labeled with the requested window
     * and variant, so callers never handle null.
     */
    private SellVwapDistanceGuardOutOfSampleVariantReport report(Map<String, Map<String, SellVwapDistanceGuardOutOfSampleVariantReport>> windows,
                                                               String label,
                                                               SellVwapDistanceGuardOutOfSampleVariant variant) {
        return windows.getOrDefault(label, Map.of())
                .getOrDefault(variant.name(), SellVwapDistanceGuardOutOfSampleVariantReport.empty(label, variant.name()));
    }

    /**
     * Merges backward and forward reports into OUT_OF_SAMPLE_COMBINED without raw trades. Counts
     * and net add, expectancy is net over combined trades, rates and averages are trade-weighted,
     * worst loss, drawdown and stability take the lower side, and trade contributions and outlier
     * level take the stronger side. Gross and fees add from each side's reported totals, and the
     * exit-reason breakdown is empty.
     */
    private SellVwapDistanceGuardOutOfSampleVariantReport combineOos(SellVwapDistanceGuardOutOfSampleVariant variant,
                                                                     SellVwapDistanceGuardOutOfSampleVariantReport backward,
                                                                     SellVwapDistanceGuardOutOfSampleVariantReport forward) {
        long candidates = backward.candidates() + forward.candidates();
        long accepted = backward.accepted() + forward.accepted();
        long rejected = backward.rejected() + forward.rejected();
        long trades = backward.trades() + forward.trades();
        BigDecimal net = value(backward.netPnl()).add(value(forward.netPnl())).setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal gross = value(backward.grossPnl()).add(value(forward.grossPnl())).setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal fees = value(backward.totalFees()).add(value(forward.totalFees())).setScale(SCALE, RoundingMode.HALF_UP);
        return new SellVwapDistanceGuardOutOfSampleVariantReport(
                "OUT_OF_SAMPLE_COMBINED",
                variant.name(),
                candidates,
                accepted,
                rejected,
                trades,
                net,
                gross,
                fees,
                trades <= 0 ? zero() : net.divide(BigDecimal.valueOf(trades), SCALE, RoundingMode.HALF_UP),
                profitFactorFromReports(backward, forward),
                feeRatio(fees, gross),
                weightedAverageRate(backward.winRate(), backward.trades(), forward.winRate(), forward.trades()),
                value(backward.maxLoss()).min(value(forward.maxLoss())),
                value(backward.maxDrawdown()).min(value(forward.maxDrawdown())),
                weightedMedian(backward.medianTrade(), backward.trades(), forward.medianTrade(), forward.trades()),
                trades <= 0 ? zero() : net.divide(BigDecimal.valueOf(trades), SCALE, RoundingMode.HALF_UP),
                value(backward.topTradeContribution()).max(value(forward.topTradeContribution())),
                value(backward.top3TradeContribution()).max(value(forward.top3TradeContribution())),
                strongestOutlierDependency(backward.outlierDependency(), forward.outlierDependency()),
                value(backward.stabilityScore()).min(value(forward.stabilityScore())),
                weightedAverageRate(backward.avgMfeAfterCost(), backward.trades(),
                        forward.avgMfeAfterCost(), forward.trades()),
                weightedAverageRate(backward.avgMfeCostCoverageRatio(), backward.trades(),
                        forward.avgMfeCostCoverageRatio(), forward.trades()),
                weightedAverageRate(backward.avgDistanceFromVwapAtr(), backward.trades(),
                        forward.avgDistanceFromVwapAtr(), forward.trades()),
                Map.of(),
                mergeRejects(backward.rejectReasons(), forward.rejectReasons()));
    }

    /**
     * Sums counts per reason from both sides; reasons from the left side keep their order first.
     */
    private Map<String, Long> mergeRejects(Map<String, Long> left, Map<String, Long> right) {
        Map<String, Long> result = new LinkedHashMap<>();
        if (left != null) {
            left.forEach((key, count) -> result.merge(key, count, Long::sum));
        }
        if (right != null) {
            right.forEach((key, count) -> result.merge(key, count, Long::sum));
        }
        return result;
    }

    /**
     * When only one side has trades its profit factor is used directly. Otherwise each side's net
     * counts as one win or one loss: backward +30 and forward -10 give 30 / 10 = 3.0. With no loss
     * the summed win is returned, which is zero when both nets are zero.
     */
    private BigDecimal profitFactorFromReports(SellVwapDistanceGuardOutOfSampleVariantReport backward,
                                               SellVwapDistanceGuardOutOfSampleVariantReport forward) {
        if (backward.trades() > 0 && forward.trades() <= 0) {
            return value(backward.profitFactor());
        }
        if (forward.trades() > 0 && backward.trades() <= 0) {
            return value(forward.profitFactor());
        }
        List<BigDecimal> wins = List.of(
                value(backward.netPnl()).max(BigDecimal.ZERO),
                value(forward.netPnl()).max(BigDecimal.ZERO));
        List<BigDecimal> losses = List.of(
                value(backward.netPnl()).min(BigDecimal.ZERO).abs(),
                value(forward.netPnl()).min(BigDecimal.ZERO).abs());
        BigDecimal win = sum(wins);
        BigDecimal loss = sum(losses);
        return loss.compareTo(BigDecimal.ZERO) <= 0 ? win : win.divide(loss, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Example: win rates 0.5 over 4 trades and 0.75 over 12 give (2 + 9) / 16 = 0.6875. Zero total
     * trades return zero.
     */
    private BigDecimal weightedAverageRate(BigDecimal left, long leftCount, BigDecimal right, long rightCount) {
        long count = leftCount + rightCount;
        if (count <= 0) {
            return zero();
        }
        return value(left).multiply(BigDecimal.valueOf(leftCount))
                .add(value(right).multiply(BigDecimal.valueOf(rightCount)))
                .divide(BigDecimal.valueOf(count), SCALE, RoundingMode.HALF_UP);
    }

    // Approximates the combined median by the trade-weighted mean of both medians.
    private BigDecimal weightedMedian(BigDecimal left, long leftCount, BigDecimal right, long rightCount) {
        return weightedAverageRate(left, leftCount, right, rightCount);
    }

    /**
     * Share of the positive profit that comes from the single best trade.
     */
    private BigDecimal topTradeContribution(List<BigDecimal> trades) {
        return topTradesContribution(trades, 1);
    }

    /**
     * Only winning trades enter numerator and denominator, so losses do not dilute the share. Nets
     * 50, 30, 20 and -40 give a top-trade share of 50 / 100 = 0.5 and a top-three share of 1.0. A
     * topCount below 1 is treated as 1.
     */
    private BigDecimal topTradesContribution(List<BigDecimal> trades, int topCount) {
        List<BigDecimal> positive = trades == null ? List.of() : trades.stream()
                .map(this::value)
                .filter(value -> value.compareTo(BigDecimal.ZERO) > 0)
                .sorted(Comparator.reverseOrder())
                .toList();
        if (positive.isEmpty()) {
            return zero();
        }
        BigDecimal totalPositive = sum(positive);
        if (totalPositive.compareTo(BigDecimal.ZERO) <= 0) {
            return zero();
        }
        BigDecimal top = sum(positive.stream().limit(Math.max(1, topCount)).toList());
        return top.divide(totalPositive, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * HIGH when the best trade gives at least half the positive profit, the top three at least 80
     * percent, or total net is positive while the median trade is not. MEDIUM at 35 and 65
     * percent. The example nets above are HIGH from the 0.5 top share alone. No trades give NONE.
     */
    private String outlierDependency(List<BigDecimal> trades) {
        List<BigDecimal> safe = trades == null ? List.of() : trades.stream().map(this::value).toList();
        if (safe.isEmpty()) {
            return "NONE";
        }
        BigDecimal top = topTradeContribution(safe);
        BigDecimal top3 = topTradesContribution(safe, 3);
        BigDecimal medianTrade = median(safe);
        BigDecimal totalNet = sum(safe);
        if (top.compareTo(new BigDecimal("0.50")) >= 0
                || top3.compareTo(new BigDecimal("0.80")) >= 0
                || (totalNet.compareTo(BigDecimal.ZERO) > 0 && medianTrade.compareTo(BigDecimal.ZERO) <= 0)) {
            return "HIGH";
        }
        if (top.compareTo(new BigDecimal("0.35")) >= 0
                || top3.compareTo(new BigDecimal("0.65")) >= 0) {
            return "MEDIUM";
        }
        return "LOW";
    }

    /**
     * Ranks HIGH over MEDIUM over LOW over NONE, ignoring case; unrecognized text counts as NONE.
     */
    private String strongestOutlierDependency(String left, String right) {
        if ("HIGH".equalsIgnoreCase(left) || "HIGH".equalsIgnoreCase(right)) {
            return "HIGH";
        }
        if ("MEDIUM".equalsIgnoreCase(left) || "MEDIUM".equalsIgnoreCase(right)) {
            return "MEDIUM";
        }
        if ("LOW".equalsIgnoreCase(left) || "LOW".equalsIgnoreCase(right)) {
            return "LOW";
        }
        return "NONE";
    }

    /**
     * Runs on the normal guard's combined validation report. Any failing core metric rejects: net
     * or expectancy not positive, profit factor at or below 1.20, or fees at least equal to gross.
     * Passing the core metrics still gives CONTINUE_SHADOW when data is insufficient, trades are
     * under 60 or outlier dependency is HIGH.
     */
    private String survivalDecision(boolean insufficient, SellVwapDistanceGuardOutOfSampleVariantReport validation) {
        SellVwapDistanceGuardOutOfSampleVariantReport safe = validation == null
                ? SellVwapDistanceGuardOutOfSampleVariantReport.empty("OUT_OF_SAMPLE_COMBINED",
                SellVwapDistanceGuardOutOfSampleVariant.SELL_5M_VWAP_DISTANCE_GUARD.name())
                : validation;
        boolean coreFailed = value(safe.netPnl()).compareTo(BigDecimal.ZERO) <= 0
                || value(safe.expectancy()).compareTo(BigDecimal.ZERO) <= 0
                || value(safe.profitFactor()).compareTo(new BigDecimal("1.20")) <= 0
                || value(safe.feeRatio()).compareTo(BigDecimal.ONE) >= 0;
        if (coreFailed) {
            return "REJECT";
        }
        if (insufficient || safe.trades() < MIN_SURVIVAL_VALIDATION_TRADES || "HIGH".equalsIgnoreCase(safe.outlierDependency())) {
            return "CONTINUE_SHADOW";
        }
        return "SHADOW_CANDIDATE_FOR_MICRO_PROBE";
    }

    /**
     * Additive score: 15 for any trade, 10 for ten or more, 20 for positive net, 20 for profit
     * factor above 1.20, 15 for a fee ratio under 1, 15 unless outliers are HIGH, and 5 when the
     * drawdown is no deeper than absolute net plus 1. Meeting every criterion sums to exactly 100.
     */
    private BigDecimal stabilityScore(long trades,
                                      BigDecimal netPnl,
                                      BigDecimal profitFactor,
                                      BigDecimal feeRatio,
                                      BigDecimal maxDrawdown,
                                      String outlierDependency) {
        BigDecimal score = BigDecimal.ZERO;
        if (trades > 0) {
            score = score.add(new BigDecimal("15"));
        }
        if (trades >= 10) {
            score = score.add(new BigDecimal("10"));
        }
        if (value(netPnl).compareTo(BigDecimal.ZERO) > 0) {
            score = score.add(new BigDecimal("20"));
        }
        if (value(profitFactor).compareTo(new BigDecimal("1.20")) > 0) {
            score = score.add(new BigDecimal("20"));
        }
        if (value(feeRatio).compareTo(BigDecimal.ONE) < 0) {
            score = score.add(new BigDecimal("15"));
        }
        if (!"HIGH".equalsIgnoreCase(outlierDependency)) {
            score = score.add(new BigDecimal("15"));
        }
        if (value(maxDrawdown).abs().compareTo(value(netPnl).abs().add(BigDecimal.ONE)) <= 0) {
            score = score.add(new BigDecimal("5"));
        }
        return score.min(new BigDecimal("100")).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Adds 10 at 60 trades, 15 at 100, 10 when at least 60 percent of months are positive and 10
     * when the best month is under half the positive net, then caps at 100. A base of 70 with 120
     * trades and 70 percent positive months reaches 105 and is capped to 100.
     */
    private BigDecimal globalStabilityScore(long trades,
                                            BigDecimal netPnl,
                                            BigDecimal profitFactor,
                                            BigDecimal feeRatio,
                                            BigDecimal maxDrawdown,
                                            BigDecimal monthlyPositiveRate,
                                            String outlierDependency,
                                            BigDecimal bestMonthNetPnl) {
        BigDecimal score = stabilityScore(trades, netPnl, profitFactor, feeRatio, maxDrawdown, outlierDependency);
        if (trades >= MIN_SURVIVAL_VALIDATION_TRADES) {
            score = score.add(new BigDecimal("10"));
        }
        if (trades >= 100) {
            score = score.add(new BigDecimal("15"));
        }
        if (value(monthlyPositiveRate).compareTo(new BigDecimal("0.60")) >= 0) {
            score = score.add(new BigDecimal("10"));
        }
        // The divisor is at least 1, so a tiny net cannot blow up the ratio.
        if (value(netPnl).compareTo(BigDecimal.ZERO) > 0
                && value(bestMonthNetPnl).divide(value(netPnl).abs().max(BigDecimal.ONE), SCALE, RoundingMode.HALF_UP)
                .compareTo(new BigDecimal("0.50")) < 0) {
            score = score.add(new BigDecimal("10"));
        }
        return score.min(new BigDecimal("100")).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * The core checks match survivalDecision but return SHADOW_REJECTED. Ready for a micro probe
     * needs at least 100 trades, at least 60 percent positive months and outlier dependency other
     * than HIGH.
     */
    private String aggregateDecision(long trades,
                                     BigDecimal netPnl,
                                     BigDecimal expectancy,
                                     BigDecimal profitFactor,
                                     BigDecimal feeRatio,
                                     BigDecimal monthlyPositiveRate,
                                     String outlierDependency) {
        boolean coreFailed = value(netPnl).compareTo(BigDecimal.ZERO) <= 0
                || value(expectancy).compareTo(BigDecimal.ZERO) <= 0
                || value(profitFactor).compareTo(new BigDecimal("1.20")) <= 0
                || value(feeRatio).compareTo(BigDecimal.ONE) >= 0;
        if (coreFailed) {
            return "SHADOW_REJECTED";
        }
        if (trades >= 100
                && value(monthlyPositiveRate).compareTo(new BigDecimal("0.60")) >= 0
                && !"HIGH".equalsIgnoreCase(outlierDependency)) {
            return "SHADOW_READY_FOR_MICRO_PROBE";
        }
        return "CONTINUE_SHADOW";
    }

    /**
     * The reason mirrors the decision; anything other than ready or rejected is reported as
     * needing more evidence, with the values that gate readiness.
     */
    private String aggregateDecisionReason(String decision,
                                           long trades,
                                           BigDecimal netPnl,
                                           BigDecimal expectancy,
                                           BigDecimal profitFactor,
                                           BigDecimal feeRatio,
                                           BigDecimal monthlyPositiveRate,
                                           String outlierDependency) {
        if ("SHADOW_READY_FOR_MICRO_PROBE".equals(decision)) {
            return "PASSED_MIN_TRADES_EXPECTANCY_PF_NET_FEE_MONTHLY_AND_OUTLIER_GATES";
        }
        if ("SHADOW_REJECTED".equals(decision)) {
            return "FAILED_CORE_METRIC netPnl=%s expectancy=%s profitFactor=%s feeRatio=%s"
                    .formatted(netPnl, expectancy, profitFactor, feeRatio);
        }
        return "NEEDS_MORE_SHADOW_EVIDENCE trades=%d monthlyPositiveRate=%s outlierDependency=%s"
                .formatted(trades, monthlyPositiveRate, outlierDependency);
    }

    /**
     * Share of the positive total net earned by the best month, with a negative best month counted
     * as zero; zero or negative total net gives zero. A best month of 80 out of a total of 200
     * gives 0.40.
     */
    private BigDecimal globalOutlierDependencyRatio(List<SellVwapDistanceGuardOutOfSampleVariantReport> reports,
                                                    BigDecimal totalNet) {
        BigDecimal positiveNet = value(totalNet).max(BigDecimal.ZERO);
        if (positiveNet.compareTo(BigDecimal.ZERO) <= 0) {
            return zero();
        }
        BigDecimal bestMonth = reports.stream()
                .map(SellVwapDistanceGuardOutOfSampleVariantReport::netPnl)
                .map(this::value)
                .max(BigDecimal::compareTo)
                .orElse(zero())
                .max(BigDecimal.ZERO);
        return bestMonth.divide(positiveNet, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * HIGH when any month is HIGH or the best month supplies at least half the net; MEDIUM when it
     * supplies at least 35 percent or any month is MEDIUM. The 0.40 example with no HIGH month
     * gives MEDIUM.
     */
    private String globalOutlierDependency(List<SellVwapDistanceGuardOutOfSampleVariantReport> reports,
                                           BigDecimal totalNet) {
        if (reports == null || reports.isEmpty()) {
            return "NONE";
        }
        if (reports.stream().anyMatch(report -> "HIGH".equalsIgnoreCase(report.outlierDependency()))) {
            return "HIGH";
        }
        BigDecimal ratio = globalOutlierDependencyRatio(reports, totalNet);
        if (ratio.compareTo(new BigDecimal("0.50")) >= 0) {
            return "HIGH";
        }
        if (ratio.compareTo(new BigDecimal("0.35")) >= 0
                || reports.stream().anyMatch(report -> "MEDIUM".equalsIgnoreCase(report.outlierDependency()))) {
            return "MEDIUM";
        }
        return "LOW";
    }

    /**
     * Walks months in map order building cumulative net; the peak starts at zero, so losses before
     * any gain count fully. Months +30, -50, +10 give equity 30, -20, -10 and a deepest fall of 50
     * from the peak of 30, returned as -50.
     */
    private BigDecimal monthlyMaxDrawdown(List<SellVwapDistanceGuardOutOfSampleVariantReport> reports) {
        BigDecimal equity = zero();
        BigDecimal peak = zero();
        BigDecimal max = zero();
        for (SellVwapDistanceGuardOutOfSampleVariantReport report : reports) {
            equity = equity.add(value(report.netPnl())).setScale(SCALE, RoundingMode.HALF_UP);
            peak = peak.max(equity);
            max = max.max(peak.subtract(equity));
        }
        return max.negate().setScale(SCALE, RoundingMode.HALF_UP);
    }

    // Rebuilds each month's gross wins and losses from its net PnL and profit factor.
    private BigDecimal aggregateProfitFactorFromMonths(List<SellVwapDistanceGuardOutOfSampleVariantReport> reports) {
        BigDecimal wins = zero();
        BigDecimal losses = zero();
        for (SellVwapDistanceGuardOutOfSampleVariantReport report : reports) {
            BigDecimal net = value(report.netPnl());
            BigDecimal factor = value(report.profitFactor());
            // A month without a losing trade reports its win sum as the factor, so its net is all win.
            if (value(report.maxLoss()).compareTo(BigDecimal.ZERO) >= 0) {
                wins = wins.add(net.max(BigDecimal.ZERO));
                continue;
            }
            // A non-positive factor means no winning trades, so a negative net is all loss.
            if (factor.compareTo(BigDecimal.ZERO) <= 0) {
                if (net.compareTo(BigDecimal.ZERO) < 0) {
                    losses = losses.add(net.abs());
                }
                continue;
            }
            // A factor of exactly 1 would make the formula below divide by zero, so the net's sign
            // alone decides.
            if (factor.compareTo(BigDecimal.ONE) == 0) {
                if (net.compareTo(BigDecimal.ZERO) > 0) {
                    wins = wins.add(net);
                } else if (net.compareTo(BigDecimal.ZERO) < 0) {
                    losses = losses.add(net.abs());
                }
                continue;
            }
            // From net = wins - losses and factor = wins / losses, the loss is net / (factor - 1)
            // and the win is factor times the loss. Net 50 with factor 1.5 gives loss 100 and win
            // 150; net -50 with factor 0.5 gives loss 100 and win 50.
            BigDecimal reconstructedLoss = net.divide(factor.subtract(BigDecimal.ONE), SCALE, RoundingMode.HALF_UP);
            // abs keeps the loss positive when net and factor point opposite ways.
            if (reconstructedLoss.compareTo(BigDecimal.ZERO) < 0) {
                reconstructedLoss = reconstructedLoss.abs();
            }
            BigDecimal reconstructedWin = factor.multiply(reconstructedLoss).setScale(SCALE, RoundingMode.HALF_UP);
            wins = wins.add(reconstructedWin);
            losses = losses.add(reconstructedLoss);
        }
        // With no losses the summed wins are returned as the factor.
        return losses.compareTo(BigDecimal.ZERO) <= 0 ? wins : wins.divide(losses, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Each report's value is weighted by its trade count; no trades return zero.
     */
    private BigDecimal weightedAverageByTrades(List<SellVwapDistanceGuardOutOfSampleVariantReport> reports,
                                               Function<SellVwapDistanceGuardOutOfSampleVariantReport,
                                                       BigDecimal> extractor) {
        long trades = reports.stream().mapToLong(SellVwapDistanceGuardOutOfSampleVariantReport::trades).sum();
        if (trades <= 0) {
            return zero();
        }
        BigDecimal weighted = reports.stream()
                .map(report -> value(extractor.apply(report)).multiply(BigDecimal.valueOf(report.trades())))
                .reduce(zero(), BigDecimal::add);
        return weighted.divide(BigDecimal.valueOf(trades), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Picks the report with the highest net PnL; an empty map gives NONE.
     */
    private String bestVariant(Map<String, SellVwapDistanceGuardOutOfSampleVariantReport> reports) {
        return reports.values().stream()
                .max(Comparator.comparing(SellVwapDistanceGuardOutOfSampleVariantReport::netPnl))
                .map(SellVwapDistanceGuardOutOfSampleVariantReport::variant)
                .orElse("NONE");
    }

    /**
     * Checks run in order and the first match wins: insufficient data, in-sample trades with none
     * out of sample, profitable in sample but losing out of sample, then LOW when OOS passes and
     * profitable splits are at least as many as losing ones. Otherwise MEDIUM_DEGRADATION when
     * expectancy drops by more than half the absolute in-sample expectancy, such as in-sample 10
     * and degradation 6, else MEDIUM.
     */
    private String overfitRisk(boolean insufficient,
                               SellVwapDistanceGuardOutOfSampleVariantReport inSample,
                               SellVwapDistanceGuardOutOfSampleVariantReport oos,
                               BigDecimal degradation,
                               boolean oosPass,
                               long profitable,
                               long losing) {
        if (insufficient) {
            return "HIGH_INSUFFICIENT_OOS";
        }
        if (inSample.trades() > 0 && oos.trades() == 0) {
            return "HIGH_NO_OOS_TRADES";
        }
        if (value(inSample.netPnl()).compareTo(BigDecimal.ZERO) > 0
                && value(oos.netPnl()).compareTo(BigDecimal.ZERO) < 0) {
            return "HIGH_OOS_NEGATIVE";
        }
        if (oosPass && profitable >= losing) {
            return "LOW";
        }
        BigDecimal inExpectancy = value(inSample.expectancy()).abs();
        if (inExpectancy.compareTo(BigDecimal.ZERO) > 0
                && value(degradation).compareTo(inExpectancy.multiply(new BigDecimal("0.50"))) > 0) {
            return "MEDIUM_DEGRADATION";
        }
        return "MEDIUM";
    }

    /**
     * Sum of winning nets over the absolute sum of losing nets; with no losses the win sum itself
     * is returned. Nets 30, 20 and -25 give 50 / 25 = 2.0.
     */
    private BigDecimal profitFactor(List<VariantTrade> trades) {
        BigDecimal wins = sum(trades.stream()
                .map(VariantTrade::trade)
                .map(EconomicRecoveryScaledTradeDiagnostic::netPnl)
                .filter(value -> value(value).compareTo(BigDecimal.ZERO) > 0)
                .toList());
        BigDecimal losses = sum(trades.stream()
                .map(VariantTrade::trade)
                .map(EconomicRecoveryScaledTradeDiagnostic::netPnl)
                .filter(value -> value(value).compareTo(BigDecimal.ZERO) < 0)
                .map(BigDecimal::abs)
                .toList());
        return losses.compareTo(BigDecimal.ZERO) <= 0 ? wins : wins.divide(losses, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Absolute fees over absolute gross; zero gross yields zero.
     */
    private BigDecimal feeRatio(BigDecimal fees, BigDecimal gross) {
        BigDecimal absoluteGross = value(gross).abs();
        if (absoluteGross.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        return value(fees).abs().divide(absoluteGross, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Share of trades with strictly positive net; break-even trades count as non-wins.
     */
    private BigDecimal winRate(List<VariantTrade> trades) {
        if (trades == null || trades.isEmpty()) {
            return zero();
        }
        long wins = trades.stream().filter(item -> value(item.trade().netPnl()).compareTo(BigDecimal.ZERO) > 0).count();
        return BigDecimal.valueOf(wins).divide(BigDecimal.valueOf(trades.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Worst single net, capped at zero, so a list with only winners reports zero.
     */
    private BigDecimal maxLoss(List<VariantTrade> trades) {
        return trades.stream()
                .map(item -> value(item.trade().netPnl()))
                .min(BigDecimal::compareTo)
                .orElse(zero())
                .min(BigDecimal.ZERO)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Trades arrive in the time-sorted sample order. Nets +10, -25, +5 give equity 10, -15, -10
     * against a peak of 10, a drawdown of 25, returned as -25.
     */
    private BigDecimal maxDrawdown(List<VariantTrade> trades) {
        BigDecimal equity = zero();
        BigDecimal peak = zero();
        BigDecimal max = zero();
        for (VariantTrade trade : trades) {
            equity = equity.add(value(trade.trade().netPnl())).setScale(SCALE, RoundingMode.HALF_UP);
            peak = peak.max(equity);
            max = max.max(peak.subtract(equity));
        }
        return max.negate().setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Groups closed trades by exit reason, with null as UNKNOWN, and averages gross, fees, net,
     * MFE, MAE and bars held per reason alongside its win rate and profit factor.
     */
    private Map<String, ExitReasonCostAggregate> exitReasonAggregation(List<VariantTrade> trades) {
        Map<String, List<VariantTrade>> byReason = trades.stream()
                .collect(Collectors.groupingBy(item -> item.trade().exitReason() == null ? "UNKNOWN" : item.trade().exitReason(),
                        LinkedHashMap::new,
                        Collectors.toList()));
        Map<String, ExitReasonCostAggregate> result = new LinkedHashMap<>();
        byReason.forEach((reason, items) -> result.put(reason, new ExitReasonCostAggregate(
                items.size(),
                average(items.stream().map(item -> item.trade().grossPnl()).toList()),
                average(items.stream().map(item -> item.trade().totalFees()).toList()),
                average(items.stream().map(item -> item.trade().netPnl()).toList()),
                average(items.stream().map(item -> item.trade().mfe()).toList()),
                average(items.stream().map(item -> item.trade().mae()).toList()),
                average(items.stream().map(item -> BigDecimal.valueOf(item.trade().barsHeld())).toList()),
                winRate(items),
                profitFactor(items))));
        return result;
    }

    /**
     * Null entries count as zero and still add to the count.
     */
    private BigDecimal average(List<BigDecimal> values) {
        List<BigDecimal> safe = values == null ? List.of() : values.stream().map(this::value).toList();
        if (safe.isEmpty()) {
            return zero();
        }
        return sum(safe).divide(BigDecimal.valueOf(safe.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Even-sized lists average the two middle values: 1, 3, 5, 7 gives 4.
     */
    private BigDecimal median(List<BigDecimal> values) {
        List<BigDecimal> sorted = values == null ? List.of() : values.stream()
                .map(this::value)
                .sorted()
                .toList();
        if (sorted.isEmpty()) {
            return zero();
        }
        int middle = sorted.size() / 2;
        if (sorted.size() % 2 == 1) {
            return sorted.get(middle);
        }
        return sorted.get(middle - 1).add(sorted.get(middle))
                .divide(new BigDecimal("2"), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Population variance, divided by the count: 1 and 3 give mean 2 and variance 1.
     */
    private BigDecimal variance(List<BigDecimal> values) {
        List<BigDecimal> safe = values == null ? List.of() : values.stream().map(this::value).toList();
        if (safe.isEmpty()) {
            return zero();
        }
        BigDecimal avg = average(safe);
        BigDecimal sumSquares = safe.stream()
                .map(value -> value.subtract(avg).pow(2))
                .reduce(zero(), BigDecimal::add);
        return sumSquares.divide(BigDecimal.valueOf(safe.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * A null list or null entries count as zero; the result is always at eight decimals.
     */
    private BigDecimal sum(List<BigDecimal> values) {
        return (values == null ? List.<BigDecimal>of() : values).stream()
                .map(this::value)
                .reduce(zero(), BigDecimal::add)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Normalizes numbers to eight decimals and turns null into zero; the report code relies on
     * this instead of null checks.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? zero() : value.setScale(SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * One accepted candidate with all its simulated scaled-entry trades and the market context at
     * its decision point.
     */
    private record StudySample(StrategyCandidate candidate,
                               List<EconomicRecoveryScaledTradeDiagnostic> trades,
                               StudyContext context) {
    }

    /**
     * A sample with its time window label and walk-forward split id, or NO_SPLIT.
     */
    private record WindowedSample(StudySample sample, String windowLabel, String splitId) {
    }

    /**
     * An accepted sample paired with the one closed trade chosen for a variant.
     */
    private record VariantTrade(WindowedSample sample, EconomicRecoveryScaledTradeDiagnostic trade) {
    }

    /**
     * Market state computed once per sample by context and reused by every variant evaluation and
     * diagnostic row.
     */
    private record StudyContext(BigDecimal rsi,
                                BigDecimal price,
                                BigDecimal vwap,
                                BigDecimal distanceFromVwap,
                                BigDecimal distanceFromVwapAtr,
                                boolean vwapBearish,
                                BigDecimal mfeAfterCost,
                                BigDecimal mfeCostCoverageRatio,
                                BigDecimal maeBeforeMfe,
                                BigDecimal volumeRelative,
                                boolean bearishStructureOk,
                                Instant timestamp) {
    }
}
