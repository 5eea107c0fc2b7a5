/*
 * Builds a snapshot of indicators and a regime label for one candle, using only that candle and
 * the ones before it. from() slices the list up to the requested index and computes EMA9 and
 * EMA21, a simple 14-candle ATR and RSI, a 20-candle VWAP and average volume, and the high and low
 * of the prior 20 candles. It divides price distances by ATR, then hands everything to
 * classifyRegime, which picks one regime by ordered rules. All helpers are static and stateless,
 * and every division uses scale 8 with HALF_UP rounding.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Immutable result of from(). The ATR-normalized fields are in ATR units, so 1.5 means one and a
 * half ATRs.
 */
public record StructuralScalpContext(
        int candleIndex,
        MarketData candle,
        StructuralScalpRegime regime,
        BigDecimal ema9,
        BigDecimal ema21,
        BigDecimal previousEma21,
        BigDecimal rsi,
        BigDecimal atr,
        BigDecimal vwap,
        BigDecimal averageVolume,
        BigDecimal volumeRatio,
        BigDecimal recentHigh,
        BigDecimal recentLow,
        BigDecimal distanceFromMeanAtr,
        BigDecimal emaSpreadAtr,
        boolean higherLows,
        boolean lowerHighs,
        int emaCrosses
) {
    /**
     * Decimal places for every division and rescale in this record.
     */
    private static final int SCALE = 8;

    /**
     * Returns null when the list is null, the index is below 21 or the index is past the end, so
     * callers must handle null. Index 21 is the first with 22 candles, enough for a 21-period EMA
     * and a 20-candle structure window.
     */
    public static StructuralScalpContext from(List<MarketData> candles, int candleIndex) {
        if (candles == null || candleIndex < 21 || candleIndex >= candles.size()) {
            return null;
        }

        // Includes the current candle. No later candle enters any indicator.
        List<MarketData> window = candles.subList(0, candleIndex + 1);
        MarketData candle = candles.get(candleIndex);
        BigDecimal ema9 = ema(window, 9);
        BigDecimal ema21 = ema(window, 21);
        // EMA21 as of the previous candle, compared with ema21 to judge the slope.
        BigDecimal previousEma21 = ema(candles.subList(0, candleIndex), 21);
        // Floored at 1e-8 so that the ATR divisions below never divide by zero on flat data.
        BigDecimal atr = atr(window, 14).max(new BigDecimal("0.00000001"));
        BigDecimal rsi = rsi(window, 14);
        BigDecimal vwap = vwap(window, 20);
        BigDecimal averageVolume = averageVolume(window, 20);
        // The 20 candles before the current one, excluding it, so recentHigh and recentLow
        // describe the structure the current candle is tested against.
        List<MarketData> structure = candles.subList(Math.max(0, candleIndex - 20), candleIndex);
        BigDecimal recentHigh = structure.stream()
                .map(MarketData::getHigh)
                .max(BigDecimal::compareTo)
                .orElse(candle.getHigh());
        BigDecimal recentLow = structure.stream()
                .map(MarketData::getLow)
                .min(BigDecimal::compareTo)
                .orElse(candle.getLow());
        // Example: close 103, ema21 100, atr 2 gives |3|/2 = 1.5 ATR.
        BigDecimal distanceFromMean = candle.getClose().subtract(ema21).abs()
                .divide(atr, SCALE, RoundingMode.HALF_UP);
        BigDecimal emaSpread = ema9.subtract(ema21).abs()
                .divide(atr, SCALE, RoundingMode.HALF_UP);
        boolean higherLows = higherLows(candles, candleIndex);
        boolean lowerHighs = lowerHighs(candles, candleIndex);
        int emaCrosses = emaCrosses(candles, candleIndex);
        // The average includes the current candle. A zero average gives a neutral ratio of 1
        // instead of dividing by zero.
        BigDecimal volumeRatio = averageVolume.compareTo(BigDecimal.ZERO) == 0
                ? BigDecimal.ONE
                : candle.getVolume().divide(averageVolume, SCALE, RoundingMode.HALF_UP);
        StructuralScalpRegime regime = classifyRegime(
                candle,
                ema9,
                ema21,
                previousEma21,
                atr,
                rsi,
                recentHigh,
                recentLow,
                distanceFromMean,
                higherLows,
                lowerHighs,
                emaCrosses
        );
        return new StructuralScalpContext(
                candleIndex,
                candle,
                regime,
                ema9,
                ema21,
                previousEma21,
                rsi,
                atr,
                vwap,
                averageVolume,
                volumeRatio,
                recentHigh,
                recentLow,
                distanceFromMean,
                emaSpread,
                higherLows,
                lowerHighs,
                emaCrosses
        );
    }

    /**
     * Rule order matters. CHOPPY is tested first, so a choppy window is never labelled as a trend.
     * Then come UPTREND and DOWNTREND, then RANGE, and TRANSITION catches everything else.
     */
    private static StructuralScalpRegime classifyRegime(
            MarketData candle,
            BigDecimal ema9,
            BigDecimal ema21,
            BigDecimal previousEma21,
            BigDecimal atr,
            BigDecimal rsi,
            BigDecimal recentHigh,
            BigDecimal recentLow,
            BigDecimal distanceFromMean,
            boolean higherLows,
            boolean lowerHighs,
            int emaCrosses
    ) {
        // Range spans the prior 20 candles, excluding the current one.
        BigDecimal range = recentHigh.subtract(recentLow).abs();
        // Both bounds are inclusive, so RSI 43 and 57 both count as neutral.
        boolean neutralRsi = rsi.compareTo(new BigDecimal("43")) >= 0
                && rsi.compareTo(new BigDecimal("57")) <= 0;
        // Example: atr 2 allows a range up to 6.4, so a range of 6 is tight.
        boolean tightRange = range.compareTo(atr.multiply(new BigDecimal("3.20"))) <= 0;
        // Choppy needs at least three EMA or price-versus-EMA21 flips in the recent window,
        // neutral RSI and a tight range, all at once.
        if (emaCrosses >= 3 && neutralRsi && tightRange) {
            return StructuralScalpRegime.CHOPPY;
        }

        // Rejects longs whose close is more than 1.8 ATR from EMA21. At 1.8 exactly the entry
        // still passes.
        boolean notLateLong = distanceFromMean.compareTo(new BigDecimal("1.80")) <= 0;
        // An uptrend needs all five conditions: close above EMA21, EMA9 above EMA21, EMA21 rising
        // since the previous candle, higher lows, and not late.
        if (candle.getClose().compareTo(ema21) > 0
                && ema9.compareTo(ema21) > 0
                && ema21.compareTo(previousEma21) > 0
                && higherLows
                && notLateLong) {
            return StructuralScalpRegime.UPTREND;
        }

        // Same 1.8 ATR limit as the long side. The distance is absolute, so it is
        // direction-agnostic.
        boolean notLateShort = distanceFromMean.compareTo(new BigDecimal("1.80")) <= 0;
        if (candle.getClose().compareTo(ema21) < 0
                && ema9.compareTo(ema21) < 0
                && ema21.compareTo(previousEma21) < 0
                && lowerHighs
                && notLateShort) {
            return StructuralScalpRegime.DOWNTREND;
        }

        // A tight range that is neither choppy nor trending.
        if (tightRange) {
            return StructuralScalpRegime.RANGE;
        }
        return StructuralScalpRegime.TRANSITION;
    }

    /**
     * Seeded with the close of the first candle in the window, then updated as value + (close -
     * value) * 2/(period+1). Example: period 9 gives a multiplier of 0.2, so previous 100 and
     * close 105 give 101.
     */
    private static BigDecimal ema(List<MarketData> candles, int period) {
        // Only the last period*4 candles are used (36 for EMA9, 84 for EMA21), so results depend
        // on where this window starts, not on full history.
        int start = Math.max(0, candles.size() - (period * 4));
        BigDecimal multiplier = new BigDecimal("2")
                .divide(BigDecimal.valueOf(period + 1L), SCALE, RoundingMode.HALF_UP);
        BigDecimal value = candles.get(start).getClose();
        for (int i = start + 1; i < candles.size(); i++) {
            value = candles.get(i).getClose()
                    .subtract(value)
                    .multiply(multiplier)
                    .add(value);
        }
        return value.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * A simple mean of true ranges over the last period candles, not Wilder smoothing. Example:
     * high 105, low 100, previous close 98 gives max(5, 7, 2) = 7.
     */
    private static BigDecimal atr(List<MarketData> candles, int period) {
        // Starts at 1 or later, because each true range needs the previous close.
        int start = Math.max(1, candles.size() - period);
        BigDecimal sum = BigDecimal.ZERO;
        int count = 0;
        for (int i = start; i < candles.size(); i++) {
            MarketData candle = candles.get(i);
            BigDecimal previousClose = candles.get(i - 1).getClose();
            BigDecimal trueRange = candle.getHigh().subtract(candle.getLow()).abs()
                    .max(candle.getHigh().subtract(previousClose).abs())
                    .max(candle.getLow().subtract(previousClose).abs());
            sum = sum.add(trueRange);
            count++;
        }
        // Returns zero when the list has one candle. from() floors that value anyway.
        return count == 0 ? BigDecimal.ZERO : sum.divide(BigDecimal.valueOf(count), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Uses simple sums of gains and losses over the last period close-to-close changes, without
     * smoothing. A zero change counts as a zero gain.
     */
    private static BigDecimal rsi(List<MarketData> candles, int period) {
        int start = Math.max(1, candles.size() - period);
        BigDecimal gains = BigDecimal.ZERO;
        BigDecimal losses = BigDecimal.ZERO;
        for (int i = start; i < candles.size(); i++) {
            BigDecimal change = candles.get(i).getClose().subtract(candles.get(i - 1).getClose());
            if (change.signum() >= 0) {
                gains = gains.add(change);
            } else {
                losses = losses.add(change.abs());
            }
        }
        // No losses, which includes a run of all-flat closes, returns 100.
        if (losses.compareTo(BigDecimal.ZERO) == 0) {
            return new BigDecimal("100");
        }
        // Example: gains 6 and losses 2 give RS 3, so RSI = 100 - 100/4 = 75.
        BigDecimal relativeStrength = gains.divide(losses, SCALE, RoundingMode.HALF_UP);
        return new BigDecimal("100")
                .subtract(new BigDecimal("100").divide(BigDecimal.ONE.add(relativeStrength), SCALE, RoundingMode.HALF_UP));
    }

    /**
     * Typical price (high+low+close)/3, weighted by volume over the last period candles.
     */
    private static BigDecimal vwap(List<MarketData> candles, int period) {
        BigDecimal pv = BigDecimal.ZERO;
        BigDecimal volume = BigDecimal.ZERO;
        for (MarketData candle : tail(candles, period)) {
            BigDecimal typical = candle.getHigh().add(candle.getLow()).add(candle.getClose())
                    .divide(new BigDecimal("3"), SCALE, RoundingMode.HALF_UP);
            pv = pv.add(typical.multiply(candle.getVolume()));
            volume = volume.add(candle.getVolume());
        }
        // Zero total volume falls back to the last close.
        return volume.compareTo(BigDecimal.ZERO) == 0
                ? candles.get(candles.size() - 1).getClose()
                : pv.divide(volume, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Divides by the actual window size, which is fewer than period candles only for short lists.
     * from() always passes at least 22 candles.
     */
    private static BigDecimal averageVolume(List<MarketData> candles, int period) {
        List<MarketData> window = tail(candles, period);
        BigDecimal sum = window.stream()
                .map(MarketData::getVolume)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return sum.divide(BigDecimal.valueOf(window.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Compares the lows of candles index-1 and index-2 with the lows three candles earlier. The
     * candle at index itself is excluded.
     */
    private static boolean higherLows(List<MarketData> candles, int index) {
        // Guards the index-5 lookup.
        if (index < 5) {
            return false;
        }
        return candles.get(index - 1).getLow().compareTo(candles.get(index - 4).getLow()) > 0
                && candles.get(index - 2).getLow().compareTo(candles.get(index - 5).getLow()) > 0;
    }

    /**
     * Mirror of higherLows, using highs and requiring both to be strictly lower.
     */
    private static boolean lowerHighs(List<MarketData> candles, int index) {
        if (index < 5) {
            return false;
        }
        return candles.get(index - 1).getHigh().compareTo(candles.get(index - 4).getHigh()) < 0
                && candles.get(index - 2).getHigh().compareTo(candles.get(index - 5).getHigh()) < 0;
    }

    /**
     * Counts sign flips over up to 11 candles of two signals: EMA9 versus EMA21, and close versus
     * EMA21. The EMAs are recomputed from scratch for each candle.
     */
    private static int emaCrosses(List<MarketData> candles, int index) {
        // Never starts below 22. With index 21 the loop does not run and the result is 0.
        int start = Math.max(22, index - 10);
        Integer previousSpreadSign = null;
        int crosses = 0;
        Integer previousPriceSign = null;
        int priceCrosses = 0;
        for (int i = start; i <= index; i++) {
            BigDecimal ema21 = ema(candles.subList(0, i + 1), 21);
            BigDecimal ema9 = ema(candles.subList(0, i + 1), 9);
            int spreadSign = ema9.compareTo(ema21);
            int priceSign = candles.get(i).getClose().compareTo(ema21);
            // A zero sign is neither counted nor stored, so a touch followed by a return to the
            // same side is not a cross, while a move through zero to the other side is.
            if (previousSpreadSign != null
                    && spreadSign != 0
                    && previousSpreadSign != 0
                    && spreadSign != previousSpreadSign) {
                crosses++;
            }
            if (previousPriceSign != null
                    && priceSign != 0
                    && previousPriceSign != 0
                    && priceSign != previousPriceSign) {
                priceCrosses++;
            }
            // Keeps the last non-zero sign, so a flip is measured across any run of exact
            // equality.
            if (spreadSign != 0) {
                previousSpreadSign = spreadSign;
            }
            if (priceSign != 0) {
                previousPriceSign = priceSign;
            }
        }
        // The larger of the two counts, not their sum.
        return Math.max(crosses, priceCrosses);
    }

    /**
     * Copies the trailing sublist, so later changes to the source list do not affect the result.
     */
    private static List<MarketData> tail(List<MarketData> candles, int period) {
        return new ArrayList<>(candles.subList(Math.max(0, candles.size() - period), candles.size()));
    }
}
