/*
 * Places an entry relative to recent structure from StructuralScalpContext values, checking rules
 * in a fixed order: too far from the mean, near EMA9 or EMA21, at the side's edge of the recent
 * range, beyond the range, and otherwise mid-range. The first matching rule wins, so a close that
 * is both near an EMA and at a range edge is reported as RETEST_ZONE.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class EntryLocationClassifier {

    public enum EntryLocation {
        SUPPORT_EDGE,
        RESISTANCE_EDGE,
        RETEST_ZONE,
        BREAKOUT_ZONE,
        MIDDLE_OF_RANGE,
        EXTENDED_FROM_MEAN
    }

    public EntryLocation classify(StructuralScalpContext context, SignalType side) {
        BigDecimal close = context.candle().getClose();
        BigDecimal atr = context.atr();
        if (context.distanceFromMeanAtr().compareTo(new BigDecimal("1.80")) > 0) {
            return EntryLocation.EXTENDED_FROM_MEAN;
        }
        BigDecimal meanDistance = close.subtract(context.ema9()).abs().min(close.subtract(context.ema21()).abs());
        if (meanDistance.compareTo(atr.multiply(new BigDecimal("0.45"))) <= 0) {
            return EntryLocation.RETEST_ZONE;
        }
        BigDecimal range = context.recentHigh().subtract(context.recentLow()).abs();
        // A zero-width range sets the position to 0.50, which matches neither edge. For example,
        // low 100, high 110 and close 102 give 0.2, which is a BUY support edge.
        BigDecimal position = range.compareTo(BigDecimal.ZERO) == 0
                ? new BigDecimal("0.50")
                : close.subtract(context.recentLow()).divide(range, 8, RoundingMode.HALF_UP);
        if (side == SignalType.BUY && position.compareTo(new BigDecimal("0.27")) <= 0) {
            return EntryLocation.SUPPORT_EDGE;
        }
        if (side == SignalType.SELL && position.compareTo(new BigDecimal("0.73")) >= 0) {
            return EntryLocation.RESISTANCE_EDGE;
        }
        boolean breakout = side == SignalType.BUY
                ? close.compareTo(context.recentHigh()) > 0
                : close.compareTo(context.recentLow()) < 0;
        if (breakout) {
            return EntryLocation.BREAKOUT_ZONE;
        }
        return EntryLocation.MIDDLE_OF_RANGE;
    }
}
