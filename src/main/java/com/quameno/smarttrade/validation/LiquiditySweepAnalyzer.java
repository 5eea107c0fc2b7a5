/*
 * Classifies how price treated a defended level between the swing candle and the confirmation
 * candle of a structural setup. A BUY defends the level from above: the window sweeps it when some
 * low trades below it, and the rejection holds when the confirmation candle closes back at or
 * above it. A SELL mirrors this with highs above the level and a close at or below it. Only a
 * sweep that was rejected counts as VALID_REJECTION; a level that was never swept, or a close on
 * the wrong side of it, is a FAILED_REJECTION, as is a window that cannot be read.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.util.List;

public class LiquiditySweepAnalyzer {

    public enum Classification {
        VALID_REJECTION,
        FAILED_REJECTION
    }

    public Classification classify(List<MarketData> history,
                                   int swingIndex,
                                   int confirmationIndex,
                                   SignalType side,
                                   BigDecimal defendedLevel) {
        if (history == null || defendedLevel == null
                || (side != SignalType.BUY && side != SignalType.SELL)
                || swingIndex < 0 || confirmationIndex < swingIndex || confirmationIndex >= history.size()) {
            return Classification.FAILED_REJECTION;
        }
        boolean swept = false;
        for (int index = swingIndex; index <= confirmationIndex; index++) {
            MarketData candle = history.get(index);
            swept |= side == SignalType.BUY
                    ? candle.getLow().compareTo(defendedLevel) < 0
                    : candle.getHigh().compareTo(defendedLevel) > 0;
        }
        BigDecimal close = history.get(confirmationIndex).getClose();
        boolean held = side == SignalType.BUY
                ? close.compareTo(defendedLevel) >= 0
                : close.compareTo(defendedLevel) <= 0;
        return swept && held ? Classification.VALID_REJECTION : Classification.FAILED_REJECTION;
    }
}
