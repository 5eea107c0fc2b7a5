/*
 * Decides whether the candle at a given index completes a breakout, retest and follow-through
 * pattern, always treating the previous candle as the retest. For retest lags 1 and 2 it looks for
 * a valid breakout before that retest and a retest candle that reaches back into a band around the
 * broken level. The first lag that fits is then checked against lateralization, repeated retests,
 * closes back inside the range, weak rejection, a slow or dead follow-through and fading volume.
 * Each failure adds a reason; a candidate with no reasons is operational, and it is economic when
 * the causal net expansion is positive.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class FastExpansionRetestPolicy {

    private static final int SCALE = 8;

    private final ExpansionEfficiencyAnalyzer efficiencyAnalyzer = new ExpansionEfficiencyAnalyzer();

    public FastExpansionRetestDiagnostic evaluate(
            List<MarketData> candles,
            int followThroughIndex,
            BigDecimal feeRate,
            BigDecimal slippageRate) {
        // Fewer than 24 prior candles, or an index outside the list, gives no diagnostic.
        if (candles == null || followThroughIndex < 24 || followThroughIndex >= candles.size()) {
            return null;
        }
        StructuralScalpContext followThroughContext =
                StructuralScalpContext.from(candles, followThroughIndex);
        if (followThroughContext == null) return null;

        // Lag 1 puts the breakout at f-2 with nothing in between; lag 2 puts it at f-3 with one
        // candle between. Lag 1 is tried first and wins when both fit.
        for (int retestLag = 1; retestLag <= 2; retestLag++) {
            int breakoutIndex = followThroughIndex - retestLag - 1;
            int retestIndex = followThroughIndex - 1;
            BreakoutCandidate candidate = validBreakout(candles, breakoutIndex);
            if (candidate == null) continue;
            if (!touchesRetestZone(
                    candles.get(retestIndex),
                    candidate.side(),
                    candidate.level(),
                    followThroughContext.atr())) {
                continue;
            }
            List<String> blocked = new ArrayList<>();
            MarketData retest = candles.get(retestIndex);
            MarketData followThrough = candles.get(followThroughIndex);
            // All tolerances, including the retest band checked above, use the ATR seen at the
            // follow-through candle.
            BigDecimal atr = followThroughContext.atr();

            if (followThroughContext.regime() == StructuralScalpRegime.CHOPPY
                    || followThroughContext.regime() == StructuralScalpRegime.RANGE) {
                block(blocked, "LATERALIZATION");
            }
            // With lag 2 the in-between candle may touch the band; the follow-through touching it
            // again also counts as a second retest.
            if (hasIntermediateRetest(
                    candles, breakoutIndex, retestIndex, candidate.side(), candidate.level(), atr)
                    || touchesRetestZone(
                            followThrough, candidate.side(), candidate.level(), atr)) {
                block(blocked, "MULTIPLE_RETESTS");
            }
            // The same reason serves for the retest and the follow-through close, and block
            // records it only once.
            if (!defendedClose(retest, candidate.side(), candidate.level())) {
                block(blocked, "REENTRY_IN_RANGE");
            }
            if (!immediateRejection(retest, candidate.side(), candidate.level())) {
                block(blocked, "IMMEDIATE_REJECTION_FAILED");
            }
            if (!defendedClose(followThrough, candidate.side(), candidate.level())) {
                block(blocked, "REENTRY_IN_RANGE");
            }
            // Move in the trade direction from retest close to follow-through close: BUY 100 to
            // 101 gives 1, SELL gives -1.
            BigDecimal followThroughMove =
                    directional(candidate.side(), retest.getClose(), followThrough.getClose());
            if (deadCandle(followThrough, atr)) block(blocked, "DEAD_CANDLE");
            // Must reach 0.15 ATR; with ATR 4 a move under 0.6 is blocked.
            if (followThroughMove.compareTo(
                    atr.multiply(new BigDecimal("0.15"))) < 0) {
                block(blocked, "FOLLOW_THROUGH_NOT_FAST");
            }
            // Also blocked when the follow-through volume is below 40% of the breakout candle's
            // volume.
            if (followThroughMove.compareTo(BigDecimal.ZERO) <= 0
                    || followThrough.getVolume().compareTo(
                            candles.get(breakoutIndex).getVolume()
                                    .multiply(new BigDecimal("0.40"))) < 0) {
                block(blocked, "MOMENTUM_LOSS");
            }

            ExpansionEfficiencyAnalyzer.ExpansionEfficiency efficiency =
                    efficiencyAnalyzer.analyzeCausal(
                            candles,
                            breakoutIndex,
                            retestIndex,
                            followThroughIndex,
                            candidate.side(),
                            candidate.level(),
                            feeRate,
                            slippageRate);
            // Read before the cost reason is added, so that reason never clears the operational
            // flag.
            boolean operational = blocked.isEmpty();
            boolean economic = efficiency.netExpansionAvailable().compareTo(BigDecimal.ZERO) > 0;
            // Cost is reported as a reason only when every operational check already passed.
            if (operational && !economic) {
                block(blocked, "EXPANSION_COST_DOMINATED");
            }
            // Returns on the first lag that fits; the realized efficiency starts as an empty
            // placeholder to be filled by a later audit.
            return new FastExpansionRetestDiagnostic(
                    StructuralScalpSetupType.FAST_EXPANSION_RETEST,
                    candidate.side(),
                    followThroughContext.regime(),
                    candidate.level(),
                    breakoutIndex,
                    retestIndex,
                    followThroughIndex,
                    retestLag,
                    operational,
                    economic,
                    operational && economic,
                    List.copyOf(blocked),
                    efficiency,
                    ExpansionEfficiencyAnalyzer.ExpansionEfficiency.empty(true));
        }
        return null;
    }

    /**
     * Reference levels come from the context ending one candle before the breakout, so the
     * breakout candle never sets the levels it must break. It must beat average volume by 10%,
     * stay under 1.9 ATR of range and have a body of at least 40% of its range; open 100, close
     * 102, high 103, low 99 gives body 2 over range 4, share 0.5.
     */
    private BreakoutCandidate validBreakout(List<MarketData> candles, int breakoutIndex) {
        StructuralScalpContext prior =
                StructuralScalpContext.from(candles, breakoutIndex - 1);
        if (prior == null) return null;
        MarketData breakout = candles.get(breakoutIndex);
        // A tiny floor keeps a flat candle from dividing by zero.
        BigDecimal range = range(breakout).max(new BigDecimal("0.00000001"));
        BigDecimal bodyShare = breakout.getClose()
                .subtract(breakout.getOpen())
                .abs()
                .divide(range, SCALE, RoundingMode.HALF_UP);
        boolean quality = breakout.getVolume().compareTo(
                prior.averageVolume().multiply(new BigDecimal("1.10"))) > 0
                && range.compareTo(prior.atr().multiply(new BigDecimal("1.90"))) < 0
                && bodyShare.compareTo(new BigDecimal("0.40")) >= 0;
        if (!quality) return null;
        // An upward close is checked first; the recent high becomes the defended level.
        if (breakout.getClose().compareTo(prior.recentHigh()) > 0) {
            return new BreakoutCandidate(SignalType.BUY, prior.recentHigh());
        }
        if (breakout.getClose().compareTo(prior.recentLow()) < 0) {
            return new BreakoutCandidate(SignalType.SELL, prior.recentLow());
        }
        return null;
    }

    private boolean hasIntermediateRetest(
            List<MarketData> candles,
            int breakoutIndex,
            int retestIndex,
            SignalType side,
            BigDecimal level,
            BigDecimal atr) {
        // Scans only candles strictly between breakout and retest, so with lag 1 the loop does not
        // run.
        for (int index = breakoutIndex + 1; index < retestIndex; index++) {
            if (touchesRetestZone(candles.get(index), side, level, atr)) return true;
        }
        return false;
    }

    private boolean touchesRetestZone(
            MarketData candle, SignalType side, BigDecimal level, BigDecimal atr) {
        // Band width is a quarter ATR: for BUY at level 100 with ATR 4, a low at or below 101
        // touches it.
        BigDecimal tolerance = atr.multiply(new BigDecimal("0.25"));
        return side == SignalType.BUY
                ? candle.getLow().compareTo(level.add(tolerance)) <= 0
                : candle.getHigh().compareTo(level.subtract(tolerance)) >= 0;
    }

    /**
     * True when the close is on the breakout side of the level or exactly at it.
     */
    private boolean defendedClose(MarketData candle, SignalType side, BigDecimal level) {
        return side == SignalType.BUY
                ? candle.getClose().compareTo(level) >= 0
                : candle.getClose().compareTo(level) <= 0;
    }

    /**
     * Needs a defended close, a body in the trade direction and a defending wick of at least 15%
     * of range: for BUY open 100.5, close 101, high 101.2, low 100 gives wick 0.5 over 1.2, about
     * 0.42.
     */
    private boolean immediateRejection(MarketData candle, SignalType side, BigDecimal level) {
        BigDecimal candleRange = range(candle).max(new BigDecimal("0.00000001"));
        BigDecimal defenseWick = side == SignalType.BUY
                ? candle.getOpen().min(candle.getClose()).subtract(candle.getLow()).max(BigDecimal.ZERO)
                : candle.getHigh().subtract(candle.getOpen().max(candle.getClose())).max(BigDecimal.ZERO);
        boolean sidedBody = side == SignalType.BUY
                ? candle.getClose().compareTo(candle.getOpen()) > 0
                : candle.getClose().compareTo(candle.getOpen()) < 0;
        return defendedClose(candle, side, level)
                && sidedBody
                && defenseWick.divide(candleRange, SCALE, RoundingMode.HALF_UP)
                        .compareTo(new BigDecimal("0.15")) >= 0;
    }

    private boolean deadCandle(MarketData candle, BigDecimal atr) {
        BigDecimal candleRange = range(candle).max(new BigDecimal("0.00000001"));
        BigDecimal bodyShare = candle.getClose()
                .subtract(candle.getOpen())
                .abs()
                .divide(candleRange, SCALE, RoundingMode.HALF_UP);
        // Dead when the range is at most a quarter ATR or the body is under a fifth of the range.
        return candleRange.compareTo(atr.multiply(new BigDecimal("0.25"))) <= 0
                || bodyShare.compareTo(new BigDecimal("0.20")) < 0;
    }

    private BigDecimal directional(SignalType side, BigDecimal start, BigDecimal end) {
        // Any side other than BUY is treated as SELL, here and in the other side checks.
        return side == SignalType.BUY ? end.subtract(start) : start.subtract(end);
    }

    private BigDecimal range(MarketData candle) {
        return candle.getHigh().subtract(candle.getLow()).abs();
    }

    private void block(List<String> blocked, String reason) {
        // Duplicates are dropped and first-insertion order is kept.
        if (!blocked.contains(reason)) blocked.add(reason);
    }

    private record BreakoutCandidate(SignalType side, BigDecimal level) {}
}
