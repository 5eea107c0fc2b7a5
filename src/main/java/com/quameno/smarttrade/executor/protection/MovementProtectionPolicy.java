/*
 * Computes fixed-distance protection levels: the stop and take point distances come straight from
 * a timeframe profile and are added to or subtracted from the entry by side. Every result is
 * rounded half-up to 8 decimal places. Invalid input is rejected with an exception instead of
 * returning partial levels.
 */
package com.quameno.smarttrade.executor.protection;

import com.quameno.smarttrade.config.TimeframeProfile;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MovementProtectionPolicy {
    private final TimeframeProfile fallbackProfile;

    public MovementProtectionPolicy(TimeframeProfile fallbackProfile) {
        // A null profile is replaced by the one-minute default, so calculate never reads from a
        // null profile.
        this.fallbackProfile = fallbackProfile == null ? TimeframeProfile.oneMinuteDefault() : fallbackProfile;
    }

    public ProtectionLevels calculate(String symbol, String timeframe, SignalType side, BigDecimal entryPrice) {
        BigDecimal entry = value(entryPrice);
        BigDecimal stopDistance = value(fallbackProfile.getStopLossPoints());
        BigDecimal takeDistance = value(fallbackProfile.getTakeProfitPoints());
        // Null entry or profile distances have become zero and so also fail here; NONE is rejected
        // because it gives no direction.
        if (entry.compareTo(BigDecimal.ZERO) <= 0 || side == null || side == SignalType.NONE || stopDistance.compareTo(BigDecimal.ZERO) <= 0 || takeDistance.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("PROTECTION_RULE_MISSING");
        }
        // SELL puts the stop above entry and the target below; every other accepted side is
        // handled as a long.
        BigDecimal stopLoss = side == SignalType.SELL ? entry.add(stopDistance) : entry.subtract(stopDistance);
        BigDecimal takeProfit = side == SignalType.SELL ? entry.subtract(takeDistance) : entry.add(takeDistance);
        return ProtectionLevels.builder()
                .stopLoss(stopLoss.setScale(8, RoundingMode.HALF_UP))
                .takeProfit(takeProfit.setScale(8, RoundingMode.HALF_UP))
                .stopDistancePoints(stopDistance.setScale(8, RoundingMode.HALF_UP))
                .takeDistancePoints(takeDistance.setScale(8, RoundingMode.HALF_UP))
                .build();
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
