/*
 * Decides whether the candle at a given index of a price history is a tradable short-term entry
 * and explains why when it is not. analyze builds a context for that candle. It turns away choppy
 * regimes at once, then tries the setup detectors in a fixed priority and keeps the first match.
 * For that match it collects location, timing, remaining expansion, pullback state and exhaustion
 * flags from the helper analyzers and prices round-trip costs at the candle close. Every failed
 * check becomes a blocked reason, and the signal is allowed only when none remain.
 * gateAtActualEntry later re-prices costs at the real fill and either blocks the signal or
 * rebuilds it with those costs. All money arithmetic is BigDecimal at scale 8 with HALF_UP
 * rounding.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;
import com.quameno.smarttrade.validation.EntryLocationClassifier.EntryLocation;
import com.quameno.smarttrade.validation.EntryTimingAnalyzer.EntryTiming;
import com.quameno.smarttrade.validation.LiquiditySweepAnalyzer.Classification;
import com.quameno.smarttrade.validation.RemainingExpansionAnalyzer.RemainingExpansion;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import static com.quameno.smarttrade.config.ExecutionMode.SAFE;
import static com.quameno.smarttrade.validation.LiquiditySweepAnalyzer.Classification.FAILED_REJECTION;
import static com.quameno.smarttrade.validation.LiquiditySweepAnalyzer.Classification.VALID_REJECTION;
import static com.quameno.smarttrade.validation.StructuralScalpRegime.DOWNTREND;
import static com.quameno.smarttrade.validation.StructuralScalpRegime.TRANSITION;
import static com.quameno.smarttrade.validation.StructuralScalpRegime.UPTREND;

/**
 * The four helper analyzers are the only fields; each is created once per instance and reused on
 * every call.
 */
public class StructuralScalpAnalyzer {

    /**
     * Every divide and setScale in this class uses this scale, so all derived values carry 8
     * decimals.
     */
    private static final int SCALE = 8;
    /**
     * Per-unit-price friction added to every cost estimate; at an entry price of 100 it
     * contributes 0.02.
     */
    private static final BigDecimal TRAILING_FRICTION_RATE = new BigDecimal("0.00020");

    /**
     * Supplies the entry location, which may block the signal as MIDDLE_OF_RANGE or
     * EXTENDED_FROM_MEAN.
     */
    private final EntryLocationClassifier locationClassifier = new EntryLocationClassifier();
    private final RemainingExpansionAnalyzer expansionAnalyzer = new RemainingExpansionAnalyzer();
    private final LiquiditySweepAnalyzer sweepAnalyzer = new LiquiditySweepAnalyzer();
    private final EntryTimingAnalyzer timingAnalyzer = new EntryTimingAnalyzer();

    /**
     * Returns null in three cases: no context can be built, no candle follows index, or no setup
     * matches. Otherwise it returns a signal whose confirmation candle is index and whose entry
     * candle is index + 1.
     */
    public StructuralScalpSignal analyze(List<MarketData> history,
                                         int index,
                                         ExecutionMode executionMode,
                                         BigDecimal feeRate,
                                         BigDecimal slippageRate) {
        StructuralScalpContext context = StructuralScalpContext.from(history, index);
        // The entry is placed on the following candle, so the last candle cannot be scored; with
        // 100 candles, index 99 returns null.
        if (context == null || index + 1 >= history.size()) return null;
        // A choppy regime yields a blocked signal rather than null, so callers still receive the
        // reason.
        if (context.regime() == StructuralScalpRegime.CHOPPY) {
            return blockedRegime(context, index, executionMode, "CHOPPY_REGIME_BLOCKED");
        }

        SetupCandidate setup = setup(history, index, context);
        if (setup == null) return null;

        EntryLocation location = locationClassifier.classify(context, setup.side());
        // Candle range measured in ATRs, for example a range of 3 with an ATR of 2 gives 1.5; an
        // ATR of zero would make this divide throw.
        BigDecimal candleAtr = range(context.candle()).divide(context.atr(), SCALE, RoundingMode.HALF_UP);
        EntryTiming timing = timingAnalyzer.classify(context, location, candleAtr);
        RemainingExpansion expansion = expansionAnalyzer.analyze(context, setup.side(), setup.setupType(), StructuralScalpEntryVariant.CONFIRMED);
        BigDecimal entryPrice = context.candle().getClose();
        // Costs are priced at the signal candle close; gateAtActualEntry prices them again at the
        // real fill.
        Cost cost = cost(entryPrice, feeRate, slippageRate);
        BigDecimal grossExpected = expansion.remainingExpectedMove();
        BigDecimal netExpected = grossExpected.subtract(cost.total()).setScale(SCALE, RoundingMode.HALF_UP);
        // The required net move is total cost times the mode multiple; a cost of 0.5 in SAFE mode
        // gives 0.75.
        BigDecimal threshold = cost.total().multiply(netThreshold(executionMode)).setScale(SCALE, RoundingMode.HALF_UP);
        PullbackExhaustionClassification pullback = pullbackClassification(setup.setupType(), context, setup.side());
        List<StructuralScalpExhaustionFlag> flags = exhaustionFlags(context, setup.side(), timing, candleAtr, pullback);
        List<String> blocked = new ArrayList<>();

        if (location == EntryLocation.MIDDLE_OF_RANGE) blocked.add("MIDDLE_OF_RANGE");
        if (location == EntryLocation.EXTENDED_FROM_MEAN) blocked.add("EXTENDED_FROM_MEAN");
        // Any sweep result other than VALID_REJECTION blocks, and the enum name itself becomes the
        // reason.
        if (setup.sweepClassification() != VALID_REJECTION) blocked.add(setup.sweepClassification().name());
        // Every exhaustion flag becomes a blocked reason, so any single flag is enough to block
        // the signal.
        flags.forEach(flag -> blocked.add(flag.name()));
        // The two net checks exclude each other: a non-positive net is reported instead of the
        // threshold shortfall.
        if (netExpected.compareTo(BigDecimal.ZERO) <= 0) {
            blocked.add("EXPECTED_NET_MOVE_NON_POSITIVE");
        } else if (netExpected.compareTo(threshold) < 0) {
            // A null mode is named SAFE in the reason, matching the multiple that netThreshold
            // applies to it.
            blocked.add("EXPECTED_NET_MOVE_BELOW_" + (executionMode == null ? SAFE : executionMode).name() + "_THRESHOLD");
        }
        // Comparing gross with threshold plus cost tests the same margin from the gross side. With
        // gross 1.0, cost 0.5 and SAFE threshold 0.75, 1.0 < 1.25 adds this reason next to the
        // net-below-threshold one.
        if (expansion.remainingExpectedMove().compareTo(threshold.add(cost.total())) < 0) {
            blocked.add("INSUFFICIENT_REMAINING_EXPANSION");
        }

        // Both lists are copied immutably, and the final flag is true only when no blocked reason
        // was collected.
        return new StructuralScalpSignal(
                setup.side(),
                setup.setupType(),
                context.regime(),
                location,
                timing,
                pullback,
                setup.sweepClassification(),
                List.copyOf(flags),
                List.copyOf(blocked),
                grossExpected,
                cost.spread(),
                cost.entryFee(),
                cost.exitFee(),
                cost.slippage(),
                cost.trailingFriction(),
                cost.total(),
                netExpected,
                threshold,
                expansion,
                setup.invalidationLevel(),
                setup.signalIndex(),
                index,
                index + 1,
                executionMode,
                blocked.isEmpty()
        );
    }

    /**
     * Keeps the gross move from the earlier analysis and only re-prices costs at actualEntryPrice,
     * using the signal's own execution mode. Remaining expansion, flags and location are not
     * checked again.
     */
    public StructuralScalpSignal gateAtActualEntry(StructuralScalpSignal signal,
                                                   BigDecimal actualEntryPrice,
                                                   BigDecimal feeRate,
                                                   BigDecimal slippageRate) {
        Cost cost = cost(actualEntryPrice, feeRate, slippageRate);
        BigDecimal net = signal.expectedGrossMove().subtract(cost.total()).setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal threshold = cost.total().multiply(netThreshold(signal.executionMode())).setScale(SCALE, RoundingMode.HALF_UP);
        // With gross 1.2, cost 0.6 at the fill and the NORMAL multiple, the threshold is 0.72; the
        // net of 0.6 falls short, so the signal is blocked.
        if (net.compareTo(BigDecimal.ZERO) <= 0 || net.compareTo(threshold) < 0) {
            // Blocking goes through the signal's own block method with this single reason.
            return signal.block("ACTUAL_ENTRY_NET_COST_GATE_BLOCKED");
        }
        // A passing signal is rebuilt with the new cost fields, net and threshold. It carries the
        // earlier blocked reasons unchanged and is allowed only when there are none.
        return new StructuralScalpSignal(
                signal.side(), signal.setupType(), signal.regime(), signal.entryLocation(), signal.entryTiming(),
                signal.pullbackClassification(), signal.liquiditySweepClassification(), signal.exhaustionFlags(),
                signal.blockedReasons(), signal.expectedGrossMove(), cost.spread(), cost.entryFee(), cost.exitFee(),
                cost.slippage(), cost.trailingFriction(), cost.total(), net, threshold, signal.remainingExpansion(),
                signal.structuralInvalidationLevel(), signal.signalCandleIndex(), signal.confirmationCandleIndex(),
                signal.entryCandleIndex(), signal.executionMode(), signal.blockedReasons().isEmpty()
        );
    }

    /**
     * The first detector that returns a candidate wins, so a candle matching several patterns
     * takes the label of the earliest one in this order.
     */
    private SetupCandidate setup(List<MarketData> history, int index, StructuralScalpContext context) {
        SetupCandidate structureLossShort = structureLossShort(history, index, context);
        if (structureLossShort != null) return structureLossShort;
        SetupCandidate breakout = breakoutRetest(history, index, context);
        if (breakout != null) return breakout;
        SetupCandidate reclaim = emaReclaim(history, index, context);
        if (reclaim != null) return reclaim;
        SetupCandidate defense = emaDefense(history, index, context);
        if (defense != null) return defense;
        SetupCandidate continuation = continuation(history, index, context);
        if (continuation != null) return continuation;
        return pullback(history, index, context);
    }

    /**
     * Matches a candle that closes back across ema9 after the prior candle closed on the other
     * side of it. The wick must also reach within a quarter ATR of ema21. ema21 serves as both the
     * defended and the invalidation level.
     */
    private SetupCandidate emaReclaim(List<MarketData> history, int index, StructuralScalpContext context) {
        // The previous candle's own context is needed for its ema9; without it, no reclaim is
        // reported.
        StructuralScalpContext previous = StructuralScalpContext.from(history, index - 1);
        if (previous == null) return null;
        MarketData candle = context.candle();
        // With an ATR of 2 the wick may stop up to 0.5 short of ema21 and still count as touching
        // it.
        BigDecimal touchTolerance = context.atr().multiply(new BigDecimal("0.25"));

        // TRANSITION allows both directions; the long side is tested first, so it wins if both
        // could match.
        if ((context.regime() == UPTREND || context.regime() == TRANSITION)
                && previous.candle().getClose().compareTo(previous.ema9()) <= 0
                && candle.getLow().compareTo(context.ema21().add(touchTolerance)) <= 0
                && candle.getClose().compareTo(context.ema9()) > 0
                && bullishRejection(candle)) {
            return candidate(history, index, SignalType.BUY, StructuralScalpSetupType.EMA_RECLAIM,
                    context.ema21(), context.ema21());
        }
        if ((context.regime() == DOWNTREND || context.regime() == TRANSITION)
                && previous.candle().getClose().compareTo(previous.ema9()) >= 0
                && candle.getHigh().compareTo(context.ema21().subtract(touchTolerance)) >= 0
                && candle.getClose().compareTo(context.ema9()) < 0
                && bearishRejection(candle)) {
            return candidate(history, index, SignalType.SELL, StructuralScalpSetupType.EMA_RECLAIM,
                    context.ema21(), context.ema21());
        }
        return null;
    }

    /**
     * Only in a clear trend: the wick tags ema9 within 0.18 ATR but stays clear of ema21, and the
     * candle closes on the trend side of ema9. ema9 is the defended level and ema21 the
     * invalidation level.
     */
    private SetupCandidate emaDefense(List<MarketData> history, int index, StructuralScalpContext context) {
        MarketData candle = context.candle();
        // With an ATR of 2 the tolerance is 0.36, applied both to reaching ema9 and to staying off
        // ema21.
        BigDecimal tolerance = context.atr().multiply(new BigDecimal("0.18"));

        if (context.regime() == UPTREND
                && candle.getLow().compareTo(context.ema9().add(tolerance)) <= 0
                && candle.getLow().compareTo(context.ema21().subtract(tolerance)) > 0
                && candle.getClose().compareTo(context.ema9()) >= 0
                && bullishRejection(candle)) {
            return candidate(history, index, SignalType.BUY, StructuralScalpSetupType.EMA_DEFENSE,
                    context.ema9(), context.ema21());
        }
        if (context.regime() == DOWNTREND
                && candle.getHigh().compareTo(context.ema9().subtract(tolerance)) >= 0
                && candle.getHigh().compareTo(context.ema21().add(tolerance)) < 0
                && candle.getClose().compareTo(context.ema9()) <= 0
                && bearishRejection(candle)) {
            return candidate(history, index, SignalType.SELL, StructuralScalpSetupType.EMA_DEFENSE,
                    context.ema9(), context.ema21());
        }
        return null;
    }

    private SetupCandidate continuation(List<MarketData> history, int index, StructuralScalpContext context) {
        MarketData candle = context.candle();
        // Despite its name, expansion is true only when the candle is at most 1.6 ATR wide and
        // volume is at most 2.2 times normal, so it caps the breakout candle rather than demanding
        // size.
        boolean expansion = range(candle).compareTo(context.atr().multiply(new BigDecimal("1.60"))) <= 0
                && context.volumeRatio().compareTo(new BigDecimal("2.20")) <= 0;

        // A long needs a green candle closing above the recent high; the short branch mirrors this
        // with a red close below the recent low.
        if (expansion && context.regime() == UPTREND
                && candle.getClose().compareTo(context.recentHigh()) > 0
                && candle.getClose().compareTo(candle.getOpen()) > 0) {
            return candidate(history, index, SignalType.BUY, StructuralScalpSetupType.CONTINUATION,
                    context.ema9(), context.ema21());
        }
        if (expansion && context.regime() == DOWNTREND
                && candle.getClose().compareTo(context.recentLow()) < 0
                && candle.getClose().compareTo(candle.getOpen()) < 0) {
            return candidate(history, index, SignalType.SELL, StructuralScalpSetupType.CONTINUATION,
                    context.ema9(), context.ema21());
        }
        return null;
    }

    /**
     * Last fallback in the priority order. It needs contact with ema9 within 0.35 ATR, a rejection
     * candle closing on the trend side, volume ratio at most 1.8, and RSI at least 38 for buys or
     * at most 62 for sells.
     */
    private SetupCandidate pullback(List<MarketData> history, int index, StructuralScalpContext context) {
        MarketData candle = context.candle();
        BigDecimal contactTolerance = context.atr().multiply(new BigDecimal("0.35"));

        if (context.regime() == UPTREND
                && candle.getLow().compareTo(context.ema9().add(contactTolerance)) <= 0
                && candle.getClose().compareTo(context.ema9()) >= 0
                && bullishRejection(candle)
                && context.volumeRatio().compareTo(new BigDecimal("1.80")) <= 0
                && context.rsi().compareTo(new BigDecimal("38")) >= 0) {
            return candidate(history, index, SignalType.BUY, StructuralScalpSetupType.PULLBACK_CONTINUATION,
                    context.ema21(), context.ema21());
        }
        if (context.regime() == DOWNTREND
                && candle.getHigh().compareTo(context.ema9().subtract(contactTolerance)) >= 0
                && candle.getClose().compareTo(context.ema9()) <= 0
                && bearishRejection(candle)
                && context.volumeRatio().compareTo(new BigDecimal("1.80")) <= 0
                && context.rsi().compareTo(new BigDecimal("62")) <= 0) {
            return candidate(history, index, SignalType.SELL, StructuralScalpSetupType.PULLBACK_CONTINUATION,
                    context.ema21(), context.ema21());
        }
        return null;
    }

    /**
     * Three-candle pattern: a breakout at index - 2, a retest at index - 1 and a confirmation at
     * index. The broken level comes from the context one candle before the breakout.
     */
    private SetupCandidate breakoutRetest(List<MarketData> history, int index, StructuralScalpContext current) {
        // This also keeps index - 3, used for the base context, non-negative.
        if (index < 24) return null;
        int breakoutIndex = index - 2;
        int retestIndex = index - 1;
        StructuralScalpContext breakoutBase = StructuralScalpContext.from(history, breakoutIndex - 1);
        if (breakoutBase == null) return null;

        MarketData breakout = history.get(breakoutIndex);
        MarketData retest = history.get(retestIndex);
        MarketData confirmation = history.get(index);
        // The retest tolerance uses the current ATR, not the ATR of the base context.
        BigDecimal retestTolerance = current.atr().multiply(new BigDecimal("0.30"));

        // With a level of 100 and an ATR of 2 the tolerance is 0.6. The retest low must reach
        // 100.6 or lower, its close must hold at 99.4 or above, and the confirmation must close
        // green at or above 100.
        boolean longSetup = (current.regime() == UPTREND || current.regime() == TRANSITION)
                && breakout.getClose().compareTo(breakoutBase.recentHigh()) > 0
                && breakout.getVolume().compareTo(breakoutBase.averageVolume().multiply(new BigDecimal("1.10"))) > 0
                && range(breakout).compareTo(current.atr().multiply(new BigDecimal("1.90"))) < 0
                && retest.getLow().compareTo(breakoutBase.recentHigh().add(retestTolerance)) <= 0
                && retest.getClose().compareTo(breakoutBase.recentHigh().subtract(retestTolerance)) >= 0
                && confirmation.getClose().compareTo(confirmation.getOpen()) > 0
                && confirmation.getClose().compareTo(breakoutBase.recentHigh()) >= 0;
        if (longSetup) {
            // The retest candle is the swing used for sweep classification and becomes the signal
            // index; the broken level is both the defended and the invalidation level.
            return candidate(history, retestIndex, index, SignalType.BUY, StructuralScalpSetupType.BREAKOUT_RETEST,
                    breakoutBase.recentHigh(), breakoutBase.recentHigh());
        }

        boolean shortSetup = (current.regime() == DOWNTREND || current.regime() == TRANSITION)
                && breakout.getClose().compareTo(breakoutBase.recentLow()) < 0
                && breakout.getVolume().compareTo(breakoutBase.averageVolume().multiply(new BigDecimal("1.10"))) > 0
                && range(breakout).compareTo(current.atr().multiply(new BigDecimal("1.90"))) < 0
                && retest.getHigh().compareTo(breakoutBase.recentLow().subtract(retestTolerance)) >= 0
                && retest.getClose().compareTo(breakoutBase.recentLow().add(retestTolerance)) <= 0
                && confirmation.getClose().compareTo(confirmation.getOpen()) < 0
                && confirmation.getClose().compareTo(breakoutBase.recentLow()) <= 0;
        if (shortSetup) {
            return candidate(history, retestIndex, index, SignalType.SELL, StructuralScalpSetupType.BREAKOUT_RETEST,
                    breakoutBase.recentLow(), breakoutBase.recentLow());
        }
        return null;
    }

    private SetupCandidate structureLossShort(List<MarketData> history, int index, StructuralScalpContext current) {
        // Runs only in DOWNTREND and is tried before every other setup.
        if (index < 24 || current.regime() != DOWNTREND) return null;

        int lossIndex = index - 2;
        int retestIndex = index - 1;
        // The base context sits one candle before the loss candle, so the broken low is measured
        // from there.
        StructuralScalpContext lossBase = StructuralScalpContext.from(history, lossIndex - 1);
        MarketData lossCandle = history.get(lossIndex);
        MarketData retest = history.get(retestIndex);
        MarketData confirmation = history.get(index);
        if (lossBase == null) return null;

        BigDecimal body = lossCandle.getClose().subtract(lossCandle.getOpen()).abs();
        // A floor of 1e-8 on the range prevents division by zero on a flat candle.
        BigDecimal candleRange = range(lossCandle).max(new BigDecimal("0.00000001"));
        // For example open 101, close 100.2, high 101.2, low 100: body 0.8 over range 1.2 gives
        // about 0.667, which passes the 0.55 minimum.
        BigDecimal bodyRatio = body.divide(candleRange, SCALE, RoundingMode.HALF_UP);
        BigDecimal retestTolerance = current.atr().multiply(new BigDecimal("0.30"));

        // The loss candle must close below the base low with a strong body and above-average
        // volume. The retest high must climb at least to the low plus tolerance, but its close
        // must stay at or below that mark. The confirmation must be red.
        boolean acceptedLoss = lossCandle.getClose().compareTo(lossBase.recentLow()) < 0
                && bodyRatio.compareTo(new BigDecimal("0.55")) >= 0
                && lossCandle.getVolume().compareTo(lossBase.averageVolume()) > 0
                && retest.getHigh().compareTo(lossBase.recentLow().add(retestTolerance)) >= 0
                && retest.getClose().compareTo(lossBase.recentLow().add(retestTolerance)) <= 0
                && confirmation.getClose().compareTo(confirmation.getOpen()) < 0
                && range(lossCandle).compareTo(current.atr().multiply(new BigDecimal("2.10"))) < 0;

        return acceptedLoss
                ? candidate(history, retestIndex, index, SignalType.SELL, StructuralScalpSetupType.STRUCTURE_LOSS_SHORT,
                lossBase.recentLow(), lossBase.recentLow()) : null;
    }

    /**
     * Single-candle setups use the same index for the swing and the confirmation candle.
     */
    private SetupCandidate candidate(List<MarketData> history,
                                     int index,
                                     SignalType side,
                                     StructuralScalpSetupType setupType,
                                     BigDecimal defendedLevel,
                                     BigDecimal invalidationLevel) {
        return candidate(history, index, index, side, setupType, defendedLevel, invalidationLevel);
    }

    private SetupCandidate candidate(List<MarketData> history,
                                     int swingIndex,
                                     int confirmationIndex,
                                     SignalType side,
                                     StructuralScalpSetupType setupType,
                                     BigDecimal defendedLevel,
                                     BigDecimal invalidationLevel) {
        // The sweep is judged against the defended level, and the swing index becomes the
        // candidate's signal index.
        Classification sweep = sweepAnalyzer.classify(history, swingIndex, confirmationIndex, side, defendedLevel);
        return new SetupCandidate(side, setupType, swingIndex, invalidationLevel, sweep);
    }

    /**
     * Applies only to the three pullback-type setups; every other setup gets NOT_APPLICABLE.
     */
    private PullbackExhaustionClassification pullbackClassification(StructuralScalpSetupType setupType,
                                                                    StructuralScalpContext context,
                                                                    SignalType side) {
        if (setupType != StructuralScalpSetupType.PULLBACK_CONTINUATION
                && setupType != StructuralScalpSetupType.EMA_RECLAIM
                && setupType != StructuralScalpSetupType.EMA_DEFENSE) {
            return PullbackExhaustionClassification.NOT_APPLICABLE;
        }
        // Leg length is the distance from ema21 to the recent extreme on the trade side, measured
        // in ATRs.
        BigDecimal trendLegAtr = side == SignalType.BUY
                ? context.recentHigh().subtract(context.ema21())
                : context.ema21().subtract(context.recentLow());
        // A negative leg is clamped to zero before dividing, so a price on the wrong side of ema21
        // counts as no leg.
        trendLegAtr = trendLegAtr.max(BigDecimal.ZERO).divide(context.atr(), SCALE, RoundingMode.HALF_UP);
        boolean rsiExtreme = side == SignalType.BUY
                ? context.rsi().compareTo(new BigDecimal("72")) >= 0
                : context.rsi().compareTo(new BigDecimal("28")) <= 0;

        // Any single sign of stretch makes the pullback LAST_BREATH: a leg over 4 ATR, an EMA
        // spread over 1.4, or RSI at 72 or above for buys, 28 or below for sells.
        if (trendLegAtr.compareTo(new BigDecimal("4.0")) > 0
                || context.emaSpreadAtr().compareTo(new BigDecimal("1.40")) > 0
                || rsiExtreme) {
            return PullbackExhaustionClassification.LAST_BREATH_PULLBACK;
        }
        // HEALTHY needs both a leg of at most 3 ATR and an EMA spread of at most 1. A leg of 3.5
        // with a spread of 0.8 falls through to STRETCHED.
        if (trendLegAtr.compareTo(new BigDecimal("3.0")) <= 0 && context.emaSpreadAtr().compareTo(BigDecimal.ONE) <= 0) {
            return PullbackExhaustionClassification.HEALTHY_PULLBACK;
        }
        return PullbackExhaustionClassification.STRETCHED_PULLBACK;
    }

    /**
     * Each flag is tested on its own, and the order of the tests fixes the order in which they
     * appear as blocked reasons.
     */
    private List<StructuralScalpExhaustionFlag> exhaustionFlags(StructuralScalpContext context,
                                                                SignalType side,
                                                                EntryTiming timing,
                                                                BigDecimal candleAtr,
                                                                PullbackExhaustionClassification pullback) {
        List<StructuralScalpExhaustionFlag> flags = new ArrayList<>();
        if (candleAtr.compareTo(new BigDecimal("1.80")) > 0) flags.add(StructuralScalpExhaustionFlag.GIANT_CANDLE);
        if ((side == SignalType.BUY && context.rsi().compareTo(new BigDecimal("75")) >= 0)
                || (side == SignalType.SELL && context.rsi().compareTo(new BigDecimal("25")) <= 0)) {
            flags.add(StructuralScalpExhaustionFlag.RSI_EXTREME);
        }
        // Flags a close more than 2 ATR from VWAP in either direction.
        if (context.candle().getClose().subtract(context.vwap()).abs().compareTo(context.atr().multiply(new BigDecimal("2.0"))) > 0) {
            flags.add(StructuralScalpExhaustionFlag.VWAP_EXTENSION);
        }
        if (context.distanceFromMeanAtr().compareTo(new BigDecimal("1.80")) > 0) {
            flags.add(StructuralScalpExhaustionFlag.EMA_EXTENSION);
        }
        if (context.volumeRatio().compareTo(new BigDecimal("2.50")) > 0) {
            flags.add(StructuralScalpExhaustionFlag.VOLUME_CLIMAX);
        }
        if (pullback == PullbackExhaustionClassification.LAST_BREATH_PULLBACK) {
            flags.add(StructuralScalpExhaustionFlag.LAST_BREATH);
        }
        if (timing == EntryTiming.VERY_LATE) {
            flags.add(StructuralScalpExhaustionFlag.VERY_LATE_ENTRY);
        }
        // Flags a candle whose wick against the trade direction exceeds 55% of its range.
        if (oppositeWick(context.candle(), side).compareTo(new BigDecimal("0.55")) > 0) {
            flags.add(StructuralScalpExhaustionFlag.OPPOSITE_WICK);
        }
        return flags;
    }

    /**
     * Builds a placeholder signal. Side is NONE, setup type is null, every cost and move field is
     * zero, invalidation is at ema21, and the signal is never allowed.
     */
    private StructuralScalpSignal blockedRegime(StructuralScalpContext context,
                                                int index,
                                                ExecutionMode executionMode,
                                                String reason) {
        // Remaining expansion is computed for the BUY side only so that the signal still carries
        // an expansion object.
        RemainingExpansion expansion = expansionAnalyzer.analyze(context, SignalType.BUY);
        return new StructuralScalpSignal(
                SignalType.NONE, null, context.regime(), EntryLocation.MIDDLE_OF_RANGE, EntryTiming.VERY_LATE,
                PullbackExhaustionClassification.NOT_APPLICABLE, FAILED_REJECTION, List.of(), List.of(reason),
                zero(), zero(), zero(), zero(), zero(), zero(), zero(), zero(), zero(), expansion,
                context.ema21(), index, index, index + 1, executionMode, false
        );
    }

    /**
     * With entry 100, fee rate 0.001 and slippage rate 0.0005: each fee is 0.1, spread 0.025,
     * slippage 0.1 and trailing friction 0.02, for a total of 0.345. The exit fee reuses the entry
     * price.
     */
    private Cost cost(BigDecimal entryPrice, BigDecimal feeRate, BigDecimal slippageRate) {
        BigDecimal entryFee = entryPrice.multiply(feeRate).setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal exitFee = entryFee;
        BigDecimal spread = entryPrice.multiply(slippageRate).multiply(new BigDecimal("0.50")).setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal slippage = entryPrice.multiply(slippageRate).multiply(new BigDecimal("2")).setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal trailing = entryPrice.multiply(TRAILING_FRICTION_RATE).setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal total = spread.add(entryFee).add(exitFee).add(slippage).add(trailing).setScale(SCALE, RoundingMode.HALF_UP);
        return new Cost(spread, entryFee, exitFee, slippage, trailing, total);
    }

    // Minimum expected net move as a multiple of total cost; a missing mode counts as SAFE.
    private BigDecimal netThreshold(ExecutionMode mode) {
        // As a switch expression over the enum, this stops compiling if a new ExecutionMode
        // constant is added without a case here.
        return switch (mode == null ? SAFE : mode) {
            case SAFE -> new BigDecimal("1.50");
            case NORMAL -> new BigDecimal("1.20");
            case AGGRESSIVE -> BigDecimal.ONE;
        };
    }

    /**
     * Bullish rejection means a green candle whose lower wick is at least a quarter of the range.
     * For open 100, close 100.5, low 99.5 and high 100.8, the wick of 0.5 is over 0.325 and
     * passes.
     */
    private boolean bullishRejection(MarketData candle) {
        BigDecimal lowerWick = candle.getOpen().min(candle.getClose()).subtract(candle.getLow());
        return candle.getClose().compareTo(candle.getOpen()) > 0
                && lowerWick.compareTo(range(candle).multiply(new BigDecimal("0.25"))) >= 0;
    }

    /**
     * Mirror of the bullish test: a red candle whose upper wick is at least a quarter of the
     * range.
     */
    private boolean bearishRejection(MarketData candle) {
        BigDecimal upperWick = candle.getHigh().subtract(candle.getOpen().max(candle.getClose()));
        return candle.getClose().compareTo(candle.getOpen()) < 0
                && upperWick.compareTo(range(candle).multiply(new BigDecimal("0.25"))) >= 0;
    }

    /**
     * Returns the wick against the trade direction as a share of the range: the upper wick for a
     * BUY, the lower wick otherwise.
     */
    private BigDecimal oppositeWick(MarketData candle, SignalType side) {
        BigDecimal wick = side == SignalType.BUY
                ? candle.getHigh().subtract(candle.getOpen().max(candle.getClose()))
                : candle.getOpen().min(candle.getClose()).subtract(candle.getLow());
        // The same 1e-8 floor keeps a flat candle from dividing by zero.
        return wick.divide(range(candle).max(new BigDecimal("0.00000001")), SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal range(MarketData candle) {
        return candle.getHigh().subtract(candle.getLow()).abs();
    }

    /**
     * Zero at scale 8, so the zeroed fields of a blocked signal share the scale of computed
     * values.
     */
    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * signalIndex holds the swing candle, which for retest patterns comes before the confirmation
     * candle.
     */
    private record SetupCandidate(SignalType side,
                                  StructuralScalpSetupType setupType,
                                  int signalIndex,
                                  BigDecimal invalidationLevel,
                                  Classification sweepClassification) {
    }

    /**
     * Each cost component is kept separately so the signal can report them individually, and total
     * is their sum.
     */
    private record Cost(BigDecimal spread,
                        BigDecimal entryFee,
                        BigDecimal exitFee,
                        BigDecimal slippage,
                        BigDecimal trailingFriction,
                        BigDecimal total) {
    }
}
