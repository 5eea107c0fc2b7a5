/*
 * Computes a protective stop for an open position from its progress at candle close. Once the
 * directional move covers the round-trip cost plus a minimum net profit, the stop is locked that
 * far past entry. Past a further trailing margin, the stop is also pulled toward the closed
 * candle's extreme and the micro range level. The result never loosens the caller's current stop,
 * and the class holds no state, so each call depends only on its arguments.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NetDisplacementProtectionPolicy {
    private static final BigDecimal MIN_LOCKED_NET_PROFIT_PCT = new BigDecimal("0.0005"); // 0.05%
    private static final BigDecimal TRAILING_EXTRA_PCT = new BigDecimal("0.0015"); // 0.15%

    /**
     * For a BUY at 100 with cost 0.15, the required net is 0.05 and the trigger is 0.20, so a move
     * of 0.20 locks the stop at 100.20. The trailing threshold is 0.20 + 0.15 = 0.35, so a move of
     * 0.40 also lifts the stop to the candle low or micro range high when either is above 100.20.
     */
    public Protection update(
            SignalType side,
            BigDecimal entryPrice,
            BigDecimal currentStop,
            BigDecimal closedDirectionalMove,
            BigDecimal roundTripCostPoints,
            MarketData closedCandle,
            MarketContext context
    ) {
        // Any missing core input returns the current stop unchanged with nothing armed;
        // closedCandle and context may be null.
        if (side == null
                || entryPrice == null
                || currentStop == null
                || closedDirectionalMove == null
                || roundTripCostPoints == null) {
            return Protection.none(currentStop);
        }
        BigDecimal requiredNet = entryPrice.multiply(MIN_LOCKED_NET_PROFIT_PCT);
        BigDecimal lockTrigger = roundTripCostPoints.add(requiredNet);
        if (closedDirectionalMove.compareTo(lockTrigger) < 0) {
            return Protection.none(currentStop);
        }
        // A SELL locks below entry by the same distance that a BUY locks above it.
        BigDecimal lockedPrice = side == SignalType.BUY
                ? entryPrice.add(lockTrigger)
                : entryPrice.subtract(lockTrigger);
        lockedPrice = lockedPrice.setScale(8, RoundingMode.HALF_UP);
        boolean trailing = closedDirectionalMove.compareTo(
                lockTrigger.add(entryPrice.multiply(TRAILING_EXTRA_PCT))
        ) >= 0;
        BigDecimal protectedStop = lockedPrice;
        if (trailing && closedCandle != null) {
            if (side == SignalType.BUY && closedCandle.getLow() != null) {
                protectedStop = protectedStop.max(closedCandle.getLow());
            }
            if (side == SignalType.SELL && closedCandle.getHigh() != null) {
                protectedStop = protectedStop.min(closedCandle.getHigh());
            }
            if (context != null) {
                BigDecimal level = side == SignalType.BUY
                        ? context.getMicroRangeHigh()
                        : context.getMicroRangeLow();
                if (level != null) {
                    protectedStop = side == SignalType.BUY
                            ? protectedStop.max(level)
                            : protectedStop.min(level);
                }
            }
        }
        protectedStop = protectedStop.setScale(8, RoundingMode.HALF_UP);
        // Keeps the stricter of the existing stop and the protected stop, so a stop that is
        // already tighter is never moved back.
        BigDecimal effectiveStop = side == SignalType.BUY
                ? currentStop.max(protectedStop)
                : currentStop.min(protectedStop);
        // trailingStopPrice is filled only when trailing is armed, and exitReason tells which
        // stage set the stop.
        return new Protection(
                effectiveStop.setScale(8, RoundingMode.HALF_UP),
                lockedPrice,
                trailing ? protectedStop : null,
                true,
                trailing,
                trailing ? "NET_TRAILING_EXIT" : "NET_PROFIT_LOCK"
        );
    }

    public record Protection(
            BigDecimal effectiveStop,
            BigDecimal lockedPrice,
            BigDecimal trailingStopPrice,
            boolean profitLockArmed,
            boolean trailingStopArmed,
            String exitReason
    ) {
        /**
         * Used when nothing is armed: the effective stop is the caller's stop and every other
         * field is empty.
         */
        private static Protection none(BigDecimal currentStop) {
            return new Protection(currentStop, null, null, false, false, null);
        }
    }
}
