/*
 * Confirms or rejects a breakout using only the closes, wicks and volume of up to three candles
 * after the breakout candle, measured against the broken level, the breakout close and an optional
 * VWAP. It collects flags in one pass, turns them into evidence and blocking signals, and derives
 * a 0–100 score. Acceptance requires no blocking signals, at least two accepted closes and enough
 * retained move. A reason code summarises the outcome, with invalidation taking priority.
 */
package com.quameno.smarttrade.brain.breakout;

import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Confirmacion pura posterior a la ruptura. No usa PnL, TP/SL ni trades vendidos.
 */
public class FollowThroughRealAnalyzer {

    public BreakoutFollowThroughResult analyze(BreakoutDirection direction,
                                               BigDecimal brokenLevel,
                                               BigDecimal vwap,
                                               List<MarketData> candles,
                                               int breakoutIndex,
                                               int evaluationIndex) {
        // Any unusable input returns the pending result instead of a partial evaluation. This
        // includes a NONE direction, a missing level, or an evaluation index that is not strictly
        // after the breakout and inside the list.
        if (direction == null || direction == BreakoutDirection.NONE
                || brokenLevel == null
                || candles == null
                || breakoutIndex < 0
                || evaluationIndex <= breakoutIndex
                || evaluationIndex >= candles.size()) {
            return BreakoutFollowThroughResult.pending();
        }

        // At most three candles are observed; for example, breakoutIndex 10 and evaluationIndex 20
        // still only read candles 11–13.
        int observed = Math.min(3, evaluationIndex - breakoutIndex);
        int acceptedCloses = 0;
        boolean invalidated = false;
        boolean continuation = false;
        boolean retestHeld = false;
        boolean rejectionPressureHigh = false;
        boolean vwapLoss = false;
        boolean momentumDecay = false;
        boolean volumeSpikeIsolation = false;
        List<String> evidence = new ArrayList<>();
        List<String> blockingSignals = new ArrayList<>();

        // The breakout candle supplies the reference close and volume; it is not counted among the
        // observed candles.
        BigDecimal breakoutClose = BreakoutMath.value(candles.get(breakoutIndex).getClose());
        BigDecimal breakoutVolume = BreakoutMath.nonNegative(candles.get(breakoutIndex).getVolume());
        BigDecimal initialMove = directionalDistance(direction, breakoutClose, brokenLevel);
        // Starts at the initial move so the minimum can only shrink as later closes give ground
        // back.
        BigDecimal smallestRetainedMove = initialMove;
        BigDecimal observedVolume = BigDecimal.ZERO;

        for (int i = breakoutIndex + 1; i <= breakoutIndex + observed; i++) {
            MarketData candle = candles.get(i);
            observedVolume = observedVolume.add(BreakoutMath.nonNegative(candle.getVolume()));

            // A close exactly on the level is neither accepted nor failed; a close on the wrong
            // side marks the whole breakout invalidated.
            if (accepted(direction, candle.getClose(), brokenLevel)) {
                acceptedCloses++;
            } else if (failed(direction, candle.getClose(), brokenLevel)) {
                invalidated = true;
            }
            if (continues(direction, candle.getClose(), breakoutClose)) {
                continuation = true;
            }
            BigDecimal retained = directionalDistance(direction, BreakoutMath.value(candle.getClose()), brokenLevel);
            // Negative distances are floored at 0, so a close back through the level counts as
            // zero retained move rather than a negative one.
            smallestRetainedMove = smallestRetainedMove.min(retained.max(BigDecimal.ZERO));
            retestHeld = retestHeld || testsAndHolds(direction, candle, brokenLevel);
            rejectionPressureHigh = rejectionPressureHigh || oppositeWickDominates(candle, direction);
            vwapLoss = vwapLoss || losesVwap(direction, candle, vwap);
        }

        // Example for a bullish breakout: level 100 and breakout close 102 give an initial move of
        // 2. Later closes of 101.5 and 100.8 leave a smallest move of 0.8, about 0.40 retained.
        BigDecimal retainedMovePct = BreakoutMath.divide(smallestRetainedMove, initialMove);
        BigDecimal averageObservedVolume = observed == 0
                ? BigDecimal.ZERO
                : observedVolume.divide(BigDecimal.valueOf(observed), 8, RoundingMode.HALF_UP);
        // Flags a lone volume spike: breakout volume 1000 with follow-up volumes averaging 400
        // falls under 450 (45%) and is flagged.
        volumeSpikeIsolation = breakoutVolume.compareTo(BigDecimal.ZERO) > 0
                && averageObservedVolume.compareTo(breakoutVolume.multiply(new BigDecimal("0.45"))) < 0;
        // Decay means price held beyond the level but never exceeded the breakout close and kept
        // under 40% of the move.
        momentumDecay = acceptedCloses > 0
                && !continuation
                && retainedMovePct.compareTo(new BigDecimal("0.40")) < 0;

        if (acceptedCloses > 0) evidence.add("CLOSES_ACCEPTED_ABOVE_BROKEN_LEVEL=" + acceptedCloses);
        if (continuation) evidence.add("PRICE_DISCOVERY_CONTINUED");
        if (invalidated) {
            evidence.add("BROKEN_LEVEL_RECLAIMED_AGAINST_TRADE");
            blockingSignals.add("CLOSE_BACK_INSIDE_RANGE");
            blockingSignals.add("FAILED_RETEST");
        }
        if (retestHeld) evidence.add("RETEST_HELD");
        if (rejectionPressureHigh) blockingSignals.add("LARGE_OPPOSITE_WICK");
        if (vwapLoss) blockingSignals.add("VWAP_LOSS");
        if (momentumDecay) blockingSignals.add("MOMENTUM_DECAY");
        if (volumeSpikeIsolation) blockingSignals.add("VOLUME_SPIKE_ISOLATION");

        // Example: three accepted closes (90) plus continuation (20) give 110, clamped to 100. Add
        // a VWAP loss (−30) and the score is 80, but the blocking signal still prevents
        // acceptance.
        int score = acceptedCloses * 30
                + (continuation ? 20 : 0)
                + (retestHeld ? 10 : 0)
                - (invalidated ? 50 : 0)
                - (rejectionPressureHigh ? 25 : 0)
                - (vwapLoss ? 30 : 0)
                - (momentumDecay ? 20 : 0)
                - (volumeSpikeIsolation ? 25 : 0);
        score = Math.max(0, Math.min(100, score));

        // Any single blocking signal vetoes acceptance regardless of score, and two accepted
        // closes require at least two observed candles.
        boolean accepted = blockingSignals.isEmpty()
                && acceptedCloses >= 2
                && retainedMovePct.compareTo(new BigDecimal("0.35")) >= 0;
        // Strong is a subset of accepted: it also needs a score of 80 or more, at least 60% of the
        // move retained, and a held retest or continuation.
        boolean strong = accepted
                && score >= 80
                && retainedMovePct.compareTo(new BigDecimal("0.60")) >= 0
                && (retestHeld || continuation);

        // Invalidation takes precedence over everything. Otherwise the code is valid or strong
        // when accepted, unconfirmed when nothing blocks, and blocked when a false-breakout signal
        // is present.
        String reason = invalidated
                ? "BREAKOUT_FOLLOW_THROUGH_INVALIDATED"
                : accepted
                ? (strong ? "BREAKOUT_FOLLOW_THROUGH_STRONG" : "BREAKOUT_FOLLOW_THROUGH_VALID")
                : blockingSignals.isEmpty()
                ? "BREAKOUT_FOLLOW_THROUGH_UNCONFIRMED"
                : "BREAKOUT_FOLLOW_THROUGH_BLOCKED_BY_FALSE_BREAKOUT_SIGNAL";

        return new BreakoutFollowThroughResult(
                true,
                accepted,
                strong,
                invalidated,
                score,
                observed,
                acceptedCloses,
                retainedMovePct,
                retestHeld,
                continuation,
                invalidated,
                rejectionPressureHigh,
                reason,
                blockingSignals,
                evidence
        );
    }

    /**
     * Strict comparisons on both helpers leave a close equal to the level counted by neither.
     */
    private boolean accepted(BreakoutDirection direction, BigDecimal close, BigDecimal level) {
        return direction == BreakoutDirection.BULLISH
                ? BreakoutMath.value(close).compareTo(level) > 0
                : BreakoutMath.value(close).compareTo(level) < 0;
    }

    private boolean failed(BreakoutDirection direction, BigDecimal close, BigDecimal level) {
        return direction == BreakoutDirection.BULLISH
                ? BreakoutMath.value(close).compareTo(level) < 0
                : BreakoutMath.value(close).compareTo(level) > 0;
    }

    private boolean continues(BreakoutDirection direction, BigDecimal close, BigDecimal breakoutClose) {
        return direction == BreakoutDirection.BULLISH
                ? BreakoutMath.value(close).compareTo(breakoutClose) > 0
                : BreakoutMath.value(close).compareTo(breakoutClose) < 0;
    }

    /**
     * Positive when price sits on the trade's side of the level, for either direction.
     */
    private BigDecimal directionalDistance(BreakoutDirection direction, BigDecimal price, BigDecimal level) {
        return direction == BreakoutDirection.BULLISH ? price.subtract(level) : level.subtract(price);
    }

    /**
     * A retest holds when the candle trades back to or through the level but closes beyond it.
     */
    private boolean testsAndHolds(BreakoutDirection direction, MarketData candle, BigDecimal level) {
        return direction == BreakoutDirection.BULLISH
                ? candle.getLow().compareTo(level) <= 0 && candle.getClose().compareTo(level) > 0
                : candle.getHigh().compareTo(level) >= 0 && candle.getClose().compareTo(level) < 0;
    }

    /**
     * Flags a wick against the trade of at least 1.25 times the body; for example, a bullish
     * candle with open 100, close 101 and high 102.5 has wick 1.5 against body 1. The body is
     * floored at 0.00000001, so a doji with any wick against the trade is flagged.
     */
    private boolean oppositeWickDominates(MarketData candle, BreakoutDirection direction) {
        BigDecimal body = BreakoutMath.value(candle.getClose()).subtract(BreakoutMath.value(candle.getOpen())).abs();
        BigDecimal wick = direction == BreakoutDirection.BULLISH
                ? BreakoutMath.value(candle.getHigh()).subtract(BreakoutMath.value(candle.getOpen()).max(BreakoutMath.value(candle.getClose())))
                : BreakoutMath.value(candle.getOpen()).min(BreakoutMath.value(candle.getClose()))
                .subtract(BreakoutMath.value(candle.getLow()));
        return BreakoutMath.divide(wick.max(BigDecimal.ZERO), body.max(new BigDecimal("0.00000001")))
                .compareTo(new BigDecimal("1.25")) >= 0;
    }

    /**
     * A missing or non-positive VWAP never counts as lost; otherwise any close on the wrong side
     * of it counts.
     */
    private boolean losesVwap(BreakoutDirection direction, MarketData candle, BigDecimal vwap) {
        if (vwap == null || vwap.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        return direction == BreakoutDirection.BULLISH
                ? candle.getClose().compareTo(vwap) < 0
                : candle.getClose().compareTo(vwap) > 0;
    }
}
