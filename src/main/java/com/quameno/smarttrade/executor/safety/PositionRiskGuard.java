/*
 * Guards changes to an open position's stop-loss and take-profit. A request is accepted only if
 * the stop does not move toward more risk and the resulting reward-to-risk ratio meets a minimum.
 * validate fills in missing levels from the current ones and checks the stop against both the
 * current and the original stop. It then computes the ratio from the entry price. A blocked result
 * carries the current levels, so callers can keep them unchanged. Helpers measure how far price
 * has moved against or in favor of a side.
 */
package com.quameno.smarttrade.executor.safety;

import com.quameno.smarttrade.executor.model.LogicalPosition;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

public class PositionRiskGuard {

    private final BigDecimal minRiskReward;

    /**
     * A null, zero or negative minimum falls back to 1.5.
     */
    public PositionRiskGuard(BigDecimal minRiskReward) {
        this.minRiskReward = value(minRiskReward).compareTo(BigDecimal.ZERO) > 0
                ? value(minRiskReward)
                : new BigDecimal("1.5");
    }

    /**
     * REGLA CERRADA:
     *
     * SELL:
     * - stop nuevo solo puede mejorar hacia abajo, nunca aumentar riesgo.
     * - take nuevo se acepta solo si mantiene riesgo/beneficio mínimo.
     *
     * BUY:
     * - stop nuevo solo puede mejorar hacia arriba, nunca aumentar riesgo.
     * - take nuevo se acepta solo si mantiene riesgo/beneficio mínimo.
     */
    public GuardedProtection validate(LogicalPosition position,
                                      BigDecimal requestedStopLoss,
                                      BigDecimal requestedTakeProfit) {

        // With no position side, the request is accepted as given. It is not scaled, and values
        // may be null.
        if (position == null || position.getSide() == null || position.getSide() == SignalType.NONE) {
            return GuardedProtection.accept(requestedStopLoss, requestedTakeProfit, "NO_OPEN_POSITION");
        }

        BigDecimal currentStop = value(position.getStopLoss());
        BigDecimal currentTake = value(position.getTakeProfit());
        // With no original stop, the check compares only against the current stop.
        BigDecimal originalStop = value(position.getOriginalStopLoss()).compareTo(BigDecimal.ZERO) > 0
                ? value(position.getOriginalStopLoss())
                : currentStop;

        // A null, zero or negative requested level means keep the current one, and the same holds
        // for the take-profit.
        BigDecimal nextStop = value(requestedStopLoss).compareTo(BigDecimal.ZERO) > 0
                ? value(requestedStopLoss)
                : currentStop;

        BigDecimal nextTake = value(requestedTakeProfit).compareTo(BigDecimal.ZERO) > 0
                ? value(requestedTakeProfit)
                : currentTake;

        // A BUY stop may only rise or stay put; a SELL stop may only fall. Example: a BUY with
        // current 95 and original 90 accepts 96 and blocks 94.
        boolean stopImprovesRisk = position.getSide() == SignalType.BUY
                ? nextStop.compareTo(currentStop) >= 0 && nextStop.compareTo(originalStop) >= 0
                : (currentStop.signum() <= 0 || nextStop.compareTo(currentStop) <= 0)
                        && (originalStop.signum() <= 0 || nextStop.compareTo(originalStop) <= 0);

        if (!stopImprovesRisk) {
            return GuardedProtection.block(
                    currentStop,
                    currentTake,
                    "STOP_WOULD_INCREASE_RISK"
            );
        }

        // A missing entry price counts as zero.
        BigDecimal riskReward = riskReward(position.getSide(), value(position.getEntryPrice()), nextStop, nextTake);
        // Example: BUY entry 100, stop 95, take 108 gives risk 5 and reward 8, a ratio of 1.6,
        // which passes a 1.5 minimum. A take of 106 gives 1.2 and is blocked.
        if (riskReward.compareTo(minRiskReward) < 0) {
            return GuardedProtection.block(
                    currentStop,
                    currentTake,
                    "TAKE_PROFIT_WOULD_DESTROY_MIN_RR"
            );
        }

        // Only accepted updates are scaled to 8 decimals with HALF_UP.
        return GuardedProtection.accept(
                nextStop.setScale(8, RoundingMode.HALF_UP),
                nextTake.setScale(8, RoundingMode.HALF_UP),
                "STOP_TAKE_UPDATE_ACCEPTED"
        );
    }

    /**
     * A SELL moves against when price rises above entry. Any other side, NONE included, is treated
     * as BUY. The result is never negative: a SELL at entry 100 and price 103 gives 3, and at
     * price 97 it gives 0.
     */
    public BigDecimal movementAgainstPoints(SignalType side, BigDecimal entryPrice, BigDecimal currentPrice) {
        if (side == SignalType.SELL) {
            return value(currentPrice).subtract(value(entryPrice)).max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
        }
        return value(entryPrice).subtract(value(currentPrice)).max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
    }

    public BigDecimal movementFavorPoints(SignalType side, BigDecimal entryPrice, BigDecimal currentPrice) {
        if (side == SignalType.SELL) {
            return value(entryPrice).subtract(value(currentPrice)).max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
        }
        return value(currentPrice).subtract(value(entryPrice)).max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * A reward of zero or less gives 0, which always fails the positive minimum. A risk of zero or
     * less, with the stop at or past entry on the profit side, gives 999999, which passes any
     * realistic minimum.
     */
    private BigDecimal riskReward(SignalType side, BigDecimal entry, BigDecimal stop, BigDecimal take) {
        BigDecimal risk = side == SignalType.SELL ? stop.subtract(entry) : entry.subtract(stop);
        BigDecimal reward = side == SignalType.SELL ? entry.subtract(take) : take.subtract(entry);

        if (reward.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        if (risk.compareTo(BigDecimal.ZERO) <= 0) {
            return new BigDecimal("999999.00000000");
        }

        return reward.divide(risk, 8, RoundingMode.HALF_UP);
    }

    private static BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    @Getter
    @Builder
    @ToString
    @EqualsAndHashCode
    public static final class GuardedProtection {
        /**
         * False when validate blocked the change; the stop and take then hold the unchanged
         * current levels.
         */
        private final boolean accepted;
        private final BigDecimal stopLoss;
        private final BigDecimal takeProfit;
        private final String reason;

        static GuardedProtection accept(BigDecimal stopLoss, BigDecimal takeProfit, String reason) {
            return GuardedProtection.builder()
                    .accepted(true)
                    .stopLoss(stopLoss)
                    .takeProfit(takeProfit)
                    .reason(reason)
                    .build();
        }

        static GuardedProtection block(BigDecimal stopLoss, BigDecimal takeProfit, String reason) {
            return GuardedProtection.builder()
                    .accepted(false)
                    .stopLoss(stopLoss)
                    .takeProfit(takeProfit)
                    .reason(reason)
                    .build();
        }
    }
}
