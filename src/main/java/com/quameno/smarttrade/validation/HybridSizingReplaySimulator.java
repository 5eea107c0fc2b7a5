/*
 * Replays one candidate signal over a candle list and compares a leg-based fractional entry with a
 * single full-size entry. simulate uses the shadow comparison, timing quality, mode and expected
 * displacement to decide which legs open and at which candle: micro-probe, starter, ADD_1 and
 * ADD_2. It rebases the plan's stop and target onto the chosen anchor price, then walks candles
 * through hybridExit to find one exit shared by every leg. realizedLegs prices each leg with fees,
 * spread and slippage. The totals feed a HybridSizingComparison and, when any leg filled, a
 * PaperTrade. The legacy side exits only on stop or take-profit through financialExit, and one
 * NetDisplacementProtectionPolicy instance serves every gate and exit check.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.EntryTimingDiagnostics;
import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.EntryWindowState;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Replay-only position sizing and exit simulator.
 * <p>
 * It evaluates whether a fractional micro-probe, starter or add legs would have
 * been opened, alongside a full-size legacy entry, and applies structural and
 * net-displacement protections to every open fraction.
 * </p>
 */
public class HybridSizingReplaySimulator {

    /**
     * Decimal places used for every money, ratio and point value this class produces, with HALF_UP
     * rounding throughout.
     */
    private static final int SCALE = 8;
    /**
     * Quantity of a fraction-1 position; each leg's quantity is this times its fraction, so a 0.25
     * leg trades 0.0075.
     */
    private static final BigDecimal FULL_POSITION_QUANTITY = new BigDecimal("0.03000000");
    /**
     * Cost-to-|gross| ratio above which the hybrid result is flagged as cost dominated; for
     * example, cost 4 on gross 10 gives 0.4, which is flagged.
     */
    private static final BigDecimal COST_DOMINATED_THRESHOLD = new BigDecimal("0.35");

    /**
     * One instance is reused by every add gate and every exit walk of every simulate call on this
     * simulator.
     */
    private final NetDisplacementProtectionPolicy protectionPolicy = new NetDisplacementProtectionPolicy();

    /**
     * Entrypoint without a probe activation; no armed probe leg is added.
     */
    public HybridSizingSimulationResult simulate(int tradeNumber,
                                                 String traceId,
                                                 ExecutionMode mode,
                                                 SignalType side,
                                                 MarketContext context,
                                                 BigDecimal ema21,
                                                 List<MarketData> candles,
                                                 int decisionIndex,
                                                 int horizonCandles,
                                                 PaperTestConfig paperConfig,
                                                 ExecutableCandidatePlan plan,
                                                 CandidateOutcomeDiagnostics outcome) {
        // Uses an identity calibration built from the context's expected move, or zero when
        // context is null, so calibrated and raw displacement start from the same number.
        return simulate(tradeNumber, traceId, mode, side, context, ema21, candles,
                decisionIndex, horizonCandles, paperConfig, plan, outcome, null,
                ExpectedGrossDisplacementCalibration.identity(
                        context == null ? BigDecimal.ZERO : context.getExpectedMovePoints()));
    }

    /**
     * A non-null activation opens a micro-probe at its trigger outside SAFE
     * mode, without the recalculated timing check.
     */
    public HybridSizingSimulationResult simulate(int tradeNumber,
                                                 String traceId,
                                                 ExecutionMode mode,
                                                 SignalType side,
                                                 MarketContext context,
                                                 BigDecimal ema21,
                                                 List<MarketData> candles,
                                                 int decisionIndex,
                                                 int horizonCandles,
                                                 PaperTestConfig paperConfig,
                                                 ExecutableCandidatePlan plan,
                                                 CandidateOutcomeDiagnostics outcome,
                                                 HybridProbeActivation activation) {
        // Same identity calibration as the overload without an activation; only the activation
        // argument differs.
        return simulate(tradeNumber, traceId, mode, side, context, ema21, candles,
                decisionIndex, horizonCandles, paperConfig, plan, outcome, activation,
                ExpectedGrossDisplacementCalibration.identity(
                        context == null ? BigDecimal.ZERO : context.getExpectedMovePoints()));
    }

    /**
     * Full entrypoint; returns null when there is no shadow comparison, no plan, no candles, or no
     * candle after decisionIndex, otherwise a result whose trade is null when no leg filled.
     */
    public HybridSizingSimulationResult simulate(int tradeNumber,
                                                 String traceId,
                                                 ExecutionMode mode,
                                                 SignalType side,
                                                 MarketContext context,
                                                 BigDecimal ema21,
                                                 List<MarketData> candles,
                                                 int decisionIndex,
                                                 int horizonCandles,
                                                 PaperTestConfig paperConfig,
                                                 ExecutableCandidatePlan plan,
                                                 CandidateOutcomeDiagnostics outcome,
                                                 HybridProbeActivation activation,
                                                 ExpectedGrossDisplacementCalibration calibration) {
        BreakoutShadowComparison shadow = outcome == null ? null : outcome.breakoutShadowComparison();
        // At least one candle must follow the decision candle, because the earliest non-armed
        // entry is the next candle's open.
        if (shadow == null || plan == null || candles == null || decisionIndex >= candles.size() - 1) {
            return null;
        }
        // The guard above keeps decisionIndex + 1 inside the list, so this is always the candle
        // right after the decision.
        int defaultEntryIndex = Math.min(candles.size() - 1, decisionIndex + 1);
        int starterEntryIndex = causalStarterEntryIndex(shadow, decisionIndex, defaultEntryIndex, candles.size());
        // Outside SAFE mode an armed activation moves the exit walk's start to its trigger candle,
        // even when a starter also opens elsewhere.
        int entryIndex = activation == null || mode == ExecutionMode.SAFE
                ? starterEntryIndex : activation.triggerIndex();
        // The horizon is at least one candle and is clamped to the last candle; for example,
        // entryIndex 10 with horizon 0 and 30 candles gives lastIndex 11.
        int lastIndex = Math.min(candles.size() - 1, entryIndex + Math.max(1, horizonCandles));
        HybridSizingPolicy policy = HybridSizingPolicy.forMode(mode);
        BigDecimal starterEntry = candles.get(starterEntryIndex).getOpen();
        HybridEntryTimingQuality timing = entryTimingQuality(context, side, starterEntry);
        boolean lastBreath = "LAST_BREATH".equals(shadow.exhaustionStateAtSignal());
        boolean detectorApproved = shadow.detectorProbeApprovedAtSignal();
        boolean softApproved = shadow.softConfirmationApproved();
        boolean notVeryLate = timing != HybridEntryTimingQuality.VERY_LATE;
        boolean starterThesisAllowed = starterAllowed(mode, shadow, timing, lastBreath);
        StarterDisplacementGate starterDisplacement = starterDisplacementGate(context, calibration);
        boolean starterAllowed = starterThesisAllowed && starterDisplacement.approved();
        // The thesis holds but expected displacement does not pay for cost; this lets the
        // micro-probe rule below open even when soft confirmation was approved.
        boolean starterConvertedToProbe = starterThesisAllowed && !starterDisplacement.approved();
        boolean armedProbeAllowed = activation != null && mode != ExecutionMode.SAFE;
        // The anchor is the starter's open when a starter opens, otherwise the activation trigger
        // price, otherwise the plan's own entry; stop and target are rebuilt around it.
        BigDecimal executionAnchor = starterAllowed
                ? starterEntry
                : activation == null ? value(plan.getEntryPrice()) : activation.triggerPrice();
        ExecutableCandidatePlan effectivePlan = rebasePlan(plan, side, executionAnchor);

        // Without an armed activation, a detector-approved signal that cannot
        // open a starter may still open a micro-probe at the next candle.
        boolean microProbeAllowed = armedProbeAllowed || !starterAllowed
                && mode != ExecutionMode.SAFE && detectorApproved && !lastBreath
                && (!softApproved || starterConvertedToProbe)
                && (timing == HybridEntryTimingQuality.EARLY
                || timing == HybridEntryTimingQuality.ACCEPTABLE);
        // Adds wait at least three and four candles past the decision and must come after the
        // starter; for example, decision 10, starter 11 and lastIndex 20 give ADD_1 at 13 and
        // ADD_2 at 14.
        int add1Index = Math.min(lastIndex, Math.max(decisionIndex + 3, starterEntryIndex + 1));
        int add2Index = Math.min(lastIndex, Math.max(decisionIndex + 4, add1Index + 1));
        // Clamping to lastIndex can make an add index equal the starter's or the previous add's,
        // and the strict index comparisons then refuse that add.
        boolean add1Allowed = starterAllowed
                && shadow.hybridAdd1Allowed()
                && notVeryLate
                && noHardScaleVeto(shadow.scaleInBlockingSignals())
                && add1Index > starterEntryIndex
                && netMoveCanProtect(side, context, starterEntry, candles, add1Index - 1);
        boolean add2Allowed = add1Allowed
                && shadow.hybridAdd2Allowed()
                && (timing == HybridEntryTimingQuality.EARLY
                || timing == HybridEntryTimingQuality.ACCEPTABLE)
                && add2Index > add1Index
                && netMoveCanProtect(side, context, starterEntry, candles, add2Index - 1);

        // Legs are only scheduled here; whether each one actually fills depends on the shared exit
        // index computed below.
        List<PendingLeg> pendingLegs = new ArrayList<>();
        // A micro-probe fraction of zero in the mode's policy suppresses the probe even when it is
        // allowed.
        if (armedProbeAllowed && policy.microProbeFraction().compareTo(BigDecimal.ZERO) > 0) {
            pendingLegs.add(new PendingLeg("MICRO_PROBE", policy.microProbeFraction(),
                    activation.triggerIndex(), activation.triggerPrice()));
        }
        if (starterAllowed) {
            pendingLegs.add(new PendingLeg("STARTER", policy.starterFraction(),
                    starterEntryIndex, starterEntry));
        } else if (!armedProbeAllowed && microProbeAllowed
                && policy.microProbeFraction().compareTo(BigDecimal.ZERO) > 0) {
            pendingLegs.add(new PendingLeg("MICRO_PROBE", policy.microProbeFraction(),
                    defaultEntryIndex, plan.getEntryPrice()));
        }
        if (add1Allowed && policy.add1Fraction().compareTo(BigDecimal.ZERO) > 0) {
            pendingLegs.add(new PendingLeg("ADD_1", policy.add1Fraction(),
                    add1Index, candles.get(add1Index).getOpen()));
        }
        if (add2Allowed && policy.add2Fraction().compareTo(BigDecimal.ZERO) > 0) {
            pendingLegs.add(new PendingLeg("ADD_2", policy.add2Fraction(),
                    add2Index, candles.get(add2Index).getOpen()));
        }

        // With no scheduled legs there is no exit walk; the result records NO_POSITION at
        // lastIndex and the rebased entry price.
        ExitPoint hybridExit = pendingLegs.isEmpty()
                ? new ExitPoint(lastIndex, effectivePlan.getEntryPrice(), "NO_POSITION", null)
                : hybridExit(side, context, effectivePlan, shadow, candles,
                entryIndex, lastIndex, armedProbeAllowed);
        // Legs whose entry index falls after the shared exit index are dropped, so adds scheduled
        // after an early exit never fill.
        List<HybridPositionLeg> realizedLegs = realizedLegs(pendingLegs, side,
                hybridExit, effectivePlan, paperConfig);
        BigDecimal hybridGross = sum(realizedLegs.stream().map(HybridPositionLeg::grossPnl).toList());
        BigDecimal hybridCost = sum(realizedLegs.stream()
                .map(leg -> leg.feesPaid().add(leg.spreadCost()).add(leg.slippageCost()))
                .toList());
        BigDecimal hybridNet = sum(realizedLegs.stream().map(HybridPositionLeg::netPnl).toList());
        BigDecimal openFraction = sum(realizedLegs.stream().map(HybridPositionLeg::fraction).toList());
        BigDecimal grossAbs = hybridGross.abs();
        // With zero gross, any positive cost counts as ratio 1; for example, gross -10 and cost 3
        // gives 0.3, and the non-positive gross flags cost domination anyway.
        BigDecimal costRatio = grossAbs.compareTo(BigDecimal.ZERO) > 0
                ? hybridCost.divide(grossAbs, SCALE, RoundingMode.HALF_UP)
                : hybridCost.compareTo(BigDecimal.ZERO) > 0 ? BigDecimal.ONE.setScale(SCALE) : zero();
        boolean costDominated = !realizedLegs.isEmpty()
                && (hybridGross.compareTo(BigDecimal.ZERO) <= 0 || costRatio.compareTo(COST_DOMINATED_THRESHOLD) > 0);
        // The legacy comparison is a fraction-1 position at the starter entry candle using the
        // rebased plan, closed only by stop, take-profit or horizon end.
        BigDecimal legacyPnl = shadow.legacyApproved()
                ? legacyPnl(side, effectivePlan, candles, starterEntryIndex, lastIndex, paperConfig)
                : zero();
        BigDecimal breakoutLevel = context == null ? BigDecimal.ZERO : side == SignalType.BUY
                ? value(context.getMicroRangeHigh()) : value(context.getMicroRangeLow());
        BigDecimal compressionBase = context == null ? BigDecimal.ZERO : side == SignalType.BUY
                ? value(context.getMicroRangeLow()) : value(context.getMicroRangeHigh());
        BigDecimal entryPrice = value(effectivePlan.getEntryPrice());
        BigDecimal atr = context == null ? BigDecimal.ZERO : value(context.getAtrPoints());
        BigDecimal breakoutDistance = entryPrice.subtract(breakoutLevel).abs();
        // Captured displacement is measured only when a STARTER leg filled: the directional move
        // from starter open to exit price, less the context's estimated trading cost.
        BigDecimal capturedNetDisplacementPoints = realizedLegs.stream()
                .anyMatch(leg -> "STARTER".equals(leg.legType()))
                ? directionalMove(side, starterEntry, hybridExit.price())
                .subtract(value(context.getEstimatedTradingCost())).setScale(SCALE, RoundingMode.HALF_UP)
                : zero();
        // Bundles every gate decision, leg, cost breakdown and distance metric for the replay
        // report, whether or not any leg filled.
        HybridSizingComparison comparison = new HybridSizingComparison(
                shadow.legacyApproved(), softApproved, detectorApproved, starterAllowed,
                microProbeAllowed, add1Allowed, add2Allowed, timing,
                shadow.exhaustionStateAtSignal(), followThroughState(shadow),
                shadow.scaleInBlockingSignals(), hybridExit.structuralReason(),
                hybridExit.exitReason(), realizedLegs, legacyPnl, hybridNet,
                hybridNet.subtract(legacyPnl).setScale(SCALE, RoundingMode.HALF_UP),
                hybridGross,
                sum(realizedLegs.stream().map(HybridPositionLeg::feesPaid).toList()),
                sum(realizedLegs.stream().map(HybridPositionLeg::spreadCost).toList()),
                sum(realizedLegs.stream().map(HybridPositionLeg::slippageCost).toList()),
                hybridNet, costRatio,
                value(effectivePlan.getPlannedTakeProfitPrice()).subtract(entryPrice).abs().setScale(SCALE, RoundingMode.HALF_UP),
                value(effectivePlan.getPlannedStopPrice()).subtract(entryPrice).abs().setScale(SCALE, RoundingMode.HALF_UP),
                entryDelayCost(side, candles, decisionIndex, starterEntryIndex),
                breakoutDistance.setScale(SCALE, RoundingMode.HALF_UP),
                entryPrice.subtract(value(context == null ? null : context.getVwap())).abs().setScale(SCALE, RoundingMode.HALF_UP),
                entryPrice.subtract(value(ema21)).abs().setScale(SCALE, RoundingMode.HALF_UP),
                entryPrice.subtract(compressionBase).abs().setScale(SCALE, RoundingMode.HALF_UP),
                candlesSinceBreakout(context),
                atr.compareTo(BigDecimal.ZERO) > 0
                        ? breakoutDistance.divide(atr, SCALE, RoundingMode.HALF_UP) : zero(),
                value(context == null ? null : context.getLateEntryRisk()).setScale(SCALE, RoundingMode.HALF_UP),
                costDominated,
                activation != null,
                shadow.softConfirmationEntryIndex(),
                starterThesisAllowed,
                starterDisplacement.approved(),
                starterConvertedToProbe,
                starterDisplacement.rawExpectedGrossDisplacement(),
                starterDisplacement.expectedGrossDisplacement(),
                starterDisplacement.expectedNetDisplacement(),
                capturedNetDisplacementPoints,
                starterDisplacement.estimatedRealCost(),
                starterDisplacement.calibrationFactor(),
                starterDisplacement.calibrationSamples(),
                starterDisplacement.calibrationMethod(),
                starterThesisAllowed && starterDisplacement.rawApproved()
                        && !starterDisplacement.approved());
        // When nothing filled, the result carries no trade and reports entryIndex as its end
        // index.
        if (realizedLegs.isEmpty()) {
            return new HybridSizingSimulationResult(null, comparison, entryIndex);
        }
        PaperTrade trade = paperTrade(tradeNumber, traceId, side, context, timing, effectivePlan,
                candles, entryIndex, hybridExit, realizedLegs, openFraction,
                hybridGross, hybridCost, hybridNet);
        return new HybridSizingSimulationResult(trade, comparison, hybridExit.index());
    }

    /**
     * Package-visible thesis gate for the starter, ignoring displacement and cost, which
     * starterDisplacementGate checks separately.
     */
    boolean starterAllowed(ExecutionMode mode,
                           BreakoutShadowComparison shadow,
                           HybridEntryTimingQuality timing,
                           boolean lastBreath) {
        // Detector approval, not LAST_BREATH, and EARLY or ACCEPTABLE timing are required in every
        // mode.
        if (!shadow.detectorProbeApprovedAtSignal()
                || lastBreath
                || timing != HybridEntryTimingQuality.EARLY && timing != HybridEntryTimingQuality.ACCEPTABLE) {
            return false;
        }
        // SAFE mode opens a starter only on soft confirmation, with no quality-score fallback.
        if (mode == ExecutionMode.SAFE) {
            return shadow.softConfirmationApproved();
        }
        if (shadow.softConfirmationApproved()) {
            return true;
        }
        // Without soft confirmation, NORMAL needs a detector quality of 75 and every other
        // non-SAFE mode needs 70; for example, 72 passes outside NORMAL but fails in NORMAL.
        int requiredDetectorQuality = mode == ExecutionMode.NORMAL ? 75 : 70;
        return shadow.qualityScoreAtSignal() >= requiredDetectorQuality;
    }

    /**
     * Checks whether the raw and the calibrated expected gross displacement,
     * net of the estimated trading cost, pay for that cost.
     */
    private StarterDisplacementGate starterDisplacementGate(MarketContext context,
                                                            ExpectedGrossDisplacementCalibration calibration) {
        BigDecimal rawExpectedGross = context == null
                ? zero() : value(context.getExpectedMovePoints());
        // A null calibration falls back to identity, so the calibrated value then equals the raw
        // expected move.
        ExpectedGrossDisplacementCalibration effectiveCalibration = calibration == null
                ? ExpectedGrossDisplacementCalibration.identity(rawExpectedGross)
                : calibration;
        BigDecimal expectedGross = value(effectiveCalibration.calibratedExpectedGrossDisplacement());
        BigDecimal realCost = context == null
                ? zero() : value(context.getEstimatedTradingCost());
        BigDecimal expectedNet = expectedGross.subtract(realCost).setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal rawExpectedNet = rawExpectedGross.subtract(realCost).setScale(SCALE, RoundingMode.HALF_UP);
        // The raw result feeds only the comparison report; the starter decision uses the
        // calibrated approval.
        boolean rawApproved = displacementPaysCost(rawExpectedNet, realCost);
        boolean approved = displacementPaysCost(expectedNet, realCost);
        return new StarterDisplacementGate(
                rawApproved,
                approved,
                rawExpectedGross.setScale(SCALE, RoundingMode.HALF_UP),
                expectedGross.setScale(SCALE, RoundingMode.HALF_UP),
                expectedNet,
                realCost.setScale(SCALE, RoundingMode.HALF_UP),
                value(effectiveCalibration.calibrationFactor()).setScale(SCALE, RoundingMode.HALF_UP),
                effectiveCalibration.calibrationSamples(),
                effectiveCalibration.calibrationMethod());
    }

    /**
     * With positive cost, expected net must exceed cost, meaning gross must exceed twice the cost;
     * for example, gross 7 and cost 3 give net 4, which passes, while gross 6 fails. With zero or
     * negative cost, any positive net passes.
     */
    private boolean displacementPaysCost(BigDecimal expectedNet, BigDecimal realCost) {
        boolean approved = realCost.compareTo(BigDecimal.ZERO) <= 0
                ? expectedNet.compareTo(BigDecimal.ZERO) > 0
                : expectedNet.compareTo(realCost) > 0;
        return approved;
    }

    /**
     * Grades how far the entry sits past the breakout level in ATR units, combined with the
     * context's window state and late-entry risk. A null context is VERY_LATE.
     */
    HybridEntryTimingQuality entryTimingQuality(MarketContext context,
                                                SignalType side,
                                                BigDecimal entryPrice) {
        if (context == null) {
            return HybridEntryTimingQuality.VERY_LATE;
        }
        BigDecimal breakout = side == SignalType.BUY
                ? value(context.getMicroRangeHigh()) : value(context.getMicroRangeLow());
        BigDecimal atr = value(context.getAtrPoints());
        // A zero or missing ATR makes the extension zero, so timing then depends only on window
        // state and late risk.
        BigDecimal extension = atr.compareTo(BigDecimal.ZERO) > 0
                ? value(entryPrice).subtract(breakout).abs().divide(atr, SCALE, RoundingMode.HALF_UP)
                : zero();
        BigDecimal lateRisk = value(context.getLateEntryRisk());
        // For example, breakout 100, ATR 2 and entry 107 give extension 3.5, which is VERY_LATE;
        // entry 103 gives 1.5, which is ACCEPTABLE when the window is neither LATE nor DEGRADING
        // and late risk is under 0.50.
        if (context.getEntryWindowState() == EntryWindowState.LATE
                || lateRisk.compareTo(new BigDecimal("0.75")) >= 0
                || extension.compareTo(new BigDecimal("3.0")) >= 0) {
            return HybridEntryTimingQuality.VERY_LATE;
        }
        if (context.getEntryWindowState() == EntryWindowState.DEGRADING
                || lateRisk.compareTo(new BigDecimal("0.50")) >= 0
                || extension.compareTo(new BigDecimal("2.0")) >= 0) {
            return HybridEntryTimingQuality.LATE;
        }
        if (extension.compareTo(BigDecimal.ONE) >= 0) {
            return HybridEntryTimingQuality.ACCEPTABLE;
        }
        return HybridEntryTimingQuality.EARLY;
    }

    /**
     * A null blocker list means no hard veto; any one listed hard veto stops every add.
     */
    private boolean noHardScaleVeto(List<String> blockers) {
        if (blockers == null) {
            return true;
        }
        return blockers.stream().noneMatch(this::isHardVeto);
    }

    private boolean isHardVeto(String value) {
        return "CLOSE_BACK_INSIDE_RANGE".equals(value)
                || "FAILED_RETEST".equals(value)
                || "LARGE_OPPOSITE_WICK".equals(value)
                || "VOLUME_SPIKE_ISOLATION".equals(value)
                || "VWAP_LOSS".equals(value)
                || "MOMENTUM_DECAY".equals(value);
    }

    /**
     * Asks the protection policy whether the move from position entry to the observation close
     * would already arm its profit lock. It passes a stop one price unit on the losing side of
     * entry.
     */
    private boolean netMoveCanProtect(SignalType side,
                                      MarketContext context,
                                      BigDecimal positionEntry,
                                      List<MarketData> candles,
                                      int observationIndex) {
        BigDecimal acceptedMove = directionalMove(side, value(positionEntry),
                candles.get(observationIndex).getClose());
        NetDisplacementProtectionPolicy.Protection protection = protectionPolicy.update(
                side,
                positionEntry,
                side == SignalType.BUY
                        ? positionEntry.subtract(BigDecimal.ONE)
                        : positionEntry.add(BigDecimal.ONE),
                acceptedMove,
                value(context.getEstimatedTradingCost()),
                candles.get(observationIndex),
                context);
        return protection.profitLockArmed();
    }

    /**
     * Finds the single exit for all legs by checking each candle in this order: stop, take-profit,
     * hard structural reasons, protection update, soft structural reasons. It falls back to the
     * horizon-end close as TRAILING.
     */
    private ExitPoint hybridExit(SignalType side,
                                 MarketContext context,
                                 ExecutableCandidatePlan plan,
                                 BreakoutShadowComparison shadow,
                                 List<MarketData> candles,
                                 int entryIndex,
                                 int lastIndex,
                                 boolean armedProbeTriggered) {
        BigDecimal effectiveStop = plan.getPlannedStopPrice();
        String protectedExitReason = null;
        // An armed probe is observed from its trigger candle, but stop and take-profit are skipped
        // on that candle; structural and protection checks still run there.
        int firstExitObservation = armedProbeTriggered ? entryIndex : entryIndex + 1;
        for (int index = firstExitObservation; index <= lastIndex; index++) {
            MarketData candle = candles.get(index);
            boolean triggerCandle = armedProbeTriggered && index == entryIndex;
            // Stop is tested before take-profit, so a candle touching both exits at the stop.
            if (!triggerCandle && stopTouched(side, candle, effectiveStop)) {
                return new ExitPoint(index, effectiveStop,
                        protectedExitReason == null ? "FINANCIAL_STOP" : protectedExitReason, null);
            }
            if (!triggerCandle && takeTouched(side, candle, plan.getPlannedTakeProfitPrice())) {
                return new ExitPoint(index, plan.getPlannedTakeProfitPrice(), "TAKE_PROFIT", null);
            }

            String structural = hardStructuralReason(side, context, shadow, candle, index, entryIndex);
            if (structural != null) {
                return new ExitPoint(index, candle.getClose(), "STRUCTURAL_EXIT", structural);
            }
            // The move is measured from the rebased plan entry, not from each leg's own entry.
            BigDecimal moveAtClose = directionalMove(side, plan.getEntryPrice(), candle.getClose());
            NetDisplacementProtectionPolicy.Protection protection = protectionPolicy.update(
                    side,
                    plan.getEntryPrice(),
                    effectiveStop,
                    moveAtClose,
                    value(context.getEstimatedTradingCost()),
                    candle,
                    context);
            // The armed stop replaces the plan stop for every later candle, and the policy can
            // return a new stop on each subsequent update.
            if (protection.profitLockArmed()) {
                effectiveStop = protection.effectiveStop();
                protectedExitReason = protection.exitReason();
            }
            structural = softStructuralReason(side, shadow, candle, index, entryIndex);
            // Soft structural exits are ignored once a profit lock is armed; the armed stop then
            // manages the exit.
            if (structural != null && protectedExitReason == null) {
                return new ExitPoint(index, candle.getClose(), "STRUCTURAL_EXIT", structural);
            }
        }
        return new ExitPoint(lastIndex, candles.get(lastIndex).getClose(), "TRAILING", null);
    }

    /**
     * Returns a reason for an immediate close-price exit: a close back inside the micro range, a
     * strong-bodied candle closing against the side beyond VWAP, or a listed FAILED_RETEST or
     * MOMENTUM_DECAY from two candles after entry.
     */
    private String hardStructuralReason(SignalType side,
                                        MarketContext context,
                                        BreakoutShadowComparison shadow,
                                        MarketData candle,
                                        int index,
                                        int entryIndex) {
        BigDecimal breakout = side == SignalType.BUY
                ? value(context.getMicroRangeHigh()) : value(context.getMicroRangeLow());
        BigDecimal close = candle.getClose();
        boolean rangeReentry = side == SignalType.BUY
                ? close.compareTo(breakout) < 0 : close.compareTo(breakout) > 0;
        if (rangeReentry) {
            return "RANGE_REENTRY";
        }
        BigDecimal range = candle.getHigh().subtract(candle.getLow()).abs();
        BigDecimal body = candle.getClose().subtract(candle.getOpen()).abs();
        // The body must be at least 30% of the high-low range; for example, range 10 with body 3
        // qualifies, and a zero-range candle never does.
        boolean strongBody = range.compareTo(BigDecimal.ZERO) > 0
                && body.divide(range, SCALE, RoundingMode.HALF_UP)
                .compareTo(new BigDecimal("0.30")) >= 0;
        boolean vwapLoss = side == SignalType.BUY
                ? close.compareTo(value(context.getVwap())) < 0
                && candle.getClose().compareTo(candle.getOpen()) < 0
                : close.compareTo(value(context.getVwap())) > 0
                && candle.getClose().compareTo(candle.getOpen()) > 0;
        if (strongBody && vwapLoss) {
            return "VWAP_LOSS";
        }
        // These shadow-listed blockers only apply from the second candle after entry, giving the
        // position one candle to develop.
        if (index >= entryIndex + 2 && shadow.scaleInBlockingSignals().contains("FAILED_RETEST")) {
            return "FAILED_RETEST";
        }
        if (index >= entryIndex + 2 && shadow.scaleInBlockingSignals().contains("MOMENTUM_DECAY")) {
            return "MOMENTUM_DECAY";
        }
        return null;
    }

    /**
     * Returns OPPOSITE_WICK_REJECTION when the wick against the side is at least 60% of the range,
     * or NO_FOLLOW_THROUGH from two candles after entry when follow-through was not accepted.
     */
    private String softStructuralReason(SignalType side,
                                        BreakoutShadowComparison shadow,
                                        MarketData candle,
                                        int index,
                                        int entryIndex) {
        BigDecimal range = candle.getHigh().subtract(candle.getLow()).abs();
        // For BUY, with high 110, low 100, open 101 and close 103, the upper wick is 7 of a 10
        // range, which gives 0.7 and a rejection.
        BigDecimal oppositeWick = side == SignalType.BUY
                ? candle.getHigh().subtract(candle.getOpen().max(candle.getClose()))
                : candle.getOpen().min(candle.getClose()).subtract(candle.getLow());
        if (range.compareTo(BigDecimal.ZERO) > 0
                && oppositeWick.divide(range, SCALE, RoundingMode.HALF_UP)
                .compareTo(new BigDecimal("0.60")) >= 0) {
            return "OPPOSITE_WICK_REJECTION";
        }
        if (index >= entryIndex + 2 && !shadow.followThroughAcceptedBeforeStop()) {
            return "NO_FOLLOW_THROUGH";
        }
        return null;
    }

    /**
     * Uses the soft-confirmation candle only when it is approved and lies strictly after the
     * decision candle, clamped to the last candle; otherwise the next candle is used.
     */
    private int causalStarterEntryIndex(BreakoutShadowComparison shadow,
                                        int decisionIndex,
                                        int defaultEntryIndex,
                                        int candleCount) {
        if (shadow.softConfirmationApproved()
                && shadow.softConfirmationEntryIndex() > decisionIndex) {
            return Math.min(candleCount - 1, shadow.softConfirmationEntryIndex());
        }
        return defaultEntryIndex;
    }


    /**
     * Keeps the plan's percentage stop and target distances but re-centres them on a new entry.
     * For example, entry 2000 with stop 0.005 and target 0.01 gives a BUY stop of 1990 and a take
     * of 2020. The plan is returned unchanged if any input is missing.
     */
    private ExecutableCandidatePlan rebasePlan(ExecutableCandidatePlan plan,
                                               SignalType side,
                                               BigDecimal entryPrice) {
        if (entryPrice == null
                || plan.getStopDistancePct() == null
                || plan.getTargetDistancePct() == null) {
            return plan;
        }
        BigDecimal stopDistance = entryPrice.multiply(plan.getStopDistancePct());
        BigDecimal targetDistance = entryPrice.multiply(plan.getTargetDistancePct());
        BigDecimal stop = side == SignalType.BUY
                ? entryPrice.subtract(stopDistance)
                : entryPrice.add(stopDistance);
        BigDecimal take = side == SignalType.BUY
                ? entryPrice.add(targetDistance)
                : entryPrice.subtract(targetDistance);
        // Prices are rounded to four decimals, not SCALE.
        return plan.toBuilder()
                .entryPrice(entryPrice.setScale(4, RoundingMode.HALF_UP))
                .plannedStopPrice(stop.setScale(4, RoundingMode.HALF_UP))
                .plannedTakeProfitPrice(take.setScale(4, RoundingMode.HALF_UP))
                .build();
    }

    /**
     * Prices every leg against the one shared exit and skips legs that start after the exit or
     * have no positive fraction. It returns an unmodifiable list.
     */
    private List<HybridPositionLeg> realizedLegs(List<PendingLeg> pendingLegs,
                                                 SignalType side,
                                                 ExitPoint exit,
                                                 ExecutableCandidatePlan plan,
                                                 PaperTestConfig paperConfig) {
        List<HybridPositionLeg> realized = new ArrayList<>();
        for (PendingLeg pending : pendingLegs) {
            if (pending.index() > exit.index() || pending.fraction().compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            BigDecimal quantity = FULL_POSITION_QUANTITY.multiply(pending.fraction());
            // For example, fraction 0.25 with a BUY from 100 to 104 gives gross 4 × 0.0075 = 0.03.
            BigDecimal gross = directionalMove(side, pending.entry(), exit.price())
                    .multiply(quantity).setScale(SCALE, RoundingMode.HALF_UP);
            // Fees apply the entry rate to entry notional and the exit rate to exit notional, each
            // falling back to the config fee rate.
            BigDecimal fees = quantity.multiply(pending.entry().multiply(entryFee(plan, paperConfig))
                    .add(exit.price().multiply(exitFee(plan, paperConfig))))
                    .setScale(SCALE, RoundingMode.HALF_UP);
            // Spread is charged once on entry notional and is zero when the plan has no estimate.
            BigDecimal spread = quantity.multiply(pending.entry())
                    .multiply(rate(plan.getEstimatedSpread(), BigDecimal.ZERO))
                    .setScale(SCALE, RoundingMode.HALF_UP);
            // Slippage is charged on both entry and exit notional, falling back to the config
            // slippage rate.
            BigDecimal slippage = quantity.multiply(pending.entry().add(exit.price()))
                    .multiply(rate(plan.getEstimatedSlippage(), paperConfig.slippageRate()))
                    .setScale(SCALE, RoundingMode.HALF_UP);
            BigDecimal net = gross.subtract(fees).subtract(spread).subtract(slippage)
                    .setScale(SCALE, RoundingMode.HALF_UP);
            realized.add(new HybridPositionLeg(pending.type(), pending.fraction(),
                    pending.index(), pending.entry(), exit.price(),
                    gross, fees, spread, slippage, net));
        }
        return List.copyOf(realized);
    }

    /**
     * Runs the full-size position through financialExit and returns its net P&L, or zero when the
     * exit comes before the leg's entry.
     */
    private BigDecimal legacyPnl(SignalType side,
                                 ExecutableCandidatePlan plan,
                                 List<MarketData> candles,
                                 int entryIndex,
                                 int lastIndex,
                                 PaperTestConfig paperConfig) {
        ExitPoint exit = financialExit(side, plan, candles, entryIndex, lastIndex);
        List<HybridPositionLeg> full = realizedLegs(List.of(new PendingLeg(
                "LEGACY_FULL", BigDecimal.ONE, entryIndex, plan.getEntryPrice())),
                side, exit, plan, paperConfig);
        return full.isEmpty() ? zero() : full.get(0).netPnl();
    }

    /**
     * Walks from the candle after entry and tests stop before take-profit, so the same candle
     * order and tie rule match hybridExit without its structural or protection logic.
     */
    private ExitPoint financialExit(SignalType side,
                                    ExecutableCandidatePlan plan,
                                    List<MarketData> candles,
                                    int entryIndex,
                                    int lastIndex) {
        for (int index = entryIndex + 1; index <= lastIndex; index++) {
            MarketData candle = candles.get(index);
            if (stopTouched(side, candle, plan.getPlannedStopPrice())) {
                return new ExitPoint(index, plan.getPlannedStopPrice(), "FINANCIAL_STOP", null);
            }
            if (takeTouched(side, candle, plan.getPlannedTakeProfitPrice())) {
                return new ExitPoint(index, plan.getPlannedTakeProfitPrice(), "TAKE_PROFIT", null);
            }
        }
        return new ExitPoint(lastIndex, candles.get(lastIndex).getClose(), "TRAILING", null);
    }

    /**
     * Builds the replay trade from filled legs only. Total quantity is full quantity times the
     * summed fraction, and strength is STRONG only when an add leg filled.
     */
    private PaperTrade paperTrade(int tradeNumber,
                                  String traceId,
                                  SignalType side,
                                  MarketContext context,
                                  HybridEntryTimingQuality timing,
                                  ExecutableCandidatePlan plan,
                                  List<MarketData> candles,
                                  int entryIndex,
                                  ExitPoint exit,
                                  List<HybridPositionLeg> legs,
                                  BigDecimal fraction,
                                  BigDecimal gross,
                                  BigDecimal cost,
                                  BigDecimal net) {
        BigDecimal quantity = FULL_POSITION_QUANTITY.multiply(fraction).setScale(SCALE, RoundingMode.HALF_UP);
        // Fraction-weighted entry; for example, 0.25 at 100 plus 0.25 at 102 gives 50.5 / 0.5 =
        // 101. Every filled leg has a positive fraction, so the divisor is never zero here.
        BigDecimal weightedEntry = sum(legs.stream()
                .map(leg -> leg.entryPrice().multiply(leg.fraction())).toList())
                .divide(fraction, 4, RoundingMode.HALF_UP);
        // The holding count includes both entry and exit candles and is at least one.
        return new PaperTrade(tradeNumber, traceId, side,
                legs.stream().anyMatch(leg -> "ADD_1".equals(leg.legType()) || "ADD_2".equals(leg.legType()))
                        ? SignalStrength.STRONG : SignalStrength.MEDIUM,
                candles.get(entryIndex).getTimestamp(), candles.get(exit.index()).getTimestamp(),
                quantity, weightedEntry, exit.price(),
                plan.getPlannedStopPrice(), plan.getPlannedTakeProfitPrice(),
                gross, cost, net, gross, net, feeRatio(cost, gross), zero(),
                favorableExcursion(side, weightedEntry, candles, entryIndex, exit.index()),
                adverseExcursion(side, weightedEntry, candles, entryIndex, exit.index()),
                timing.name(), context.getMarketRegime(), context.getTrendClassification(),
                context.getEntryWindowState(), false, Math.max(1L, exit.index() - entryIndex + 1L),
                entryIndex - 1, context.getEntryTimingDiagnostics() == null
                ? EntryTimingPhase.NO_SETUP : context.getEntryTimingDiagnostics().getEntryTimingPhase(),
                value(context.getCostCoverageRatio()).setScale(SCALE, RoundingMode.HALF_UP),
                value(context.getEstimatedTradingCost()).multiply(fraction)
                        .setScale(SCALE, RoundingMode.HALF_UP),
                exit.structuralReason() == null ? exit.exitReason()
                        : "STRUCTURAL_INVALIDATION:" + exit.structuralReason(), null);
    }

    /**
     * Reports the strongest flag by precedence: a failure wins over strong, strong over accepted,
     * and accepted over merely evaluated.
     */
    private String followThroughState(BreakoutShadowComparison shadow) {
        if (shadow.followThroughFailedBeforeStop()) return "FAILED";
        if (shadow.followThroughStrongBeforeStop()) return "STRONG";
        if (shadow.followThroughAcceptedBeforeStop()) return "VALID";
        if (shadow.followThroughEvaluatedBeforeStop()) return "WEAK";
        return "NONE";
    }

    /**
     * Returns -1 when the context has no timing diagnostics.
     */
    private int candlesSinceBreakout(MarketContext context) {
        EntryTimingDiagnostics timing = context == null ? null : context.getEntryTimingDiagnostics();
        return timing == null ? -1 : timing.getCandlesSinceBreakout();
    }

    /**
     * Adverse gap between the decision close and the entry open, floored at zero; for example, a
     * BUY with close 100 and open 100.5 gives 0.5, while open 99.5 gives 0.
     */
    private BigDecimal entryDelayCost(SignalType side,
                                      List<MarketData> candles,
                                      int decisionIndex,
                                      int entryIndex) {
        BigDecimal decisionClose = candles.get(decisionIndex).getClose();
        BigDecimal entry = candles.get(entryIndex).getOpen();
        return (side == SignalType.BUY
                ? entry.subtract(decisionClose) : decisionClose.subtract(entry))
                .max(BigDecimal.ZERO)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Touches are inclusive: a low exactly at a BUY stop counts as hit.
     */
    private boolean stopTouched(SignalType side, MarketData candle, BigDecimal stop) {
        return side == SignalType.BUY ? candle.getLow().compareTo(stop) <= 0
                : candle.getHigh().compareTo(stop) >= 0;
    }

    private boolean takeTouched(SignalType side, MarketData candle, BigDecimal take) {
        return side == SignalType.BUY ? candle.getHigh().compareTo(take) >= 0
                : candle.getLow().compareTo(take) <= 0;
    }

    /**
     * Positive when price moved in the trade's favour, for either side.
     */
    private BigDecimal directionalMove(SignalType side, BigDecimal entry, BigDecimal exit) {
        return side == SignalType.BUY ? exit.subtract(entry) : entry.subtract(exit);
    }

    private BigDecimal entryFee(ExecutableCandidatePlan plan, PaperTestConfig config) {
        return rate(plan.getEstimatedEntryFee(), config.feeRate());
    }

    private BigDecimal exitFee(ExecutableCandidatePlan plan, PaperTestConfig config) {
        return rate(plan.getEstimatedExitFee(), config.feeRate());
    }

    /**
     * A plan-level estimate wins; a missing one uses the fallback, and a missing fallback uses
     * zero.
     */
    private BigDecimal rate(BigDecimal selected, BigDecimal fallback) {
        return selected == null ? value(fallback) : selected;
    }

    /**
     * Includes the entry candle's full range and floors at zero, so a trade that never moved
     * favourably reports 0.
     */
    private BigDecimal favorableExcursion(SignalType side, BigDecimal entry,
                                          List<MarketData> candles, int start, int end) {
        BigDecimal best = BigDecimal.ZERO;
        for (int index = start; index <= end; index++) {
            BigDecimal move = side == SignalType.BUY
                    ? candles.get(index).getHigh().subtract(entry)
                    : entry.subtract(candles.get(index).getLow());
            best = best.max(move);
        }
        return best.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Same window and zero floor as the favourable excursion, measured toward the losing side.
     */
    private BigDecimal adverseExcursion(SignalType side, BigDecimal entry,
                                        List<MarketData> candles, int start, int end) {
        BigDecimal worst = BigDecimal.ZERO;
        for (int index = start; index <= end; index++) {
            BigDecimal move = side == SignalType.BUY
                    ? entry.subtract(candles.get(index).getLow())
                    : candles.get(index).getHigh().subtract(entry);
            worst = worst.max(move);
        }
        return worst.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Returns zero when gross is zero, unlike the comparison's cost ratio, which reports 1 when
     * there is cost but no gross.
     */
    private BigDecimal feeRatio(BigDecimal cost, BigDecimal gross) {
        return gross.abs().compareTo(BigDecimal.ZERO) <= 0
                ? zero() : cost.divide(gross.abs(), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * An empty list sums to zero at SCALE.
     */
    private BigDecimal sum(List<BigDecimal> values) {
        return values.stream().reduce(BigDecimal.ZERO, BigDecimal::add).setScale(SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * A leg scheduled by simulate before the shared exit decides whether it fills.
     */
    private record PendingLeg(String type,
                              BigDecimal fraction,
                              int index,
                              BigDecimal entry) {
    }

    /**
     * Exit candle index and price, with structuralReason set only for structural exits.
     */
    private record ExitPoint(int index,
                             BigDecimal price,
                             String exitReason,
                             String structuralReason) {
    }

    /**
     * Result of the starter displacement check, holding both the raw and calibrated decisions and
     * the values behind them for the report.
     */
    private record StarterDisplacementGate(
            boolean rawApproved,
            boolean approved,
            BigDecimal rawExpectedGrossDisplacement,
            BigDecimal expectedGrossDisplacement,
            BigDecimal expectedNetDisplacement,
            BigDecimal estimatedRealCost,
            BigDecimal calibrationFactor,
            int calibrationSamples,
            String calibrationMethod) {
    }
}
