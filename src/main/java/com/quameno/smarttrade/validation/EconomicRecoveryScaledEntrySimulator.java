/*
 * Simulates several ways of entering one eligible strategy candidate on a candle series, then
 * rolls the per-trade results into per-variant and per-score-bucket reports. The ways are an
 * immediate full entry, waiting for a follow-through confirmation, and opening a partial probe
 * that is topped up later. simulateCandidateOpportunity first builds a synthetic immediate trade
 * from the candles. simulate then uses that trade's entry price, exit and fees as the reference
 * for every other variant; each of those asks the follow-through gate for a confirmation candle
 * and a score, and tradeDiagnostic turns the resulting quantities and prices into PnL, fee and
 * excursion figures. report groups the diagnostics by variant name, aggregates each group, picks
 * the best variants and a recommendation code. Amounts are kept at eight decimal places, and
 * candle indices outside the list are clamped onto it rather than rejected.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.executor.model.ExecutableOrderPlan;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Keeps no mutable fields of its own; every diagnostic and report is built inside a call and
 * returned to the caller.
 */
public class EconomicRecoveryScaledEntrySimulator {

    /**
     * Decimal places used for quantities, PnL, fees and ratios. Slipped prices are rounded to 4
     * places instead and are widened back to 8 by value() wherever they are read.
     */
    private static final int SCALE = 8;
    /**
     * Share of the planned quantity opened as the probe. With the fixed 0.03 plan it gives a
     * 0.0075 probe and leaves 0.0225 for the add-on; the three score-based variants also use this
     * share.
     */
    private static final BigDecimal MICRO_PROBE_25 = new BigDecimal("0.25");
    /**
     * With the 0.03 plan this gives a 0.0099 probe, leaving 0.0201 for the add-on leg.
     */
    private static final BigDecimal MICRO_PROBE_33 = new BigDecimal("0.33");
    /**
     * Exit reason codes stored on diagnostics. aggregate counts EXIT_ARMED_EXPIRED by string
     * equality, so the expired count depends on noTradeDiagnostic receiving exactly this constant.
     */
    private static final String EXIT_ARMED_EXPIRED = "EXPIRED_ARMED_CANDIDATE";
    private static final String EXIT_PROBE_FAILED = "PROBE_FOLLOW_THROUGH_FAILED";
    private static final String EXIT_PROBE_HELD = "PROBE_HELD_WITHOUT_ADD_ON";
    private static final String EXIT_PROBE_HARD_VETO = "PROBE_HARD_VETO_EXIT";
    private static final String EXIT_CONFIRMATION_TOO_LATE = "CONFIRMATION_AFTER_BASELINE_EXIT";

    /**
     * Decides eligibility; both public simulation entry points return an empty list for a
     * candidate it rejects, so ineligible candidates never reach the report.
     */
    private final EconomicRecoveryPromotionPolicy promotionPolicy = new EconomicRecoveryPromotionPolicy();
    /**
     * Supplies the confirmation candle index, candles waited, confirmed flag and
     * FollowThroughScore that drive every non-baseline variant.
     */
    private final EconomicRecoveryFollowThroughGate followThroughGate = new EconomicRecoveryFollowThroughGate();

    public List<EconomicRecoveryScaledTradeDiagnostic> simulateCandidateOpportunity(StrategyCandidate candidate,
                                                                                    MarketContext context,
                                                                                    List<MarketData> candles,
                                                                                    int decisionIndex,
                                                                                    PaperTestConfig paperConfig,
                                                                                    String timeframe) {
        // Any missing input, empty candle list or ineligible candidate yields an empty list rather
        // than an exception, so callers can append the result unconditionally.
        if (candidate == null || candles == null || candles.isEmpty() || paperConfig == null || !promotionPolicy.isEligible(candidate)) {
            return List.of();
        }
        // Entry is simulated on the candle after the decision candle; a decision on the last
        // candle is clamped so it enters and measures on that same last candle.
        int entryIndex = clamp(decisionIndex + 1, candles);
        // Holding length is maxHoldCandles bounded to 3..12 candles. Example: maxHoldCandles 20
        // gives 12, so entry 5 exits at 17; maxHoldCandles 1 gives 3, so entry 5 exits at 8. The
        // exit is clamped to the last candle when the series is shorter.
        int baselineExitIndex = clamp(entryIndex + Math.min(12, Math.max(3, paperConfig.maxHoldCandles())), candles);
        // Fixed lab quantity, independent of the config; every variant scales its probe and add-on
        // from this value through the plan's normalized quantity.
        BigDecimal quantity = new BigDecimal("0.03000000");
        // Only the quantities are set on the plan, and later code reads normalizedQty alone, so
        // raw and normalized are kept equal.
        ExecutableOrderPlan plan = ExecutableOrderPlan.builder()
                .rawQty(quantity)
                .normalizedQty(quantity)
                .build();
        // The baseline must be built first: every variant below reuses its entry price, exit
        // price, exit reason and fees, and the estimated cost falls back to its fees per unit.
        PaperTrade baseline = syntheticBaselineTrade(candidate, plan, candles, entryIndex, baselineExitIndex, paperConfig);
        return simulate(candidate, context, plan, baseline, candles, entryIndex, baselineExitIndex, paperConfig, timeframe);
    }

    /**
     * Produces exactly eight diagnostics per call, one per simulated variant, in a fixed order,
     * all measured against the same baseline trade. An empty list is returned for the same null
     * and eligibility cases as simulateCandidateOpportunity.
     */
    public List<EconomicRecoveryScaledTradeDiagnostic> simulate(StrategyCandidate candidate,
                                                                MarketContext context,
                                                                ExecutableOrderPlan plan,
                                                                PaperTrade baselineTrade,
                                                                List<MarketData> candles,
                                                                int entryIndex,
                                                                int baselineExitIndex,
                                                                PaperTestConfig paperConfig,
                                                                String timeframe) {
        if (candidate == null || baselineTrade == null || plan == null || candles == null || candles.isEmpty()
                || paperConfig == null || !promotionPolicy.isEligible(candidate)) {
            return List.of();
        }
        // Indices are clamped onto the list but not ordered; an exit before the entry is tolerated
        // downstream, where slice falls back to the single entry candle.
        int safeEntryIndex = clamp(entryIndex, candles);
        int safeExitIndex = clamp(baselineExitIndex, candles);
        List<EconomicRecoveryScaledTradeDiagnostic> diagnostics = new ArrayList<>();
        // The baseline goes first; report also uses the baseline group for side and timeframe
        // counts and as the last fallback sample for score statistics.
        diagnostics.add(immediateBaseline(candidate, baselineTrade, timeframe));
        // Full entry delayed until the gate confirms under default parameters; without
        // confirmation it records an expired, no-trade diagnostic.
        diagnostics.add(armedWait(EconomicRecoveryScaledEntryVariant.ARMED_WAIT_CONFIRMATION, candidate, context, plan,
                baselineTrade, candles, safeEntryIndex, safeExitIndex, paperConfig, timeframe,
                EconomicRecoveryFollowThroughGate.DEFAULT_PARAMETERS));
        // Binary probe variants: the probe opens at the immediate entry price and the whole
        // remainder is added on confirmation; on failure only the probe is closed.
        diagnostics.add(microProbe(EconomicRecoveryScaledEntryVariant.MICRO_PROBE_25_ADD_ON_75, MICRO_PROBE_25,
                candidate, context, plan, baselineTrade, candles, safeEntryIndex, safeExitIndex, paperConfig, timeframe,
                EconomicRecoveryFollowThroughGate.DEFAULT_PARAMETERS));
        diagnostics.add(microProbe(EconomicRecoveryScaledEntryVariant.MICRO_PROBE_33_ADD_ON_67, MICRO_PROBE_33,
                candidate, context, plan, baselineTrade, candles, safeEntryIndex, safeExitIndex, paperConfig, timeframe,
                EconomicRecoveryFollowThroughGate.DEFAULT_PARAMETERS));
        // Same armed wait as above, but judged with the gate's strict parameter set, so the two
        // armed variants differ only in how confirmation is decided.
        diagnostics.add(armedWait(EconomicRecoveryScaledEntryVariant.ECON_RECOVERY_ARMED_STRICT_FOLLOW_THROUGH,
                candidate, context, plan, baselineTrade, candles, safeEntryIndex, safeExitIndex, paperConfig, timeframe,
                EconomicRecoveryFollowThroughGate.STRICT_PARAMETERS));
        // The three score variants share the 25 percent probe and default gate parameters; they
        // differ only in the add-on start score chosen by addOnStartScore (55, 65 or 75).
        diagnostics.add(microProbe(EconomicRecoveryScaledEntryVariant.MICRO_PROBE_SCORE_ADD_ON_RELAXED, MICRO_PROBE_25,
                candidate, context, plan, baselineTrade, candles, safeEntryIndex, safeExitIndex, paperConfig, timeframe,
                EconomicRecoveryFollowThroughGate.DEFAULT_PARAMETERS));
        diagnostics.add(microProbe(EconomicRecoveryScaledEntryVariant.MICRO_PROBE_SCORE_ADD_ON_NORMAL, MICRO_PROBE_25,
                candidate, context, plan, baselineTrade, candles, safeEntryIndex, safeExitIndex, paperConfig, timeframe,
                EconomicRecoveryFollowThroughGate.DEFAULT_PARAMETERS));
        diagnostics.add(microProbe(EconomicRecoveryScaledEntryVariant.MICRO_PROBE_SCORE_ADD_ON_STRICT, MICRO_PROBE_25,
                candidate, context, plan, baselineTrade, candles, safeEntryIndex, safeExitIndex, paperConfig, timeframe,
                EconomicRecoveryFollowThroughGate.DEFAULT_PARAMETERS));
        return diagnostics;
    }

    /**
     * Runs a single probe variant with default gate parameters and clamped indices, skipping the
     * null and eligibility guards that simulate applies, so callers must pass valid non-null
     * inputs.
     */
    public EconomicRecoveryScaledTradeDiagnostic simulateMicroProbeForTesting(EconomicRecoveryScaledEntryVariant variant,
                                                                              BigDecimal probeFraction,
                                                                              StrategyCandidate candidate,
                                                                              MarketContext context,
                                                                              ExecutableOrderPlan plan,
                                                                              PaperTrade baselineTrade,
                                                                              List<MarketData> candles,
                                                                              int entryIndex,
                                                                              int baselineExitIndex,
                                                                              PaperTestConfig paperConfig,
                                                                              String timeframe) {
        return microProbe(variant, probeFraction, candidate, context, plan, baselineTrade, candles, clamp(entryIndex, candles),
                clamp(baselineExitIndex, candles), paperConfig, timeframe, EconomicRecoveryFollowThroughGate.DEFAULT_PARAMETERS);
    }

    /**
     * Runs only the default armed-wait variant with clamped indices and no null or eligibility
     * guard, so the gate result and baseline trade must be available.
     */
    public EconomicRecoveryScaledTradeDiagnostic simulateArmedWaitForTesting(StrategyCandidate candidate,
                                                                             MarketContext context,
                                                                             ExecutableOrderPlan plan,
                                                                             PaperTrade baselineTrade,
                                                                             List<MarketData> candles,
                                                                             int entryIndex,
                                                                             int baselineExitIndex,
                                                                             PaperTestConfig paperConfig,
                                                                             String timeframe) {
        return armedWait(EconomicRecoveryScaledEntryVariant.ARMED_WAIT_CONFIRMATION, candidate, context, plan,
                baselineTrade, candles, clamp(entryIndex, candles), clamp(baselineExitIndex, candles), paperConfig, timeframe,
                EconomicRecoveryFollowThroughGate.DEFAULT_PARAMETERS);
    }

    /**
     * Builds the whole report from diagnostics collected over many simulate calls; null is treated
     * as an empty list and still yields a report with every variant present.
     */
    public EconomicRecoveryScaledEntryReport report(List<EconomicRecoveryScaledTradeDiagnostic> diagnostics) {
        List<EconomicRecoveryScaledTradeDiagnostic> safe = diagnostics == null ? List.of() : diagnostics;
        // Grouping by the stored variant string keeps first-seen order, and that order later
        // decides which group scoreDiagnostics picks as the fallback sample.
        Map<String, List<EconomicRecoveryScaledTradeDiagnostic>> byVariant = safe.stream()
                .collect(Collectors.groupingBy(EconomicRecoveryScaledTradeDiagnostic::variant, LinkedHashMap::new, Collectors.toList()));
        Map<String, EconomicRecoveryScaledEntryVariantReport> reports = new LinkedHashMap<>();
        // Walks the enum rather than the groups, so every variant gets a report even with zero
        // trades. Diagnostics whose variant string matches no enum name appear in no per-variant
        // report.
        for (EconomicRecoveryScaledEntryVariant variant : EconomicRecoveryScaledEntryVariant.values()) {
            List<EconomicRecoveryScaledTradeDiagnostic> trades = byVariant.getOrDefault(variant.name(), List.of());
            reports.put(variant.name(), aggregate(variant, trades));
        }
        List<EconomicRecoveryScaledTradeDiagnostic> baseline = byVariant.getOrDefault(
                EconomicRecoveryScaledEntryVariant.ECON_RECOVERY_ENTRY_IMMEDIATE_BASELINE.name(),
                List.of()
        );
        // Score statistics come from one chosen variant's diagnostics rather than all of them, so
        // that each opportunity is counted once per bucket.
        List<EconomicRecoveryScaledTradeDiagnostic> scoreSample = scoreDiagnostics(byVariant, baseline);
        // Each simulate call adds one diagnostic per variant, so the largest group size equals the
        // number of simulated opportunities; five calls give groups of five and an opportunity
        // count of 5.
        int opportunities = byVariant.values().stream()
                .mapToInt(List::size)
                .max()
                .orElse(0);
        // Side and timeframe counts and blocked-sell reasons are taken from the baseline group,
        // while every score-bucket map uses the chosen score sample.
        return new EconomicRecoveryScaledEntryReport(
                opportunities,
                baseline.size(),
                candidatesBySide(baseline),
                candidatesByTimeframe(baseline),
                countByScoreBucket(scoreSample),
                scoreDistributionBySide(scoreSample),
                scoreDistributionByTimeframe(scoreSample),
                netPnlByScoreBucket(scoreSample),
                winRateByScoreBucket(scoreSample),
                profitFactorByScoreBucket(scoreSample),
                feeRatioByScoreBucket(scoreSample),
                addOnRateByScoreBucket(scoreSample),
                hardVetoRateByScoreBucket(scoreSample),
                sellBlockedReasons(baseline),
                summary(reports, scoreSample),
                reports
        );
    }

    /**
     * Chooses the sample for score statistics: the normal score-variant diagnostics when present,
     * otherwise the first group that has at least one scored item, otherwise the fallback.
     */
    private List<EconomicRecoveryScaledTradeDiagnostic> scoreDiagnostics(Map<String, List<EconomicRecoveryScaledTradeDiagnostic>> byVariant,
                                                                         List<EconomicRecoveryScaledTradeDiagnostic> fallback) {
        // With nothing grouped there is no scored group to find, so the fallback is returned, or
        // an empty list when that is null too.
        if (byVariant == null || byVariant.isEmpty()) {
            return fallback == null ? List.of() : fallback;
        }
        List<EconomicRecoveryScaledTradeDiagnostic> normalScore = byVariant.getOrDefault(
                EconomicRecoveryScaledEntryVariant.MICRO_PROBE_SCORE_ADD_ON_NORMAL.name(),
                List.of()
        );
        if (!normalScore.isEmpty()) {
            return normalScore;
        }
        // Baseline diagnostics are always NO_SCORE and are skipped here; among the remaining
        // groups the first in first-seen order with any scored item wins.
        return byVariant.values().stream()
                .filter(items -> items != null && items.stream().anyMatch(item -> !"NO_SCORE".equals(item.scoreBucket())))
                .findFirst()
                .orElse(fallback == null ? List.of() : fallback);
    }

    /**
     * Builds the reference trade: full quantity entered at the entry candle's open and exited at
     * the exit candle's close, both slipped against the trader, with fees charged on both legs.
     */
    private PaperTrade syntheticBaselineTrade(StrategyCandidate candidate,
                                              ExecutableOrderPlan plan,
                                              List<MarketData> candles,
                                              int entryIndex,
                                              int exitIndex,
                                              PaperTestConfig paperConfig) {
        // Both indices are expected to be clamped already; get would throw on an index outside the
        // list.
        MarketData entryCandle = candles.get(entryIndex);
        MarketData exitCandle = candles.get(exitIndex);
        SignalType side = candidate.getSide();
        // Negative quantities are treated by size only; direction comes from the candidate side.
        BigDecimal quantity = value(plan.getNormalizedQty()).abs();
        // Example with slippage 0.001: a BUY entry on an open of 100 costs 100.1000, and a BUY
        // exit on a close of 101 receives 100.8990. Gross PnL for 0.03 is 0.799 × 0.03 = 0.02397.
        BigDecimal entryPrice = slippedEntry(entryCandle.getOpen(), side, paperConfig.slippageRate());
        BigDecimal exitPrice = slippedExit(exitCandle.getClose(), side, paperConfig.slippageRate());
        BigDecimal gross = grossPnl(side, quantity, entryPrice, exitPrice);
        // With no probe or add-on leg, totalFees falls back to full quantity × entry × rate for
        // the entry leg. At fee rate 0.001 the example above pays 0.003003 + 0.00302697 =
        // 0.00602997, leaving a net of 0.01794003.
        BigDecimal totalFees = totalFees(quantity, BigDecimal.ZERO, null, BigDecimal.ZERO, null,
                entryPrice, exitPrice, paperConfig.feeRate());
        BigDecimal net = gross.subtract(totalFees).setScale(SCALE, RoundingMode.HALF_UP);
        // Excursions are measured from the slipped entry price over the inclusive candle range
        // from entry to exit.
        BigDecimal mfe = favorableExcursion(side, entryPrice, candles, entryIndex, exitIndex);
        BigDecimal mae = adverseExcursion(side, entryPrice, candles, entryIndex, exitIndex);
        // A missing entry timestamp becomes the epoch, and a missing exit timestamp reuses the
        // entry time, so the trade always has both times.
        Instant entryTime = entryCandle.getTimestamp() == null ? Instant.EPOCH : entryCandle.getTimestamp();
        Instant exitTime = exitCandle.getTimestamp() == null ? entryTime : exitCandle.getTimestamp();
        return new PaperTrade(
                1,
                "lab-economic-recovery-" + candidate.getCandidateId(),
                side,
                candidate.getSignalStrength() == null ? SignalStrength.MEDIUM : candidate.getSignalStrength(),
                entryTime,
                exitTime,
                quantity,
                entryPrice,
                exitPrice,
                entryPrice,
                exitPrice,
                gross,
                totalFees,
                net,
                gross,
                net,
                feeRatio(totalFees, gross),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                mfe,
                mae,
                candidate.getEntryWindowState() == null ? "UNKNOWN" : candidate.getEntryWindowState().name(),
                candidate.getMarketRegime(),
                candidate.getTrendClassification(),
                candidate.getEntryWindowState(),
                false,
                Math.max(1L, exitIndex - entryIndex + 1L),
                Math.max(0, entryIndex - 1),
                candidate.getEntryTimingPhase(),
                value(candidate.getCostCoverageRatio()),
                value(candidate.getEstimatedTradingCost()),
                "LAB_IMMEDIATE_HORIZON_EXIT",
                plan
        );
    }

    /**
     * Wraps the baseline trade as a diagnostic with no probe, no add-on and no follow-through
     * score, so its bucket is always NO_SCORE and it is marked as confirmed without a failed
     * probe.
     */
    private EconomicRecoveryScaledTradeDiagnostic immediateBaseline(StrategyCandidate candidate,
                                                                    PaperTrade baselineTrade,
                                                                    String timeframe) {
        // Quantity is taken by size so that the per-unit cost used by mfeAfterCost and coverage is
        // never negative.
        BigDecimal planned = value(baselineTrade.quantity()).abs();
        return new EconomicRecoveryScaledTradeDiagnostic(
                EconomicRecoveryScaledEntryVariant.ECON_RECOVERY_ENTRY_IMMEDIATE_BASELINE.name(),
                candidate.getCandidateId(),
                planned,
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                value(baselineTrade.entryPrice()),
                null,
                null,
                value(baselineTrade.entryPrice()),
                Math.max(0, baselineTrade.decisionIndex() + 1),
                0,
                value(baselineTrade.exitPrice()),
                baselineTrade.side(),
                timeframe,
                value(baselineTrade.grossPnl()),
                value(baselineTrade.fees()),
                value(baselineTrade.netPnl()),
                value(baselineTrade.avgFavorableExcursion()),
                value(baselineTrade.avgAdverseExcursion()),
                mfeAfterCost(value(baselineTrade.avgFavorableExcursion()), value(baselineTrade.fees()), planned),
                coverage(value(baselineTrade.avgFavorableExcursion()), value(baselineTrade.fees()), planned),
                baselineTrade.candlesHeld(),
                baselineTrade.exitReason() == null ? "UNKNOWN" : baselineTrade.exitReason(),
                value(baselineTrade.avgFavorableExcursion()),
                giveback(baselineTrade.side(), value(baselineTrade.entryPrice()), value(baselineTrade.exitPrice()), value(baselineTrade.avgFavorableExcursion())),
                givebackPercent(baselineTrade.side(), value(baselineTrade.entryPrice()), value(baselineTrade.exitPrice()), value(baselineTrade.avgFavorableExcursion())),
                true,
                true,
                false,
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                FollowThroughScore.zero("IMMEDIATE_BASELINE"),
                List.of(),
                "IMMEDIATE_FULL_ENTRY",
                BigDecimal.ONE.setScale(SCALE, RoundingMode.HALF_UP),
                false,
                "NO_SCORE"
        );
    }

    /**
     * Delays the whole entry until the gate confirms; the entry is the slipped close of the
     * confirmation candle and the position shares the baseline's exit unless confirmation arrives
     * later than that exit.
     */
    private EconomicRecoveryScaledTradeDiagnostic armedWait(EconomicRecoveryScaledEntryVariant variant,
                                                            StrategyCandidate candidate,
                                                            MarketContext context,
                                                            ExecutableOrderPlan plan,
                                                            PaperTrade baselineTrade,
                                                            List<MarketData> candles,
                                                            int entryIndex,
                                                            int baselineExitIndex,
                                                            PaperTestConfig paperConfig,
                                                            String timeframe,
                                                            EconomicRecoveryFollowThroughGate.Parameters parameters) {
        BigDecimal immediateEntry = value(baselineTrade.entryPrice());
        // The cost passed to the gate is the candidate's own estimate when positive, otherwise the
        // baseline fees per unit of quantity.
        BigDecimal estimatedCost = estimatedCost(candidate, baselineTrade);
        EconomicRecoveryFollowThroughDiagnostic gate = followThroughGate.evaluate(candidate, candidate.getSide(), immediateEntry,
                context, candles, entryIndex, estimatedCost, parameters);
        BigDecimal planned = value(plan.getNormalizedQty()).abs();
        // An unconfirmed gate produces a no-trade diagnostic with a null exit price, which
        // aggregate leaves out of PnL and counts as expired through EXIT_ARMED_EXPIRED.
        if (!gate.confirmed()) {
            return noTradeDiagnostic(variant, candidate, planned, immediateEntry, candidate.getSide(), timeframe, gate, EXIT_ARMED_EXPIRED);
        }
        // The gate's index is clamped before use, so a confirmation beyond the series falls on the
        // last candle.
        int confirmationIndex = clamp(gate.confirmationCandleIndex(), candles);
        BigDecimal entry = slippedEntry(candles.get(confirmationIndex).getClose(), candidate.getSide(), paperConfig.slippageRate());
        // If the baseline exit comes before confirmation, the trade cannot close before it opens,
        // so it exits on the confirmation candle itself with a new slipped close and the
        // late-confirmation reason. Otherwise it keeps the baseline exit price and reason.
        int exitIndex = Math.max(confirmationIndex, baselineExitIndex);
        String exitReason = baselineExitIndex < confirmationIndex ? EXIT_CONFIRMATION_TOO_LATE : baselineTrade.exitReason();
        BigDecimal exitPrice = baselineExitIndex < confirmationIndex
                ? slippedExit(candles.get(exitIndex).getClose(), candidate.getSide(), paperConfig.slippageRate())
                : value(baselineTrade.exitPrice());
        // Probe and add-on are both zero and probeEntry is null, so fees fall back to the full
        // planned quantity at the confirmation entry price; measurement runs from the confirmation
        // candle to the exit.
        return tradeDiagnostic(variant, candidate, planned, BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP), immediateEntry, null, null, entry,
                gate, exitPrice, candidate.getSide(), timeframe, candles, confirmationIndex, exitIndex,
                planned, paperConfig.feeRate(), exitReason, true, false, "ARMED_FULL_ENTRY",
                BigDecimal.ONE.setScale(SCALE, RoundingMode.HALF_UP), false);
    }

    /**
     * Opens the probe at the immediate entry price and then decides from the follow-through total
     * score. A hard veto or a score below 40 closes the probe early; a score below the variant's
     * add-on start keeps only the probe; otherwise half or all of the remainder is added.
     */
    private EconomicRecoveryScaledTradeDiagnostic scoreBasedMicroProbe(EconomicRecoveryScaledEntryVariant variant,
                                                                       BigDecimal probeFraction,
                                                                       StrategyCandidate candidate,
                                                                       MarketContext context,
                                                                       ExecutableOrderPlan plan,
                                                                       PaperTrade baselineTrade,
                                                                       List<MarketData> candles,
                                                                       int entryIndex,
                                                                       int baselineExitIndex,
                                                                       PaperTestConfig paperConfig,
                                                                       String timeframe,
                                                                       EconomicRecoveryFollowThroughGate.Parameters parameters) {
        BigDecimal immediateEntry = value(baselineTrade.entryPrice());
        BigDecimal estimatedCost = estimatedCost(candidate, baselineTrade);
        EconomicRecoveryFollowThroughDiagnostic gate = followThroughGate.evaluate(candidate, candidate.getSide(), immediateEntry,
                context, candles, entryIndex, estimatedCost, parameters);
        // A missing gate result is treated as a zero score and, through the index fallback below,
        // as confirmation on the entry candle.
        FollowThroughScore score = gate == null ? FollowThroughScore.zero("FOLLOW_THROUGH_NOT_EVALUATED") : gate.score();
        BigDecimal totalScore = value(score.totalScore());
        BigDecimal planned = value(plan.getNormalizedQty()).abs();
        // Probe size example: planned 0.03 × 0.25 = 0.0075. A null fraction becomes zero through
        // value(), giving a zero-size probe.
        BigDecimal probeQty = planned.multiply(value(probeFraction)).setScale(SCALE, RoundingMode.HALF_UP);
        // A negative confirmation index means none was found; the entry candle is used instead, so
        // a failed probe then closes at the entry candle's close.
        int confirmationIndex = clamp(gate == null || gate.confirmationCandleIndex() < 0 ? entryIndex : gate.confirmationCandleIndex(), candles);

        // Early exit: the probe alone is closed at the slipped close of the confirmation candle
        // and flagged as failed, so a negative net is recorded as probe loss and the diagnostic
        // counts as rejected.
        if (score.hasHardVeto() || totalScore.compareTo(new BigDecimal("40")) < 0) {
            BigDecimal exitPrice = slippedExit(candles.get(confirmationIndex).getClose(), candidate.getSide(), paperConfig.slippageRate());
            return tradeDiagnostic(variant, candidate, planned, probeQty, BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                    immediateEntry, immediateEntry, null, immediateEntry, gate, exitPrice, candidate.getSide(), timeframe,
                    candles, entryIndex, confirmationIndex, probeQty, paperConfig.feeRate(),
                    score.hasHardVeto() ? EXIT_PROBE_HARD_VETO : EXIT_PROBE_FAILED, false, true,
                    score.hasHardVeto() ? "EXIT_PROBE_HARD_VETO" : "EXIT_PROBE_SCORE_LOW",
                    BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP), false);
        }

        // Scores between 40 and the start threshold fall through here. Example with the normal
        // variant: a score of 60 is at least 40 but below 65, so only the probe is held.
        BigDecimal addOnStart = addOnStartScore(variant);
        if (totalScore.compareTo(addOnStart) < 0) {
            // The held probe rides to the baseline exit price and index; it is marked unconfirmed
            // and held-only, so aggregate counts it under rejected, soft reject and
            // probeHeldWithoutAddOn.
            BigDecimal exitPrice = value(baselineTrade.exitPrice());
            return tradeDiagnostic(variant, candidate, planned, probeQty, BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                    immediateEntry, immediateEntry, null, immediateEntry, gate, exitPrice, candidate.getSide(), timeframe,
                    candles, entryIndex, baselineExitIndex, probeQty, paperConfig.feeRate(), EXIT_PROBE_HELD, false, false,
                    "HOLD_PROBE_WITHOUT_ADD_ON", BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP), true);
        }

        // What is left after the probe, floored at zero in case the fraction exceeds one; for 0.03
        // with a 0.0075 probe this is 0.0225.
        BigDecimal remainingQty = planned.subtract(probeQty).max(BigDecimal.ZERO).setScale(SCALE, RoundingMode.HALF_UP);
        // Scores of 75 or more add the whole remainder and lower passing scores add half. Example:
        // the normal variant at score 70 adds 0.01125, making 0.01875 active; at score 80 it adds
        // 0.0225, making the full 0.03.
        BigDecimal addOnFraction = totalScore.compareTo(new BigDecimal("75")) >= 0
                ? BigDecimal.ONE.setScale(SCALE, RoundingMode.HALF_UP)
                : new BigDecimal("0.50").setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal addOnQty = remainingQty.multiply(addOnFraction).setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal activeQty = probeQty.add(addOnQty).setScale(SCALE, RoundingMode.HALF_UP);
        // The add-on enters at the slipped close of the confirmation candle, so later confirmation
        // after a favorable move raises a BUY's average entry.
        BigDecimal addOnEntry = slippedEntry(candles.get(confirmationIndex).getClose(), candidate.getSide(), paperConfig.slippageRate());
        // Quantity-weighted entry used for PnL and excursions; for example 0.0075 at 100 and
        // 0.01125 at 102 average to 101.2.
        BigDecimal weighted = weightedAverage(probeQty, immediateEntry, addOnQty, addOnEntry);
        // Same late-confirmation rule as the armed wait: if the baseline exit is earlier than
        // confirmation, the position exits on the confirmation candle with the late-confirmation
        // reason.
        int exitIndex = Math.max(confirmationIndex, baselineExitIndex);
        String exitReason = baselineExitIndex < confirmationIndex ? EXIT_CONFIRMATION_TOO_LATE : baselineTrade.exitReason();
        BigDecimal exitPrice = baselineExitIndex < confirmationIndex
                ? slippedExit(candles.get(exitIndex).getClose(), candidate.getSide(), paperConfig.slippageRate())
                : value(baselineTrade.exitPrice());
        // Measurement starts at the original entry candle because the probe was open from there;
        // the diagnostic reports the active quantity, not the planned one, as the size traded.
        return tradeDiagnostic(variant, candidate, planned, probeQty, addOnQty, immediateEntry, immediateEntry, addOnEntry,
                weighted, gate, exitPrice, candidate.getSide(), timeframe, candles, entryIndex, exitIndex,
                activeQty, paperConfig.feeRate(), exitReason, true, false,
                addOnFraction.compareTo(BigDecimal.ONE) >= 0 ? "FULL_ADD_ON_BY_SCORE" : "PARTIAL_ADD_ON_BY_SCORE",
                addOnFraction, false);
    }

    /**
     * Entry point for every probe variant. Score variants are routed to scoreBasedMicroProbe; the
     * others follow a binary rule in which confirmation adds the whole remainder and its absence
     * closes the probe.
     */
    private EconomicRecoveryScaledTradeDiagnostic microProbe(EconomicRecoveryScaledEntryVariant variant,
                                                             BigDecimal probeFraction,
                                                             StrategyCandidate candidate,
                                                             MarketContext context,
                                                             ExecutableOrderPlan plan,
                                                             PaperTrade baselineTrade,
                                                             List<MarketData> candles,
                                                             int entryIndex,
                                                             int baselineExitIndex,
                                                             PaperTestConfig paperConfig,
                                                             String timeframe,
                                                             EconomicRecoveryFollowThroughGate.Parameters parameters) {
        if (isScoreVariant(variant)) {
            return scoreBasedMicroProbe(variant, probeFraction, candidate, context, plan, baselineTrade, candles, entryIndex,
                    baselineExitIndex, paperConfig, timeframe, parameters);
        }
        BigDecimal immediateEntry = value(baselineTrade.entryPrice());
        BigDecimal estimatedCost = estimatedCost(candidate, baselineTrade);
        EconomicRecoveryFollowThroughDiagnostic gate = followThroughGate.evaluate(candidate, candidate.getSide(), immediateEntry,
                context, candles, entryIndex, estimatedCost, parameters);
        BigDecimal planned = value(plan.getNormalizedQty()).abs();
        // The probe is sized from the normalized plan quantity; a 0.33 fraction of 0.03 gives
        // 0.0099.
        BigDecimal probeQty = planned.multiply(value(probeFraction)).setScale(SCALE, RoundingMode.HALF_UP);

        // Without confirmation the probe is closed at the slipped close of the candle the gate
        // reported, or of the entry candle when no index was reported, and it is flagged as a
        // failed probe.
        if (!gate.confirmed()) {
            int exitIndex = clamp(gate.confirmationCandleIndex() < 0 ? entryIndex : gate.confirmationCandleIndex(), candles);
            BigDecimal exitPrice = slippedExit(candles.get(exitIndex).getClose(), candidate.getSide(), paperConfig.slippageRate());
            return tradeDiagnostic(variant, candidate, planned, probeQty, BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                    immediateEntry, immediateEntry, null, immediateEntry, gate, exitPrice, candidate.getSide(), timeframe,
                    candles, entryIndex, exitIndex, probeQty, paperConfig.feeRate(), EXIT_PROBE_FAILED, false, true, "EXIT_PROBE_BINARY_GATE_FAILED",
                    BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP), false);
        }

        int confirmationIndex = clamp(gate.confirmationCandleIndex(), candles);
        // The binary rule always adds the entire remainder, so the active quantity returns to the
        // planned size; for the 0.25 variant this is 0.0225 added to a 0.0075 probe.
        BigDecimal addOnQty = planned.subtract(probeQty).max(BigDecimal.ZERO).setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal addOnEntry = slippedEntry(candles.get(confirmationIndex).getClose(), candidate.getSide(), paperConfig.slippageRate());
        // Example: 0.0075 at 100 plus 0.0225 at 102 gives (0.75 + 2.295) / 0.03 = 101.5 as the
        // weighted entry.
        BigDecimal weighted = weightedAverage(probeQty, immediateEntry, addOnQty, addOnEntry);
        int exitIndex = Math.max(confirmationIndex, baselineExitIndex);
        String exitReason = baselineExitIndex < confirmationIndex ? EXIT_CONFIRMATION_TOO_LATE : baselineTrade.exitReason();
        BigDecimal exitPrice = baselineExitIndex < confirmationIndex
                ? slippedExit(candles.get(exitIndex).getClose(), candidate.getSide(), paperConfig.slippageRate())
                : value(baselineTrade.exitPrice());
        // The planned quantity is passed as the active size and the add-on fraction is one,
        // labelled as a full binary-gate add-on for aggregate's fullAddOnCount.
        return tradeDiagnostic(variant, candidate, planned, probeQty, addOnQty, immediateEntry, immediateEntry, addOnEntry,
                weighted, gate, exitPrice, candidate.getSide(), timeframe, candles, entryIndex, exitIndex,
                planned, paperConfig.feeRate(), exitReason, true, false, "FULL_ADD_ON_BINARY_GATE",
                BigDecimal.ONE.setScale(SCALE, RoundingMode.HALF_UP), false);
    }

    /**
     * Turns the chosen sizes and prices into one diagnostic. PnL and fees use the active quantity
     * at the weighted entry, excursions run over the inclusive candle range from measureEntryIndex
     * to exitIndex, and per-unit ratios divide by the active quantity.
     */
    private EconomicRecoveryScaledTradeDiagnostic tradeDiagnostic(EconomicRecoveryScaledEntryVariant variant,
                                                                  StrategyCandidate candidate,
                                                                  BigDecimal plannedQuantity,
                                                                  BigDecimal probeQuantity,
                                                                  BigDecimal addOnQuantity,
                                                                  BigDecimal immediateEntry,
                                                                  BigDecimal probeEntry,
                                                                  BigDecimal addOnEntry,
                                                                  BigDecimal weightedEntry,
                                                                  EconomicRecoveryFollowThroughDiagnostic gate,
                                                                  BigDecimal exitPrice,
                                                                  SignalType side,
                                                                  String timeframe,
                                                                  List<MarketData> candles,
                                                                  int measureEntryIndex,
                                                                  int exitIndex,
                                                                  BigDecimal activeQuantity,
                                                                  BigDecimal feeRate,
                                                                  String exitReason,
                                                                  boolean confirmed,
                                                                  boolean probeFailed,
                                                                  String scaleDecision,
                                                                  BigDecimal addOnFraction,
                                                                  boolean probeHeldOnly) {
        // Gross is the directional price move times the active size, so a probe-only trade earns
        // only on the probe quantity.
        BigDecimal gross = grossPnl(side, activeQuantity, weightedEntry, exitPrice);
        // Each entry leg is charged at its own price when its quantity is positive, and the exit
        // leg is charged on the whole active size at the exit price.
        BigDecimal totalFees = totalFees(activeQuantity, probeQuantity, probeEntry, addOnQuantity, addOnEntry,
                weightedEntry, exitPrice, feeRate);
        BigDecimal net = gross.subtract(totalFees).setScale(SCALE, RoundingMode.HALF_UP);
        // Excursions are taken from the weighted entry, not the immediate one, so an add-on at a
        // worse price shrinks the favorable move and enlarges the adverse one.
        BigDecimal mfe = favorableExcursion(side, weightedEntry, candles, measureEntryIndex, exitIndex);
        BigDecimal mae = adverseExcursion(side, weightedEntry, candles, measureEntryIndex, exitIndex);
        // Fees per unit of active size; a zero or negative size gives zero so the coverage ratio
        // below stays zero instead of dividing by zero.
        BigDecimal costPoints = activeQuantity.compareTo(BigDecimal.ZERO) <= 0
                ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP)
                : totalFees.divide(activeQuantity, SCALE, RoundingMode.HALF_UP);
        BigDecimal giveback = giveback(side, weightedEntry, exitPrice, mfe);
        // Move between the immediate entry and the confirmation candle's close in the trade's
        // direction, floored at zero. Example for a BUY: immediate entry 100.1 and confirmation
        // close 101 give 0.9; a close of 99 gives 0.
        BigDecimal missedMove = gate == null || gate.confirmationCandleIndex() < 0
                ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP)
                : directional(side, immediateEntry, value(candles.get(clamp(gate.confirmationCandleIndex(), candles)).getClose()))
                .max(BigDecimal.ZERO).setScale(SCALE, RoundingMode.HALF_UP);
        // Only failed probes with a negative net record a loss, stored as a positive amount; every
        // other outcome records zero.
        BigDecimal probeLoss = probeFailed && net.compareTo(BigDecimal.ZERO) < 0
                ? net.abs().setScale(SCALE, RoundingMode.HALF_UP)
                : BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        // Coverage is the favorable excursion divided by the per-unit cost, and giveback is also
        // shown as a share of that excursion; both read zero when their divisor is not positive.
        return new EconomicRecoveryScaledTradeDiagnostic(
                variant.name(),
                candidate.getCandidateId(),
                plannedQuantity.setScale(SCALE, RoundingMode.HALF_UP),
                value(probeQuantity),
                value(addOnQuantity),
                immediateEntry,
                probeEntry,
                addOnEntry,
                weightedEntry,
                gate == null ? -1 : gate.confirmationCandleIndex(),
                gate == null ? 0 : gate.candlesWaitedBeforeConfirmation(),
                exitPrice,
                side,
                timeframe,
                gross,
                totalFees,
                net,
                mfe,
                mae,
                mfe.subtract(costPoints).setScale(SCALE, RoundingMode.HALF_UP),
                costPoints.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP) : mfe.divide(costPoints, SCALE, RoundingMode.HALF_UP),
                Math.max(1L, exitIndex - measureEntryIndex + 1L),
                exitReason == null ? "UNKNOWN" : exitReason,
                mfe,
                giveback,
                mfe.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP) : giveback.divide(mfe, SCALE, RoundingMode.HALF_UP),
                true,
                confirmed,
                probeFailed,
                missedMove,
                probeLoss,
                directional(side, immediateEntry, weightedEntry).setScale(SCALE, RoundingMode.HALF_UP),
                gate == null ? FollowThroughScore.zero("FOLLOW_THROUGH_NOT_EVALUATED") : gate.score(),
                gate == null || gate.score() == null || gate.score().failedHardVetoes() == null ? List.of() : gate.score().failedHardVetoes(),
                scaleDecision,
                value(addOnFraction),
                probeHeldOnly,
                scoreBucket(gate == null ? null : gate.score())
        );
    }

    /**
     * Records a candidate whose armed wait expired: sizes, PnL and excursions are zero, the exit
     * price is null and bars held is 0. The null exit keeps it out of aggregate's active trades,
     * while its gate score still sets the bucket.
     */
    private EconomicRecoveryScaledTradeDiagnostic noTradeDiagnostic(EconomicRecoveryScaledEntryVariant variant,
                                                                    StrategyCandidate candidate,
                                                                    BigDecimal plannedQuantity,
                                                                    BigDecimal immediateEntry,
                                                                    SignalType side,
                                                                    String timeframe,
                                                                    EconomicRecoveryFollowThroughDiagnostic gate,
                                                                    String exitReason) {
        return new EconomicRecoveryScaledTradeDiagnostic(
                variant.name(),
                candidate.getCandidateId(),
                plannedQuantity.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                immediateEntry,
                null,
                null,
                null,
                gate == null ? -1 : gate.confirmationCandleIndex(),
                gate == null ? 0 : gate.candlesWaitedBeforeConfirmation(),
                null,
                side,
                timeframe,
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                0L,
                exitReason,
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                true,
                false,
                false,
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                gate == null ? FollowThroughScore.zero("FOLLOW_THROUGH_NOT_EVALUATED") : gate.score(),
                gate == null || gate.score() == null || gate.score().failedHardVetoes() == null ? List.of() : gate.score().failedHardVetoes(),
                "ARMED_EXPIRED",
                BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP),
                false,
                scoreBucket(gate == null ? null : gate.score())
        );
    }

    /**
     * Summarises one variant. Counts use every diagnostic, while PnL, fee, expectancy, win-rate
     * and profit-factor figures use only active trades, meaning a positive planned size and a
     * non-null exit price.
     */
    private EconomicRecoveryScaledEntryVariantReport aggregate(EconomicRecoveryScaledEntryVariant variant,
                                                               List<EconomicRecoveryScaledTradeDiagnostic> trades) {
        List<EconomicRecoveryScaledTradeDiagnostic> safe = trades == null ? List.of() : trades;
        // This filter drops expired no-trade diagnostics, since only those carry a null exit
        // price.
        List<EconomicRecoveryScaledTradeDiagnostic> activeTrades = safe.stream()
                .filter(item -> value(item.plannedQuantity()).compareTo(BigDecimal.ZERO) > 0 && item.exitPrice() != null)
                .toList();
        long armedCandidates = safe.size();
        // Immediate entries are counted only for the baseline variant; other variants report zero
        // here.
        long immediateEntries = variant == EconomicRecoveryScaledEntryVariant.ECON_RECOVERY_ENTRY_IMMEDIATE_BASELINE
                ? activeTrades.size() : 0L;
        long probeEntries = safe.stream().filter(item -> value(item.probeQuantity()).compareTo(BigDecimal.ZERO) > 0).count();
        long addOnEntries = safe.stream().filter(item -> value(item.addOnQuantity()).compareTo(BigDecimal.ZERO) > 0).count();
        // Confirmed and not a failed probe counts as promoted. The baseline is built as confirmed,
        // so all of its diagnostics count as promoted too.
        long promotedToFullTrade = safe.stream()
                .filter(item -> item.whetherFollowThroughConfirmed() && !item.whetherProbeFailedBeforeAddOn())
                .count();
        long expired = safe.stream().filter(item -> EXIT_ARMED_EXPIRED.equals(item.exitReason())).count();
        // Unconfirmed diagnostics of every non-baseline variant count as rejected: expired armed
        // waits, failed binary probes, score exits and probes held without add-on.
        long rejected = safe.stream()
                .filter(item -> !item.whetherFollowThroughConfirmed() && variant != EconomicRecoveryScaledEntryVariant.ECON_RECOVERY_ENTRY_IMMEDIATE_BASELINE)
                .count();
        long failedProbe = safe.stream().filter(EconomicRecoveryScaledTradeDiagnostic::whetherProbeFailedBeforeAddOn).count();
        long hardVetoCount = safe.stream()
                .filter(item -> item.hardVetoReasons() != null && !item.hardVetoReasons().isEmpty())
                .count();
        long probeHeldWithoutAddOn = safe.stream().filter(EconomicRecoveryScaledTradeDiagnostic::probeHeldOnly).count();
        long partialAddOnCount = safe.stream().filter(item -> "PARTIAL_ADD_ON_BY_SCORE".equals(item.scaleDecision())).count();
        long fullAddOnCount = safe.stream().filter(item -> "FULL_ADD_ON_BY_SCORE".equals(item.scaleDecision())
                || "FULL_ADD_ON_BINARY_GATE".equals(item.scaleDecision())).count();
        // Unconfirmed diagnostics with no hard-veto reasons; unlike rejected, this count also
        // applies to the baseline variant.
        long softRejectCount = safe.stream().filter(item -> !item.whetherFollowThroughConfirmed()).filter(item -> item.hardVetoReasons() == null || item.hardVetoReasons().isEmpty()).count();
        BigDecimal gross = sum(activeTrades.stream().map(EconomicRecoveryScaledTradeDiagnostic::grossPnl).toList());
        BigDecimal fees = sum(activeTrades.stream().map(EconomicRecoveryScaledTradeDiagnostic::totalFees).toList());
        BigDecimal net = sum(activeTrades.stream().map(EconomicRecoveryScaledTradeDiagnostic::netPnl).toList());
        BigDecimal missedMove = sum(safe.stream().map(EconomicRecoveryScaledTradeDiagnostic::missedMoveAfterConfirmation).toList());
        BigDecimal probeLoss = sum(safe.stream().map(EconomicRecoveryScaledTradeDiagnostic::probeLossWhenFailed).toList());
        // The baseline variant reports zero net after scaling and zero per-trade net after
        // scaling, while scaled variants report their own net.
        BigDecimal netAfterScaling = variant == EconomicRecoveryScaledEntryVariant.ECON_RECOVERY_ENTRY_IMMEDIATE_BASELINE
                ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP)
                : net;
        return new EconomicRecoveryScaledEntryVariantReport(
                variant.name(),
                armedCandidates,
                immediateEntries,
                probeEntries,
                addOnEntries,
                promotedToFullTrade,
                expired,
                rejected,
                failedProbe,
                net,
                gross,
                fees,
                feeRatio(fees, gross),
                activeTrades.isEmpty() ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP) : net.divide(BigDecimal.valueOf(activeTrades.size()), SCALE, RoundingMode.HALF_UP),
                ratio(activeTrades.stream().filter(item -> value(item.netPnl()).compareTo(BigDecimal.ZERO) > 0).count(), activeTrades.size()),
                profitFactor(activeTrades),
                byExitReason(activeTrades),
                missedMove,
                average(safe.stream().map(EconomicRecoveryScaledTradeDiagnostic::missedMoveAfterConfirmation).toList()),
                probeLoss,
                failedProbe <= 0L ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP) : probeLoss.divide(BigDecimal.valueOf(failedProbe), SCALE, RoundingMode.HALF_UP),
                netAfterScaling,
                activeTrades.isEmpty() ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP) : netAfterScaling.divide(BigDecimal.valueOf(activeTrades.size()), SCALE, RoundingMode.HALF_UP),
                average(safe.stream().map(EconomicRecoveryScaledTradeDiagnostic::entrySlippageVsImmediate).toList()),
                average(safe.stream().filter(item -> value(item.addOnQuantity()).compareTo(BigDecimal.ZERO) > 0).map(EconomicRecoveryScaledTradeDiagnostic::weightedAverageEntryPrice).toList()),
                ratio(safe.stream().filter(EconomicRecoveryScaledTradeDiagnostic::whetherFollowThroughConfirmed).count(), safe.size()),
                ratio(failedProbe, probeEntries),
                ratio(activeTrades.stream().filter(item -> value(item.addOnQuantity()).compareTo(BigDecimal.ZERO) > 0
                        && value(item.netPnl()).compareTo(BigDecimal.ZERO) > 0).count(), addOnEntries),
                average(safe.stream().map(EconomicRecoveryScaledTradeDiagnostic::followThroughScore).map(score -> score == null ? BigDecimal.ZERO : score.totalScore()).toList()),
                countByScoreBucket(safe),
                addOnByScoreBucket(safe),
                probeHeldWithoutAddOn,
                hardVetoCount,
                softRejectCount,
                partialAddOnCount,
                fullAddOnCount,
                netPnlByScoreBucket(safe),
                exitReasonByScoreBucket(safe),
                safe
        );
    }

    /**
     * The bucket maps below group by score bucket in first-seen order; an empty input gives an
     * empty map, not a map of zeros.
     */
    private Map<String, Long> countByScoreBucket(List<EconomicRecoveryScaledTradeDiagnostic> trades) {
        return trades.stream().collect(Collectors.groupingBy(EconomicRecoveryScaledTradeDiagnostic::scoreBucket, LinkedHashMap::new, Collectors.counting()));
    }

    private Map<String, Long> addOnByScoreBucket(List<EconomicRecoveryScaledTradeDiagnostic> trades) {
        return trades.stream()
                .filter(item -> value(item.addOnQuantity()).compareTo(BigDecimal.ZERO) > 0)
                .collect(Collectors.groupingBy(EconomicRecoveryScaledTradeDiagnostic::scoreBucket, LinkedHashMap::new, Collectors.counting()));
    }

    /**
     * Net PnL per bucket includes no-trade diagnostics, whose zero net leaves the sums unchanged.
     */
    private Map<String, BigDecimal> netPnlByScoreBucket(List<EconomicRecoveryScaledTradeDiagnostic> trades) {
        return trades.stream().collect(Collectors.groupingBy(EconomicRecoveryScaledTradeDiagnostic::scoreBucket,
                LinkedHashMap::new, Collectors.collectingAndThen(Collectors.toList(),
                        items -> sum(items.stream().map(EconomicRecoveryScaledTradeDiagnostic::netPnl).toList()))));
    }

    private Map<String, Map<String, Long>> exitReasonByScoreBucket(List<EconomicRecoveryScaledTradeDiagnostic> trades) {
        return trades.stream().collect(Collectors.groupingBy(EconomicRecoveryScaledTradeDiagnostic::scoreBucket,
                LinkedHashMap::new, Collectors.groupingBy(item -> item.exitReason() == null ? "UNKNOWN" : item.exitReason(),
                        LinkedHashMap::new, Collectors.counting())));
    }

    /**
     * Counts baseline diagnostics per side; since the baseline holds one diagnostic per simulate
     * call, this equals candidates per side.
     */
    private Map<SignalType, Long> candidatesBySide(List<EconomicRecoveryScaledTradeDiagnostic> trades) {
        return trades.stream().collect(Collectors.groupingBy(EconomicRecoveryScaledTradeDiagnostic::side, LinkedHashMap::new, Collectors.counting()));
    }

    /**
     * A null timeframe is grouped under UNKNOWN, and the same key is used in the timeframe score
     * distribution.
     */
    private Map<String, Long> candidatesByTimeframe(List<EconomicRecoveryScaledTradeDiagnostic> trades) {
        return trades.stream().collect(Collectors.groupingBy(item -> item.timeframe() == null ? "UNKNOWN" : item.timeframe(),
                LinkedHashMap::new, Collectors.counting()));
    }

    private Map<SignalType, Map<String, Long>> scoreDistributionBySide(List<EconomicRecoveryScaledTradeDiagnostic> trades) {
        return trades.stream().collect(Collectors.groupingBy(EconomicRecoveryScaledTradeDiagnostic::side,
                LinkedHashMap::new, Collectors.groupingBy(EconomicRecoveryScaledTradeDiagnostic::scoreBucket,
                        LinkedHashMap::new, Collectors.counting())));
    }

    private Map<String, Map<String, Long>> scoreDistributionByTimeframe(List<EconomicRecoveryScaledTradeDiagnostic> trades) {
        return trades.stream().collect(Collectors.groupingBy(item -> item.timeframe() == null ? "UNKNOWN" : item.timeframe(),
                LinkedHashMap::new, Collectors.groupingBy(EconomicRecoveryScaledTradeDiagnostic::scoreBucket,
                        LinkedHashMap::new, Collectors.counting())));
    }

    /**
     * Win rate per bucket is the share of diagnostics with a strictly positive net; zero-PnL
     * diagnostics count as non-wins.
     */
    private Map<String, BigDecimal> winRateByScoreBucket(List<EconomicRecoveryScaledTradeDiagnostic> trades) {
        return trades.stream().collect(Collectors.groupingBy(EconomicRecoveryScaledTradeDiagnostic::scoreBucket,
                LinkedHashMap::new, Collectors.collectingAndThen(Collectors.toList(),
                        items -> ratio(items.stream().filter(item -> value(item.netPnl()).compareTo(BigDecimal.ZERO) > 0).count(), items.size()))));
    }

    private Map<String, BigDecimal> profitFactorByScoreBucket(List<EconomicRecoveryScaledTradeDiagnostic> trades) {
        return trades.stream().collect(Collectors.groupingBy(EconomicRecoveryScaledTradeDiagnostic::scoreBucket,
                LinkedHashMap::new, Collectors.collectingAndThen(Collectors.toList(), this::profitFactor)));
    }

    /**
     * Fee ratio per bucket compares summed fees with the absolute summed gross, so a bucket with a
     * net gross loss still gets a positive ratio.
     */
    private Map<String, BigDecimal> feeRatioByScoreBucket(List<EconomicRecoveryScaledTradeDiagnostic> trades) {
        return trades.stream().collect(Collectors.groupingBy(EconomicRecoveryScaledTradeDiagnostic::scoreBucket,
                LinkedHashMap::new, Collectors.collectingAndThen(Collectors.toList(),
                        items -> feeRatio(sum(items.stream().map(EconomicRecoveryScaledTradeDiagnostic::totalFees).toList()),
                                sum(items.stream().map(EconomicRecoveryScaledTradeDiagnostic::grossPnl).toList())))));
    }

    private Map<String, BigDecimal> addOnRateByScoreBucket(List<EconomicRecoveryScaledTradeDiagnostic> trades) {
        return trades.stream().collect(Collectors.groupingBy(EconomicRecoveryScaledTradeDiagnostic::scoreBucket,
                LinkedHashMap::new, Collectors.collectingAndThen(Collectors.toList(),
                        items -> ratio(items.stream().filter(item -> value(item.addOnQuantity()).compareTo(BigDecimal.ZERO) > 0).count(), items.size()))));
    }

    /**
     * Share of diagnostics in each bucket that carry at least one failed hard veto.
     */
    private Map<String, BigDecimal> hardVetoRateByScoreBucket(List<EconomicRecoveryScaledTradeDiagnostic> trades) {
        return trades.stream().collect(Collectors.groupingBy(EconomicRecoveryScaledTradeDiagnostic::scoreBucket,
                LinkedHashMap::new, Collectors.collectingAndThen(Collectors.toList(),
                        items -> ratio(items.stream().filter(item -> item.hardVetoReasons() != null && !item.hardVetoReasons().isEmpty()).count(), items.size()))));
    }

    /**
     * Returns an empty map as soon as any baseline diagnostic is a SELL. Otherwise it returns five
     * fixed keys in which the sample-availability counter is 1 when there is no baseline and the
     * other-reason counter is 1 when there is one.
     */
    private Map<String, Long> sellBlockedReasons(List<EconomicRecoveryScaledTradeDiagnostic> baseline) {
        long sellCount = baseline.stream().filter(item -> item.side() == SignalType.SELL).count();
        if (sellCount > 0L) {
            return Map.of();
        }
        Map<String, Long> result = new LinkedHashMap<>();
        result.put("blockedByPolicy", 0L);
        result.put("blockedByEconomicRecovery", 0L);
        result.put("blockedByDirectionalSignal", 0L);
        result.put("blockedBySampleAvailability", baseline.isEmpty() ? 1L : 0L);
        result.put("blockedByOtherReason", baseline.isEmpty() ? 0L : 1L);
        return result;
    }

    /**
     * Picks the best variants by net, expectancy and fee ratio, the one with the smallest worst
     * loss, and a recommendation code; variants with no diagnostics are ignored and the summary
     * reads NONE when none remain.
     */
    private EconomicRecoveryScaledEntrySummary summary(Map<String, EconomicRecoveryScaledEntryVariantReport> reports,
                                                       List<EconomicRecoveryScaledTradeDiagnostic> allDiagnostics) {
        if (reports == null || reports.isEmpty()) {
            return EconomicRecoveryScaledEntrySummary.empty();
        }
        // Highest total net PnL across variants that have at least one diagnostic.
        String bestNet = bestVariant(reports, Comparator.comparing(EconomicRecoveryScaledEntryVariantReport::netPnl));
        String bestExpectancy = bestVariant(reports, Comparator.comparing(EconomicRecoveryScaledEntryVariantReport::expectancy));
        // Lowest fee ratio wins; note that a variant with zero gross gets a fee ratio of 0 and can
        // be picked here.
        String bestFee = reports.values().stream()
                .filter(report -> report.armedCandidates() > 0L)
                .min(Comparator.comparing(EconomicRecoveryScaledEntryVariantReport::feeRatio))
                .map(EconomicRecoveryScaledEntryVariantReport::variant)
                .orElse("NONE");
        // Smallest worst single-trade loss; a variant without any losing trade scores zero.
        String safest = reports.values().stream()
                .filter(report -> report.armedCandidates() > 0L)
                .min(Comparator.comparing(this::maxLossAbs))
                .map(EconomicRecoveryScaledEntryVariantReport::variant)
                .orElse("NONE");
        // True when any score bucket in the chosen sample has a positive summed net; this check
        // comes first in the recommendation.
        boolean profitableBucket = netPnlByScoreBucket(allDiagnostics).values().stream()
                .anyMatch(value -> value(value).compareTo(BigDecimal.ZERO) > 0);
        return new EconomicRecoveryScaledEntrySummary(bestNet, bestExpectancy, bestFee, safest, profitableBucket,
                recommendation(reports, allDiagnostics, profitableBucket));
    }

    /**
     * Returns the variant name of the report the comparator ranks highest among those with
     * diagnostics, or NONE when every variant is empty.
     */
    private String bestVariant(Map<String, EconomicRecoveryScaledEntryVariantReport> reports,
                               Comparator<EconomicRecoveryScaledEntryVariantReport> comparator) {
        return reports.values().stream()
                .filter(report -> report.armedCandidates() > 0L)
                .max(comparator)
                .map(EconomicRecoveryScaledEntryVariantReport::variant)
                .orElse("NONE");
    }

    /**
     * Lowest net among the variant's trades, capped at zero and returned as a size. Example: nets
     * of 0.01, -0.004 and -0.002 give 0.004; all-positive nets give 0.
     */
    private BigDecimal maxLossAbs(EconomicRecoveryScaledEntryVariantReport report) {
        return (report.trades() == null ? List.<EconomicRecoveryScaledTradeDiagnostic>of() : report.trades()).stream()
                .map(EconomicRecoveryScaledTradeDiagnostic::netPnl)
                .map(this::value)
                .min(BigDecimal::compareTo)
                .orElse(BigDecimal.ZERO)
                .min(BigDecimal.ZERO)
                .abs()
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Checks run in a fixed order, so a profitable bucket decides the code before score counts are
     * looked at; next, no diagnostics in the top bucket; next, more hard-vetoed diagnostics than
     * top-bucket ones; otherwise the last code.
     */
    private String recommendation(Map<String, EconomicRecoveryScaledEntryVariantReport> reports,
                                  List<EconomicRecoveryScaledTradeDiagnostic> allDiagnostics,
                                  boolean profitableBucket) {
        long highScore = allDiagnostics.stream().filter(item -> "SCORE_75_100".equals(item.scoreBucket())).count();
        long hardVeto = allDiagnostics.stream().filter(item -> item.hardVetoReasons() != null && !item.hardVetoReasons().isEmpty()).count();
        if (profitableBucket) {
            return "ISOLAR_BUCKET_LUCRATIVO_E_TESTAR_SAIDA_SEM_PROMOVER_LIVE";
        }
        if (highScore == 0L) {
            return "AMPLIAR_JANELA_E_AUDITAR_CANDIDATO_ECONOMICO_FRACO";
        }
        if (hardVeto > highScore) {
            return "REVISAR_PRE_CONFIRMACAO_RANGE_MAE_E_CUSTO";
        }
        return "TESTAR_SAIDA_E_TIMEOUT_POR_BUCKET_DE_SCORE";
    }

    /**
     * Groups active trades by exit reason, with UNKNOWN for null, and summarises each group.
     */
    private Map<String, ExitReasonCostAggregate> byExitReason(List<EconomicRecoveryScaledTradeDiagnostic> trades) {
        return trades.stream().collect(Collectors.groupingBy(item -> item.exitReason() == null ? "UNKNOWN" : item.exitReason(),
                LinkedHashMap::new, Collectors.collectingAndThen(Collectors.toList(), this::exitAggregate)));
    }

    /**
     * Per-reason averages of PnL, fees, excursions and bars held, a win rate and a profit factor
     * with the same sentinel rule as profitFactor.
     */
    private ExitReasonCostAggregate exitAggregate(List<EconomicRecoveryScaledTradeDiagnostic> trades) {
        BigDecimal wins = sum(trades.stream().map(EconomicRecoveryScaledTradeDiagnostic::netPnl)
                .filter(value -> value(value).compareTo(BigDecimal.ZERO) > 0).toList());
        BigDecimal losses = sum(trades.stream().map(EconomicRecoveryScaledTradeDiagnostic::netPnl)
                .filter(value -> value(value).compareTo(BigDecimal.ZERO) < 0).map(value -> value(value).abs()).toList());
        return new ExitReasonCostAggregate(
                trades.size(),
                average(trades.stream().map(EconomicRecoveryScaledTradeDiagnostic::grossPnl).toList()),
                average(trades.stream().map(EconomicRecoveryScaledTradeDiagnostic::totalFees).toList()),
                average(trades.stream().map(EconomicRecoveryScaledTradeDiagnostic::netPnl).toList()),
                average(trades.stream().map(EconomicRecoveryScaledTradeDiagnostic::mfe).toList()),
                average(trades.stream().map(EconomicRecoveryScaledTradeDiagnostic::mae).toList()),
                average(trades.stream().map(item -> BigDecimal.valueOf(item.barsHeld())).toList()),
                ratio(trades.stream().filter(item -> value(item.netPnl()).compareTo(BigDecimal.ZERO) > 0).count(), trades.size()),
                losses.compareTo(BigDecimal.ZERO) <= 0
                        ? (wins.compareTo(BigDecimal.ZERO) > 0 ? new BigDecimal("999999.00000000") : BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP))
                        : wins.divide(losses, SCALE, RoundingMode.HALF_UP)
        );
    }

    /**
     * Sums entry fees per leg at each leg's own price plus one exit fee on the active size. When
     * no leg is charged, for example with no probe and no add-on, the entry fee falls back to
     * active size × weighted entry × rate.
     */
    private BigDecimal totalFees(BigDecimal activeQuantity,
                                 BigDecimal probeQuantity,
                                 BigDecimal probeEntry,
                                 BigDecimal addOnQuantity,
                                 BigDecimal addOnEntry,
                                 BigDecimal weightedEntry,
                                 BigDecimal exitPrice,
                                 BigDecimal feeRate) {
        BigDecimal entries = BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        // The probe leg is charged only when it has an entry price and a positive size.
        if (probeEntry != null && value(probeQuantity).compareTo(BigDecimal.ZERO) > 0) {
            entries = entries.add(value(probeQuantity).multiply(value(probeEntry)).multiply(value(feeRate)));
        }
        if (addOnEntry != null && value(addOnQuantity).compareTo(BigDecimal.ZERO) > 0) {
            entries = entries.add(value(addOnQuantity).multiply(value(addOnEntry)).multiply(value(feeRate)));
        }
        if (probeEntry == null && addOnEntry != null && value(addOnQuantity).compareTo(BigDecimal.ZERO) > 0) {
            entries = entries.add(value(addOnQuantity).multiply(value(addOnEntry)).multiply(value(feeRate)));
        }
        // Fallback for whole-size entries such as the baseline and the armed wait. Example: 0.03 ×
        // 100.1 × 0.001 = 0.003003.
        if (entries.compareTo(BigDecimal.ZERO) <= 0 && value(activeQuantity).compareTo(BigDecimal.ZERO) > 0) {
            entries = value(activeQuantity).multiply(value(weightedEntry)).multiply(value(feeRate));
        }
        // The exit fee is always charged on the whole active size, so a probe-only trade pays exit
        // fees on the probe alone.
        BigDecimal exit = value(activeQuantity).multiply(value(exitPrice)).multiply(value(feeRate));
        return entries.add(exit).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Per-unit cost handed to the gate: the candidate's own estimate when positive, else baseline
     * fees per unit. Example: fees of 0.006 on 0.03 give 0.2; a zero baseline size gives zero.
     */
    private BigDecimal estimatedCost(StrategyCandidate candidate, PaperTrade baselineTrade) {
        BigDecimal fromCandidate = candidate == null ? BigDecimal.ZERO : value(candidate.getEstimatedTradingCost());
        if (fromCandidate.compareTo(BigDecimal.ZERO) > 0) {
            return fromCandidate;
        }
        BigDecimal qty = value(baselineTrade.quantity()).abs();
        return qty.compareTo(BigDecimal.ZERO) <= 0
                ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP)
                : value(baselineTrade.fees()).divide(qty, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Quantity-weighted price of two legs, returning zero when the combined size is not positive.
     * With a zero second leg it returns the first price unchanged.
     */
    private BigDecimal weightedAverage(BigDecimal firstQty, BigDecimal firstPrice, BigDecimal secondQty, BigDecimal secondPrice) {
        BigDecimal totalQty = value(firstQty).add(value(secondQty));
        if (totalQty.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        return value(firstQty).multiply(value(firstPrice)).add(value(secondQty).multiply(value(secondPrice)))
                .divide(totalQty, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Only these three variants use the graded score rules; every other probe variant follows the
     * binary confirmed-or-not rule.
     */
    private boolean isScoreVariant(EconomicRecoveryScaledEntryVariant variant) {
        return variant == EconomicRecoveryScaledEntryVariant.MICRO_PROBE_SCORE_ADD_ON_RELAXED
                || variant == EconomicRecoveryScaledEntryVariant.MICRO_PROBE_SCORE_ADD_ON_NORMAL
                || variant == EconomicRecoveryScaledEntryVariant.MICRO_PROBE_SCORE_ADD_ON_STRICT;
    }

    /**
     * Minimum total score needed before an add-on: 55 for relaxed, 75 for strict, and 65 for the
     * normal variant and any other variant.
     */
    private BigDecimal addOnStartScore(EconomicRecoveryScaledEntryVariant variant) {
        if (variant == EconomicRecoveryScaledEntryVariant.MICRO_PROBE_SCORE_ADD_ON_RELAXED) {
            return new BigDecimal("55");
        }
        if (variant == EconomicRecoveryScaledEntryVariant.MICRO_PROBE_SCORE_ADD_ON_STRICT) {
            return new BigDecimal("75");
        }
        return new BigDecimal("65");
    }

    /**
     * Half-open score bands. Example: 39.99 goes to SCORE_00_39, 54.99 to SCORE_40_54, 65 to
     * SCORE_65_74, and 75 or more to SCORE_75_100. A null score, as on the baseline, is NO_SCORE.
     */
    private String scoreBucket(FollowThroughScore score) {
        if (score == null) {
            return "NO_SCORE";
        }
        BigDecimal total = value(score.totalScore());
        if (total.compareTo(new BigDecimal("40")) < 0) {
            return "SCORE_00_39";
        }
        if (total.compareTo(new BigDecimal("55")) < 0) {
            return "SCORE_40_54";
        }
        if (total.compareTo(new BigDecimal("65")) < 0) {
            return "SCORE_55_64";
        }
        if (total.compareTo(new BigDecimal("75")) < 0) {
            return "SCORE_65_74";
        }
        return "SCORE_75_100";
    }

    /**
     * Price move in the trade's favor times the size; a BUY from 100.1 to 100.899 on 0.03 gives
     * 0.02397.
     */
    private BigDecimal grossPnl(SignalType side, BigDecimal quantity, BigDecimal entryPrice, BigDecimal exitPrice) {
        return directional(side, entryPrice, exitPrice).multiply(value(quantity)).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Largest move in the trade's favor reached inside the slice, using each candle's high for BUY
     * and its low for SELL, floored at zero. Example: a BUY entry of 100 with highs of 101 and
     * 102.5 gives 2.5.
     */
    private BigDecimal favorableExcursion(SignalType side, BigDecimal entryPrice, List<MarketData> candles, int entryIndex, int exitIndex) {
        return slice(candles, entryIndex, exitIndex).stream()
                .map(candle -> side == SignalType.SELL
                        ? value(entryPrice).subtract(value(candle.getLow()))
                        : value(candle.getHigh()).subtract(value(entryPrice)))
                .map(value -> value.max(BigDecimal.ZERO))
                .max(BigDecimal::compareTo)
                .orElse(BigDecimal.ZERO)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Mirror of the favorable excursion: deepest move against the trade, using each candle's low
     * for BUY and its high for SELL, floored at zero.
     */
    private BigDecimal adverseExcursion(SignalType side, BigDecimal entryPrice, List<MarketData> candles, int entryIndex, int exitIndex) {
        return slice(candles, entryIndex, exitIndex).stream()
                .map(candle -> side == SignalType.SELL
                        ? value(candle.getHigh()).subtract(value(entryPrice))
                        : value(entryPrice).subtract(value(candle.getLow())))
                .map(value -> value.max(BigDecimal.ZERO))
                .max(BigDecimal::compareTo)
                .orElse(BigDecimal.ZERO)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Inclusive candle range after clamping both ends. A reversed range returns just the start
     * candle, so excursions are never taken over an empty slice.
     */
    private List<MarketData> slice(List<MarketData> candles, int entryIndex, int exitIndex) {
        if (candles == null || candles.isEmpty()) {
            return List.of();
        }
        int start = clamp(entryIndex, candles);
        int end = clamp(exitIndex, candles);
        if (end < start) {
            return List.of(candles.get(start));
        }
        // subList gives a view of the caller's list, so the candles must not change while the
        // stream is read.
        return candles.subList(start, end + 1);
    }

    /**
     * Pulls any index into the list. Example: on 10 candles, 12 becomes 9 and -1 becomes 0; an
     * empty or null list yields 0.
     */
    private int clamp(int index, List<MarketData> candles) {
        if (candles == null || candles.isEmpty()) {
            return 0;
        }
        return Math.max(0, Math.min(candles.size() - 1, index));
    }

    /**
     * Entry slippage always goes against the trader: a BUY pays open × (1 + rate) and a SELL
     * receives open × (1 − rate). The price is rounded to 4 places.
     */
    private BigDecimal slippedEntry(BigDecimal open, SignalType side, BigDecimal slippageRate) {
        BigDecimal multiplier = side == SignalType.BUY
                ? BigDecimal.ONE.add(value(slippageRate))
                : BigDecimal.ONE.subtract(value(slippageRate));
        return value(open).multiply(multiplier).setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Exit slippage is the opposite of the entry: a BUY sells at close × (1 − rate) and a SELL
     * buys back at close × (1 + rate).
     */
    private BigDecimal slippedExit(BigDecimal rawExit, SignalType side, BigDecimal slippageRate) {
        BigDecimal multiplier = side == SignalType.BUY
                ? BigDecimal.ONE.subtract(value(slippageRate))
                : BigDecimal.ONE.add(value(slippageRate));
        return value(rawExit).multiply(multiplier).setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Favorable excursion minus fees per unit. Example: excursion 0.8 with fees 0.006 on 0.03
     * gives 0.8 − 0.2 = 0.6. A zero size returns the excursion unchanged.
     */
    private BigDecimal mfeAfterCost(BigDecimal mfe, BigDecimal fees, BigDecimal quantity) {
        BigDecimal qty = value(quantity).abs();
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            return value(mfe);
        }
        return value(mfe).subtract(value(fees).divide(qty, SCALE, RoundingMode.HALF_UP)).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Favorable excursion divided by fees per unit; with the numbers above, 0.8 / 0.2 gives 4.
     * Zero size or zero cost gives zero.
     */
    private BigDecimal coverage(BigDecimal mfe, BigDecimal fees, BigDecimal quantity) {
        BigDecimal qty = value(quantity).abs();
        BigDecimal cost = qty.compareTo(BigDecimal.ZERO) <= 0
                ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP)
                : value(fees).divide(qty, SCALE, RoundingMode.HALF_UP);
        if (cost.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        return value(mfe).divide(cost, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Part of the best favorable move not kept at exit. Example: an excursion of 2 with an exit
     * 0.5 in profit gives 1.5; an exit at a loss gives back the whole 2.
     */
    private BigDecimal giveback(SignalType side, BigDecimal entry, BigDecimal exit, BigDecimal mfe) {
        return value(mfe).subtract(directional(side, entry, exit).max(BigDecimal.ZERO))
                .max(BigDecimal.ZERO)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Giveback as a share of the excursion; with the numbers above, 1.5 / 2 gives 0.75. It is zero
     * when there was no favorable move.
     */
    private BigDecimal givebackPercent(SignalType side, BigDecimal entry, BigDecimal exit, BigDecimal mfe) {
        BigDecimal safeMfe = value(mfe);
        if (safeMfe.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        return giveback(side, entry, exit, mfe).divide(safeMfe, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Signed move in the trade's favor: exit minus entry for BUY and any non-SELL side, and entry
     * minus exit for SELL.
     */
    private BigDecimal directional(SignalType side, BigDecimal entry, BigDecimal price) {
        return side == SignalType.SELL
                ? value(entry).subtract(value(price))
                : value(price).subtract(value(entry));
    }

    /**
     * Gross winning net divided by the gross losing net taken as a size. Example: wins 3 and
     * losses 1.5 give 2. With no losses it returns 999999 when anything was won, and zero
     * otherwise.
     */
    private BigDecimal profitFactor(List<EconomicRecoveryScaledTradeDiagnostic> trades) {
        BigDecimal wins = sum(trades.stream().map(EconomicRecoveryScaledTradeDiagnostic::netPnl)
                .filter(value -> value(value).compareTo(BigDecimal.ZERO) > 0)
                .toList());
        BigDecimal losses = sum(trades.stream().map(EconomicRecoveryScaledTradeDiagnostic::netPnl)
                .filter(value -> value(value).compareTo(BigDecimal.ZERO) < 0)
                .map(value -> value(value).abs())
                .toList());
        if (losses.compareTo(BigDecimal.ZERO) <= 0) {
            return wins.compareTo(BigDecimal.ZERO) > 0
                    ? new BigDecimal("999999.00000000")
                    : BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        return wins.divide(losses, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Fees divided by the size of gross PnL. Example: fees 0.006 against a gross of −0.03 give
     * 0.2. A zero gross gives zero instead of dividing.
     */
    private BigDecimal feeRatio(BigDecimal fees, BigDecimal gross) {
        BigDecimal grossAbs = value(gross).abs();
        if (grossAbs.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        return value(fees).divide(grossAbs, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Shared safe division for rates; a zero or negative denominator gives zero, so empty groups
     * read as 0 rather than failing.
     */
    private BigDecimal ratio(long numerator, long denominator) {
        if (denominator <= 0L) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        return BigDecimal.valueOf(numerator).divide(BigDecimal.valueOf(denominator), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Null lists and null elements count as zero, and the result is always at eight places.
     */
    private BigDecimal sum(List<BigDecimal> values) {
        return (values == null ? List.<BigDecimal>of() : values).stream()
                .map(this::value)
                .reduce(BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP), BigDecimal::add)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Null elements are averaged in as zeros, so they lower the mean rather than being skipped.
     * Example: 1, null and 2 average to 1.
     */
    private BigDecimal average(List<BigDecimal> values) {
        List<BigDecimal> safe = values == null ? List.<BigDecimal>of() : values.stream().map(this::value).toList();
        if (safe.isEmpty()) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        return sum(safe).divide(BigDecimal.valueOf(safe.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Every value read through here becomes non-null and gets eight decimal places, which keeps
     * comparisons and divisions free of null checks.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP) : value.setScale(SCALE, RoundingMode.HALF_UP);
    }
}
