/*
 * Decides whether a bearish continuation sell, seen at a breakout candle and the candle after it,
 * fits its market context. evaluate runs its checks in a fixed order: input presence, bearish
 * higher-timeframe bias, EMA21 slope, VWAP rejection, volume persistence, micro-range breakdown,
 * and a bearish confirmation body. It returns the first failing reason code, so a rejection names
 * only the earliest failure. The gate keeps no mutable state between calls.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.DirectionBias;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class SellContinuationContextGate {
    /**
     * How many candles back the macro close comparison looks.
     */
    private static final int MACRO_LOOKBACK = 12;
    private static final int EMA_PERIOD = 21;
    private static final int EMA_SLOPE_LOOKBACK = 3;
    /**
     * Confirmation volume must be at least 80 percent of breakout volume.
     */
    private static final BigDecimal MIN_VOLUME_PERSISTENCE = new BigDecimal("0.80");

    /**
     * The candle at breakoutIndex + 1 must exist because it is read as the confirmation candle.
     */
    public Decision evaluate(MarketContext context, List<MarketData> candles, int breakoutIndex) {
        if (context == null || candles == null || breakoutIndex < 0 || breakoutIndex + 1 >= candles.size()) {
            return Decision.reject("PROFILE_REJECT_SELL_CONTEXT_MISSING");
        }
        MarketData breakout = candles.get(breakoutIndex);
        MarketData confirmation = candles.get(breakoutIndex + 1);
        if (context.getDirectionBias() != DirectionBias.BEARISH
                || value(context.getRecentMomentumPct()).compareTo(BigDecimal.ZERO) >= 0
                || !macroCloseDeclining(candles, breakoutIndex)) {
            return Decision.reject("PROFILE_REJECT_SELL_CONTEXT_HTF_BIAS_NOT_BEARISH");
        }
        if (!ema21SlopingDown(candles, breakoutIndex)) {
            return Decision.reject("PROFILE_REJECT_SELL_CONTEXT_EMA21_NOT_DOWN");
        }
        BigDecimal vwap = value(context.getVwap());
        // Passes only when the close-below-VWAP flag is set, VWAP is positive, confirmation closes
        // below VWAP, and at least one of the two candles' highs reached VWAP.
        if (!context.isCloseBelowVwap()
                || vwap.compareTo(BigDecimal.ZERO) <= 0
                || confirmation.getClose().compareTo(vwap) >= 0
                || (breakout.getHigh().compareTo(vwap) < 0 && confirmation.getHigh().compareTo(vwap) < 0)) {
            return Decision.reject("PROFILE_REJECT_SELL_CONTEXT_VWAP_NOT_REJECTED");
        }
        // A null or non-positive breakout volume rejects on the first test, so the unwrapped
        // getVolume in the second test is only reached when it is positive. For example, with
        // breakout volume 1000, a confirmation volume of 790 fails and 800 passes.
        if (value(breakout.getVolume()).compareTo(BigDecimal.ZERO) <= 0
                || value(confirmation.getVolume()).compareTo(breakout.getVolume().multiply(MIN_VOLUME_PERSISTENCE)) < 0) {
            return Decision.reject("PROFILE_REJECT_SELL_CONTEXT_VOLUME_NOT_PERSISTENT");
        }
        BigDecimal microRangeLow = value(context.getMicroRangeLow());
        if (!context.isBearishMicroBreakout()
                || microRangeLow.compareTo(BigDecimal.ZERO) <= 0
                || confirmation.getClose().compareTo(microRangeLow) >= 0) {
            return Decision.reject("PROFILE_REJECT_SELL_CONTEXT_BREAKDOWN_NOT_CONFIRMED");
        }
        // A confirmation close equal to its open also counts as a reclaim.
        if (confirmation.getClose().compareTo(confirmation.getOpen()) >= 0) {
            return Decision.reject("PROFILE_REJECT_SELL_CONTEXT_BULLISH_RECLAIM");
        }
        return Decision.allow();
    }

    private boolean macroCloseDeclining(List<MarketData> candles, int breakoutIndex) {
        // With fewer than 12 earlier candles this returns false, which surfaces as the HTF bias
        // rejection.
        if (breakoutIndex < MACRO_LOOKBACK) {
            return false;
        }
        return candles.get(breakoutIndex).getClose().compareTo(candles.get(breakoutIndex - MACRO_LOOKBACK).getClose()) < 0;
    }

    private boolean ema21SlopingDown(List<MarketData> candles, int breakoutIndex) {
        // Needs an index of at least 23 so the prior EMA, taken 3 candles back, still has 21
        // candles in its window.
        if (breakoutIndex < EMA_PERIOD + EMA_SLOPE_LOOKBACK - 1) {
            return false;
        }
        BigDecimal current = ema(candles, breakoutIndex, EMA_PERIOD);
        BigDecimal prior = ema(candles, breakoutIndex - EMA_SLOPE_LOOKBACK, EMA_PERIOD);
        return current.compareTo(prior) < 0;
    }

    /**
     * Seeds the value with the first close in the window rather than an average, and uses only the
     * last period closes. The multiplier is 2 / 22, about 0.090909090909.
     */
    private BigDecimal ema(List<MarketData> candles, int endIndex, int period) {
        int startIndex = Math.max(0, endIndex - period + 1);
        BigDecimal multiplier = new BigDecimal("2")
                .divide(BigDecimal.valueOf(period + 1L), 12, RoundingMode.HALF_UP);
        BigDecimal current = candles.get(startIndex).getClose();
        for (int i = startIndex + 1; i <= endIndex; i++) {
            current = candles.get(i).getClose()
                    .subtract(current)
                    .multiply(multiplier)
                    .add(current);
        }
        return current;
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * rejectionReason is null when allowed.
     */
    public record Decision(boolean allowed, String rejectionReason) {
        static Decision allow() {
            return new Decision(true, null);
        }

        static Decision reject(String reason) {
            return new Decision(false, reason);
        }
    }
}
