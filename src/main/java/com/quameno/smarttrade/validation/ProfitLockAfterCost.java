/*
 * Computes a tighter protective stop for an open position once price has moved past execution cost
 * plus a margin. Each call is stateless: the caller supplies the current stop and the favourable
 * move in price points, and effectiveStop never loosens that stop (max for buys, min for sells).
 * There are two tiers, a fixed profit lock and a trailing stop, and the higher trailing threshold
 * is checked first.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ProfitLockAfterCost {
    /**
     * Thresholds are fractions of the entry price, added on top of the cost in points.
     */
    private static final BigDecimal MIN_PROFIT_TRIGGER_PCT = new BigDecimal("0.0015");
    private static final BigDecimal TRAILING_TRIGGER_PCT = new BigDecimal("0.0030");
    private static final BigDecimal MIN_LOCKED_NET_PROFIT_PCT = new BigDecimal("0.0005");

    /**
     * Any null core input returns the current stop unchanged. Example: entry 100 and cost 0.2 give
     * a lock at 100.25, a trailing trigger of 0.5 and a lock trigger of 0.35. A move of 0.4 arms
     * only the lock, raising the stop to at least 100.25.
     */
    public Protection updateBuy(BigDecimal entryPrice,
                                BigDecimal currentStop,
                                BigDecimal favorableMove,
                                BigDecimal executableCostPoints,
                                MarketData previousCandle,
                                MarketContext context) {
        if (entryPrice == null || currentStop == null || favorableMove == null || executableCostPoints == null) {
            return Protection.none(currentStop);
        }
        BigDecimal profitLock = entryPrice.add(executableCostPoints)
                .add(entryPrice.multiply(MIN_LOCKED_NET_PROFIT_PCT))
                .setScale(8, RoundingMode.HALF_UP);
        BigDecimal trailingTrigger = executableCostPoints.add(entryPrice.multiply(TRAILING_TRIGGER_PCT));
        // In the trailing tier the stop becomes the highest of the lock, the previous candle's low
        // and the micro-range high, so it never sits below the lock.
        if (favorableMove.compareTo(trailingTrigger) >= 0) {
            BigDecimal trailingStop = profitLock;
            if (previousCandle != null && previousCandle.getLow() != null) {
                trailingStop = trailingStop.max(previousCandle.getLow());
            }
            if (context != null && context.getMicroRangeHigh() != null) {
                trailingStop = trailingStop.max(context.getMicroRangeHigh());
            }
            trailingStop = trailingStop.setScale(8, RoundingMode.HALF_UP);
            return new Protection(currentStop.max(trailingStop), profitLock, trailingStop, true, true, "TRAILING_PROFIT_LOCK_AFTER_COST");
        }
        BigDecimal profitTrigger = executableCostPoints.add(entryPrice.multiply(MIN_PROFIT_TRIGGER_PCT));
        if (favorableMove.compareTo(profitTrigger) >= 0) {
            return new Protection(currentStop.max(profitLock), profitLock, null, true, false, "MIN_NET_PROFIT_LOCK_AFTER_COST");
        }
        return Protection.none(currentStop);
    }

    /**
     * Mirrors updateBuy. The lock sits below the entry, and the trailing tier takes the lowest of
     * the lock, the previous high and the micro-range low.
     */
    public Protection updateSell(BigDecimal entryPrice,
                                 BigDecimal currentStop,
                                 BigDecimal favorableMove,
                                 BigDecimal executableCostPoints,
                                 MarketData previousCandle,
                                 MarketContext context) {
        if (entryPrice == null || currentStop == null || favorableMove == null || executableCostPoints == null) {
            return Protection.none(currentStop);
        }
        BigDecimal profitLock = entryPrice.subtract(executableCostPoints)
                .subtract(entryPrice.multiply(MIN_LOCKED_NET_PROFIT_PCT))
                .setScale(8, RoundingMode.HALF_UP);
        BigDecimal trailingTrigger = executableCostPoints.add(entryPrice.multiply(TRAILING_TRIGGER_PCT));
        if (favorableMove.compareTo(trailingTrigger) >= 0) {
            BigDecimal trailingStop = profitLock;
            if (previousCandle != null && previousCandle.getHigh() != null) {
                trailingStop = trailingStop.min(previousCandle.getHigh());
            }
            if (context != null && context.getMicroRangeLow() != null) {
                trailingStop = trailingStop.min(context.getMicroRangeLow());
            }
            trailingStop = trailingStop.setScale(8, RoundingMode.HALF_UP);
            return new Protection(currentStop.min(trailingStop), profitLock, trailingStop, true, true, "TRAILING_PROFIT_LOCK_AFTER_COST");
        }
        BigDecimal profitTrigger = executableCostPoints.add(entryPrice.multiply(MIN_PROFIT_TRIGGER_PCT));
        if (favorableMove.compareTo(profitTrigger) >= 0) {
            return new Protection(currentStop.min(profitLock), profitLock, null, true, false, "MIN_NET_PROFIT_LOCK_AFTER_COST");
        }
        return Protection.none(currentStop);
    }

        /**
         * trailingStopPrice is null unless the trailing tier fired, and exitReason names the tier.
         * none keeps the current stop with nothing armed.
         */
        public record Protection(BigDecimal effectiveStop,
                             BigDecimal profitLockPrice,
                             BigDecimal trailingStopPrice,
                             boolean profitLockArmed,
                             boolean trailingStopArmed,
                             String exitReason) {
        private static Protection none(BigDecimal currentStop) {
            return new Protection(currentStop, null, null, false, false, null);
        }
    }
}
