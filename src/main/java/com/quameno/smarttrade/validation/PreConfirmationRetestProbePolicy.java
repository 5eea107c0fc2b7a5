/*
 * Looks for a pre-confirmation retest probe at a trigger candle and produces a diagnostic that
 * records every check the setup fails. evaluate builds the market context and first searches for a
 * breakout that is being retested within a lag window. It can fall back to an EMA9 defense in a
 * trend. Location, candle shape, volume, sweep and stop-width checks then add reasons to a list.
 * Economic analysis and the execution mode decide whether the probe is authorized. The two public
 * entry points differ only in lag window and fallback, and a null result means no candidate was
 * found.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class PreConfirmationRetestProbePolicy {
    /**
     * Scale used for invalidation distance, maximum stop, wick ratio and the zeroed outcome
     * fields.
     */
    private static final int SCALE = 8;
    /**
     * Absolute ceiling on the allowed probe stop distance, whatever the ATR. With an ATR of 400,
     * 0.45 × 400 = 180 is cut down to 120.
     */
    private static final BigDecimal ABSOLUTE_PROBE_STOP_CAP = new BigDecimal("120");
    /**
     * The analyzers are created once per policy instance and reused by every evaluate call.
     */
    private final EntryLocationClassifier locationClassifier = new EntryLocationClassifier();
    private final LiquiditySweepAnalyzer sweepAnalyzer = new LiquiditySweepAnalyzer();
    private final EconomicConfirmationAnalyzer economicAnalyzer = new EconomicConfirmationAnalyzer();

    /**
     * Default probe check: looks back only one candle for a breakout and allows the EMA defense
     * fallback.
     */
    public PreConfirmationRetestProbeDiagnostic evaluate(
            List<MarketData> candles,
            int triggerIndex,
            ExecutionMode mode,
            BigDecimal feeRate,
            BigDecimal slippageRate) {
        return evaluate(candles, triggerIndex, mode, feeRate, slippageRate, 1, true);
    }

    /**
     * Breakout-only investigation: looks back up to three candles for the breakout and never tries
     * EMA defense, so it returns null unless a breakout retest is found.
     */
    public PreConfirmationRetestProbeDiagnostic evaluateBreakoutRetestInvestigation(
            List<MarketData> candles,
            int triggerIndex,
            ExecutionMode mode,
            BigDecimal feeRate,
            BigDecimal slippageRate) {
        return evaluate(candles, triggerIndex, mode, feeRate, slippageRate, 3, false);
    }

    /**
     * Checks are accumulated rather than short-circuited, so a candidate that fails several
     * filters lists all of them in blockedReasons.
     */
    private PreConfirmationRetestProbeDiagnostic evaluate(
            List<MarketData> candles,
            int triggerIndex,
            ExecutionMode mode,
            BigDecimal feeRate,
            BigDecimal slippageRate,
            int maxRetestLag,
            boolean allowEmaDefense) {
        StructuralScalpContext context = StructuralScalpContext.from(candles, triggerIndex);
        // Requires a candle after the trigger because the diagnostic reports triggerIndex + 1 as
        // the entry candle. Choppy regimes are rejected before any setup search.
        if (context == null || triggerIndex + 1 >= candles.size() || context.regime() == StructuralScalpRegime.CHOPPY) {
            return null;
        }
        // The breakout retest takes precedence, and EMA defense is only tried when no breakout
        // matched.
        ProbeCandidate candidate = breakoutRetest(candles, triggerIndex, context, maxRetestLag);
        if (candidate == null && allowEmaDefense) {
            candidate = emaDefenseStrong(candles, triggerIndex, context);
        }
        if (candidate == null) {
            return null;
        }
        EntryLocationClassifier.EntryLocation location = location(context, candidate.side(), candidate.defendedLevel());
        List<String> blocked = new ArrayList<>();
        // Any location other than the three accepted edges is recorded under its enum name.
        if (!passesLocationFilter(location)) {
            blocked.add(location.name());
        }
        // The candle range is compared to 1.80 ATR. For example, with an ATR of 100, a range of
        // 190 exceeds 180 and adds GIANT_CANDLE.
        BigDecimal candleRange = range(context.candle());
        if (candleRange.compareTo(context.atr().multiply(new BigDecimal("1.80"))) > 0) {
            blocked.add("GIANT_CANDLE");
        }
        if (context.volumeRatio().compareTo(new BigDecimal("2.50")) > 0) {
            blocked.add("VOLUME_CLIMAX");
        }
        // The opposite wick is a fraction of the candle range, so 0.55 means the wick against the
        // trade is more than 55% of the candle.
        if (oppositeWick(context.candle(), candidate.side()).compareTo(new BigDecimal("0.55")) > 0) {
            blocked.add("OPPOSITE_WICK");
        }
        // Any sweep classification except VALID_REJECTION is recorded under its own name.
        if (candidate.sweepClassification() != LiquiditySweepAnalyzer.Classification.VALID_REJECTION) {
            blocked.add(candidate.sweepClassification().name());
        }
        // Distance from close to the defended level plus a 0.10 ATR pad. With close 30050, level
        // 30000 and ATR 100 this gives 50 + 10 = 60. The maximum is min(45, 120) = 45, so the
        // probe is blocked as too wide.
        BigDecimal invalidationDistance = context.candle().getClose().subtract(candidate.defendedLevel()).abs()
                .add(context.atr().multiply(new BigDecimal("0.10")))
                .setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal maximumStop = context.atr().multiply(new BigDecimal("0.45"))
                .min(ABSOLUTE_PROBE_STOP_CAP)
                .setScale(SCALE, RoundingMode.HALF_UP);
        if (invalidationDistance.compareTo(maximumStop) > 0) {
            blocked.add("PROBE_INVALIDATION_TOO_WIDE");
        }
        // Taken before the economic and mode reasons are added, so this flag reflects only the
        // structural checks above.
        boolean operationalPassed = blocked.isEmpty();
        // Economic analysis runs even when structural checks failed, so the diagnostic always
        // carries cost and shortfall figures.
        EconomicConfirmationAnalyzer.EconomicConfirmation economic =
                economicAnalyzer.analyze(context, candidate.side(), candidate.setupType(), feeRate, slippageRate);
        if (!economic.economicConfirmationPassed()) {
            blocked.add("ECONOMIC_CONFIRMATION_FAILED");
        }
        // SAFE mode sizes the probe at zero, which adds a reason and makes authorization
        // impossible. Every other mode uses a fraction of 0.01.
        BigDecimal fraction = mode == ExecutionMode.SAFE ? BigDecimal.ZERO : new BigDecimal("0.01000000");
        if (fraction.compareTo(BigDecimal.ZERO) == 0) {
            blocked.add("SAFE_SHADOW_MEASUREMENT_ONLY");
        }
        // Authorization needs the structural checks, the economic check and a positive fraction
        // all to pass.
        boolean authorized = operationalPassed && economic.economicConfirmationPassed() && fraction.compareTo(BigDecimal.ZERO) > 0;
        // Realized fields start at zero, -1 and false until the diagnostic's withOutcome replaces
        // them. The blocked list is passed as an immutable copy.
        return new PreConfirmationRetestProbeDiagnostic(
                candidate.setupType(),
                candidate.side(),
                context.regime(),
                location,
                operationalPassed,
                economic.economicConfirmationPassed(),
                authorized,
                fraction,
                candidate.defendedLevel(),
                context.candle().getClose(),
                invalidationDistance,
                maximumStop,
                candidate.sweepClassification(),
                economic.remainingExpansion(),
                economic.estimatedRoundTripCost(),
                economic.expectedCapturableNetMoveAfterCost(),
                economic.shortfallToCost1x(),
                economic.shortfallToCost12x(),
                economic.shortfallToCost15x(),
                economic.captureEfficiencyScore(),
                zero(),
                zero(),
                -1,
                -1,
                false,
                List.copyOf(blocked),
                candidate.setupOriginCandleIndex(),
                triggerIndex,
                triggerIndex,
                triggerIndex + 1);
    }

    /**
     * Tries breakout candles from nearest to farthest, lag 1 to maxRetestLag, and returns the
     * first match. For each lag, the long case is checked before the short case. The breakout
     * level comes from the context one candle before the breakout, so the breakout candle cannot
     * move its own level.
     */
    private ProbeCandidate breakoutRetest(
            List<MarketData> candles,
            int triggerIndex,
            StructuralScalpContext current,
            int maxRetestLag) {
        if (triggerIndex < 23) {
            return null;
        }
        for (int lag = 1; lag <= maxRetestLag; lag++) {
            int breakoutIndex = triggerIndex - lag;
            // A lag whose prior context cannot be built is skipped, not treated as failure of the
            // whole search.
            StructuralScalpContext beforeBreakout = StructuralScalpContext.from(candles, breakoutIndex - 1);
            if (beforeBreakout == null) {
                continue;
            }
            MarketData breakout = candles.get(breakoutIndex);
            MarketData retest = candles.get(triggerIndex);
            // Tolerance uses the trigger candle's ATR, not the ATR at breakout time.
            BigDecimal tolerance = current.atr().multiply(new BigDecimal("0.30"));
            // Long acceptance: the breakout closed above the prior high on more than 1.10 times
            // average volume, with a range under 1.90 ATR. No candle between breakout and trigger
            // came back to the level, and the trigger candle touches the level while closing no
            // more than tolerance below it. With level 100 and tolerance 3, the retest low must be
            // at most 103 and the close at least 97.
            boolean acceptedLong = breakout.getClose().compareTo(beforeBreakout.recentHigh()) > 0
                    && breakout.getVolume().compareTo(beforeBreakout.averageVolume().multiply(new BigDecimal("1.10"))) > 0
                    && range(breakout).compareTo(current.atr().multiply(new BigDecimal("1.90"))) < 0
                    && noEarlierRetest(candles, breakoutIndex, triggerIndex, SignalType.BUY, beforeBreakout.recentHigh(), tolerance)
                    && retest.getLow().compareTo(beforeBreakout.recentHigh().add(tolerance)) <= 0
                    && retest.getClose().compareTo(beforeBreakout.recentHigh().subtract(tolerance)) >= 0;
            if (acceptedLong) {
                return new ProbeCandidate(
                        SignalType.BUY,
                        StructuralScalpSetupType.BREAKOUT_RETEST,
                        beforeBreakout.recentHigh(),
                        retestHoldsLevel(retest, SignalType.BUY, beforeBreakout.recentHigh(), tolerance),
                        breakoutIndex);
            }
            // Mirror of the long case against the prior low: close below it, then a retest high
            // reaching within tolerance and a close at most tolerance above it.
            boolean acceptedShort = breakout.getClose().compareTo(beforeBreakout.recentLow()) < 0
                    && breakout.getVolume().compareTo(beforeBreakout.averageVolume().multiply(new BigDecimal("1.10"))) > 0
                    && range(breakout).compareTo(current.atr().multiply(new BigDecimal("1.90"))) < 0
                    && noEarlierRetest(candles, breakoutIndex, triggerIndex, SignalType.SELL, beforeBreakout.recentLow(), tolerance)
                    && retest.getHigh().compareTo(beforeBreakout.recentLow().subtract(tolerance)) >= 0
                    && retest.getClose().compareTo(beforeBreakout.recentLow().add(tolerance)) <= 0;
            if (acceptedShort) {
                return new ProbeCandidate(
                        SignalType.SELL,
                        StructuralScalpSetupType.BREAKOUT_RETEST,
                        beforeBreakout.recentLow(),
                        retestHoldsLevel(retest, SignalType.SELL, beforeBreakout.recentLow(), tolerance),
                        breakoutIndex);
            }
        }
        return null;
    }

    /**
     * Detects a pullback into EMA9 that holds in a trending regime, using a buffer of 0.18 ATR (18
     * when ATR is 100). In an uptrend the low must reach EMA9 + buffer but stay above EMA21 −
     * buffer. The close must be back at or above EMA9, the volume ratio must not exceed 1.80, and
     * the candle must show a bullish rejection. The downtrend case mirrors this. The defended
     * level is EMA9, and the origin index is the trigger itself.
     */
    private ProbeCandidate emaDefenseStrong(
            List<MarketData> candles,
            int triggerIndex,
            StructuralScalpContext context) {
        MarketData candle = context.candle();
        BigDecimal buffer = context.atr().multiply(new BigDecimal("0.18"));
        if (context.regime() == StructuralScalpRegime.UPTREND
                && candle.getLow().compareTo(context.ema9().add(buffer)) <= 0
                && candle.getLow().compareTo(context.ema21().subtract(buffer)) > 0
                && candle.getClose().compareTo(context.ema9()) >= 0
                && context.volumeRatio().compareTo(new BigDecimal("1.80")) <= 0
                && bullishRejection(candle)) {
            return new ProbeCandidate(
                    SignalType.BUY,
                    StructuralScalpSetupType.EMA_DEFENSE_STRONG,
                    context.ema9(),
                    sweepAnalyzer.classify(candles, triggerIndex, triggerIndex, SignalType.BUY, context.ema9()),
                    triggerIndex);
        }
        if (context.regime() == StructuralScalpRegime.DOWNTREND
                && candle.getHigh().compareTo(context.ema9().subtract(buffer)) >= 0
                && candle.getHigh().compareTo(context.ema21().add(buffer)) < 0
                && candle.getClose().compareTo(context.ema9()) <= 0
                && context.volumeRatio().compareTo(new BigDecimal("1.80")) <= 0
                && bearishRejection(candle)) {
            return new ProbeCandidate(
                    SignalType.SELL,
                    StructuralScalpSetupType.EMA_DEFENSE_STRONG,
                    context.ema9(),
                    sweepAnalyzer.classify(candles, triggerIndex, triggerIndex, SignalType.SELL, context.ema9()),
                    triggerIndex);
        }
        return null;
    }

    /**
     * VALID_REJECTION when the close stays within tolerance on the defended side of the level,
     * otherwise FAILED_REJECTION.
     */
    private LiquiditySweepAnalyzer.Classification retestHoldsLevel(
            MarketData candle,
            SignalType side,
            BigDecimal defendedLevel,
            BigDecimal tolerance) {
        boolean holds = side == SignalType.BUY
                ? candle.getClose().compareTo(defendedLevel.subtract(tolerance)) >= 0
                : candle.getClose().compareTo(defendedLevel.add(tolerance)) <= 0;
        return holds
                ? LiquiditySweepAnalyzer.Classification.VALID_REJECTION
                : LiquiditySweepAnalyzer.Classification.FAILED_REJECTION;
    }

    /**
     * Ensures the trigger is the first touch of the level after the breakout by scanning only the
     * candles strictly between the two. With a lag of 1 there are none, so it returns true.
     */
    private boolean noEarlierRetest(
            List<MarketData> candles,
            int breakoutIndex,
            int triggerIndex,
            SignalType side,
            BigDecimal defendedLevel,
            BigDecimal tolerance) {
        for (int index = breakoutIndex + 1; index < triggerIndex; index++) {
            MarketData candle = candles.get(index);
            boolean touched = side == SignalType.BUY
                    ? candle.getLow().compareTo(defendedLevel.add(tolerance)) <= 0
                    : candle.getHigh().compareTo(defendedLevel.subtract(tolerance)) >= 0;
            if (touched) {
                return false;
            }
        }
        return true;
    }

    private EntryLocationClassifier.EntryLocation location(
            StructuralScalpContext context,
            SignalType side,
            BigDecimal defendedLevel) {
        // A close within 0.45 ATR of the defended level is classified as RETEST_ZONE without
        // consulting the classifier.
        if (context.candle().getClose().subtract(defendedLevel).abs()
                .compareTo(context.atr().multiply(new BigDecimal("0.45"))) <= 0) {
            return EntryLocationClassifier.EntryLocation.RETEST_ZONE;
        }
        return locationClassifier.classify(context, side);
    }

    /**
     * Only these three locations pass the location filter.
     */
    private boolean passesLocationFilter(EntryLocationClassifier.EntryLocation location) {
        return location == EntryLocationClassifier.EntryLocation.RETEST_ZONE
                || location == EntryLocationClassifier.EntryLocation.SUPPORT_EDGE
                || location == EntryLocationClassifier.EntryLocation.RESISTANCE_EDGE;
    }

    /**
     * Requires a close above the open and a lower wick of at least 25% of the range. Open 100,
     * close 104, low 97 and high 105 give a range of 8 and a wick of 3, which is at least 2, so
     * the result is true.
     */
    private boolean bullishRejection(MarketData candle) {
        return candle.getClose().compareTo(candle.getOpen()) > 0
                && candle.getOpen().min(candle.getClose()).subtract(candle.getLow())
                .compareTo(range(candle).multiply(new BigDecimal("0.25"))) >= 0;
    }

    /**
     * Mirror of bullishRejection: a close below the open and an upper wick of at least 25% of the
     * range.
     */
    private boolean bearishRejection(MarketData candle) {
        return candle.getClose().compareTo(candle.getOpen()) < 0
                && candle.getHigh().subtract(candle.getOpen().max(candle.getClose()))
                .compareTo(range(candle).multiply(new BigDecimal("0.25"))) >= 0;
    }

    /**
     * Measures the wick pointing against the trade, the upper wick for BUY and the lower wick for
     * SELL, as a fraction of the range. High 105, body top 104 and range 8 give 0.125.
     */
    private BigDecimal oppositeWick(MarketData candle, SignalType side) {
        BigDecimal wick = side == SignalType.BUY
                ? candle.getHigh().subtract(candle.getOpen().max(candle.getClose()))
                : candle.getOpen().min(candle.getClose()).subtract(candle.getLow());
        // Flooring the divisor at 1e-8 keeps a flat candle from dividing by zero, and such a
        // candle yields a ratio of 0.
        return wick.divide(range(candle).max(new BigDecimal("0.00000001")), SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal range(MarketData candle) {
        // abs keeps the range non-negative even if high and low arrive swapped.
        return candle.getHigh().subtract(candle.getLow()).abs();
    }

    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Internal result from a detector. setupOriginCandleIndex is the breakout candle for retests
     * and the trigger candle for EMA defense.
     */
    private record ProbeCandidate(
            SignalType side,
            StructuralScalpSetupType setupType,
            BigDecimal defendedLevel,
            LiquiditySweepAnalyzer.Classification sweepClassification,
            int setupOriginCandleIndex) {
    }
}
