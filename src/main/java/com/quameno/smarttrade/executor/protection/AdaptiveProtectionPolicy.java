/*
 * Turns an entry price and recent candles into stop-loss, take-profit and trailing distances.
 * calculate averages the true range of the candles and scales it by a trend factor. It then clamps
 * the result between configured percentages of entry and widens the take-profit to cover estimated
 * cost. In three cases it hands off to the fixed-point MovementProtectionPolicy instead: adaptive
 * protection is disabled, config is absent, or entry or range is not positive. That result comes
 * back with zero trailing distance and breakeven off.
 */
package com.quameno.smarttrade.executor.protection;

import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.brain.context.TrendStrengthClassification;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.TimeframeProfile;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * Creates adaptive protection levels based on recent movement, trend strength and estimated trading cost.
 */
public class AdaptiveProtectionPolicy {

    /**
     * The take-profit distance starts at twice the final stop distance, so the take-to-stop ratio
     * is never below 2.
     */
    private static final BigDecimal MIN_RR = new BigDecimal("2.0");

    private final MovementProtectionPolicy fallbackPolicy;

    public AdaptiveProtectionPolicy(TimeframeProfile fallbackProfile) {
        this.fallbackPolicy = new MovementProtectionPolicy(fallbackProfile);
    }

    public AdaptiveProtectionPlan calculate(String symbol,
                                            String timeframe,
                                            SignalType side,
                                            BigDecimal entryPrice,
                                            List<MarketData> recentCandles,
                                            MarketContext marketContext,
                                            AgentConfig config) {
        // The fallback throws IllegalArgumentException when its profile distances, the entry or
        // the side are invalid, and that exception reaches the caller.
        if (config == null || !config.isAdaptiveProtectionEnabled()) {
            ProtectionLevels fallback = fallbackPolicy.calculate(symbol, timeframe, side, entryPrice);
            return AdaptiveProtectionPlan.from(fallback, BigDecimal.ZERO, false, "ADAPTIVE_PROTECTION_OBSERVATION_ONLY");
        }
        BigDecimal entry = value(entryPrice);
        BigDecimal atr = averageTrueRange(recentCandles);
        // A null entry has become zero here and so also falls back; fewer than two candles yield a
        // zero range and take the same path.
        if (entry.compareTo(BigDecimal.ZERO) <= 0 || atr.compareTo(BigDecimal.ZERO) <= 0) {
            ProtectionLevels fallback = fallbackPolicy.calculate(symbol, timeframe, side, entryPrice);
            return AdaptiveProtectionPlan.from(fallback, BigDecimal.ZERO, false, "ADAPTIVE_PROTECTION_FALLBACK_MISSING_ATR");
        }
        BigDecimal estimatedCost = marketContext == null || marketContext.getEstimatedTradingCost() == null
                ? BigDecimal.ZERO
                : marketContext.getEstimatedTradingCost();
        BigDecimal trendFactor = trendFactor(marketContext);
        // The config percentages are multiplied directly by entry, so they act as fractions.
        // Example: ATR 10 with a STRONG trend gives 13.5; with entry 1000 and a minimum of 0.01
        // the floor is 10, so 13.5 is kept.
        BigDecimal stopDistance = atr.multiply(trendFactor)
                .max(entry.multiply(BigDecimal.valueOf(config.getMinStopDistancePct())));
        // The halving comes after the floor, so a SELL in SPOT_MARGIN can end below the minimum
        // percentage; continuing the example, 13.5 becomes 6.75.
        stopDistance = stopDistance.multiply(shortSpotMarginStopFactor(side, config));
        BigDecimal maxStopDistance = entry.multiply(BigDecimal.valueOf(config.getMaxStopDistancePct()));
        // A zero or negative maximum percentage disables the cap rather than forcing a zero stop.
        if (maxStopDistance.compareTo(BigDecimal.ZERO) > 0) {
            stopDistance = stopDistance.min(maxStopDistance);
        }
        // The cost floor is cost times the configured multiplier; with stop 13.5, cost 5 and
        // multiplier 8 the take distance is max(27, 40) = 40.
        BigDecimal takeDistance = stopDistance.multiply(MIN_RR)
                .max(estimatedCost.multiply(BigDecimal.valueOf(config.getMinExpectedMoveCostMultiplier())));
        // Trailing uses its own factor on the raw ATR rather than the clamped stop, and never
        // drops below twice the estimated cost.
        BigDecimal trailingDistance = atr.multiply(trailingFactor(marketContext))
                .max(estimatedCost.multiply(new BigDecimal("2")));

        // Any side other than SELL is treated as a long, putting the stop below entry; unlike the
        // fallback, these two prices are not rescaled to 8 places.
        ProtectionLevels levels = ProtectionLevels.builder()
                .stopLoss(side == SignalType.SELL ? entry.add(stopDistance) : entry.subtract(stopDistance))
                .takeProfit(side == SignalType.SELL ? entry.subtract(takeDistance) : entry.add(takeDistance))
                .stopDistancePoints(stopDistance.setScale(8, RoundingMode.HALF_UP))
                .takeDistancePoints(takeDistance.setScale(8, RoundingMode.HALF_UP))
                .build();

        // Because takeDistance is at least the cost floor, this is true only when twice the stop
        // distance strictly exceeds that floor. In the example above 27 is below 40, so it is
        // false. A zero cost always gives true, since the stop distance is positive here.
        boolean breakevenAllowed = takeDistance.compareTo(estimatedCost.multiply(BigDecimal.valueOf(config.getMinExpectedMoveCostMultiplier()))) > 0;
        return new AdaptiveProtectionPlan(levels,
                trailingDistance.setScale(8, RoundingMode.HALF_UP),
                breakevenAllowed,
                "ADAPTIVE_PROTECTION_ACTIVE atr=" + atr + " stopDistance=" + stopDistance + " takeDistance=" + takeDistance + " estimatedCost=" + estimatedCost);
    }

    /**
     * Halves the stop distance for SELL signals in SPOT_MARGIN mode; all other cases keep the adaptive distance.
     */
    private BigDecimal shortSpotMarginStopFactor(SignalType side, AgentConfig config) {
        if (side == SignalType.SELL && config != null && config.getTradingMode() == TradingMode.SPOT_MARGIN) {
            return new BigDecimal("0.50");
        }
        return BigDecimal.ONE;
    }

    /**
     * Each candle's true range is the largest of high minus low, high minus previous close and low
     * minus previous close. The result is their plain mean over every candle after the first, at 8
     * places. Example: previous close 100, high 105 and low 102 give 5.
     */
    private BigDecimal averageTrueRange(List<MarketData> candles) {
        if (candles == null || candles.size() < 2) return BigDecimal.ZERO;
        BigDecimal sum = BigDecimal.ZERO;
        int count = 0;
        for (int i = 1; i < candles.size(); i++) {
            MarketData candle = candles.get(i);
            BigDecimal previousClose = candles.get(i - 1).getClose();
            BigDecimal highLow = candle.getHigh().subtract(candle.getLow()).abs();
            BigDecimal highClose = candle.getHigh().subtract(previousClose).abs();
            BigDecimal lowClose = candle.getLow().subtract(previousClose).abs();
            sum = sum.add(highLow.max(highClose).max(lowClose));
            count++;
        }
        return count == 0 ? BigDecimal.ZERO : sum.divide(BigDecimal.valueOf(count), 8, RoundingMode.HALF_UP);
    }

    private BigDecimal trendFactor(MarketContext context) {
        // A missing context or classification gets a factor between those for TRANSITIONAL and
        // STRONG.
        if (context == null || context.getTrendClassification() == null) return new BigDecimal("1.20");
        // The switch expression has no default, so every TrendStrengthClassification constant must
        // be listed for it to compile.
        return switch (context.getTrendClassification()) {
            case WEAK, DEAD -> new BigDecimal("0.90");
            case TRANSITIONAL -> new BigDecimal("1.10");
            case STRONG -> new BigDecimal("1.35");
            case EXPLOSIVE -> new BigDecimal("1.60");
        };
    }

    private BigDecimal trailingFactor(MarketContext context) {
        // Anything other than STRONG or EXPLOSIVE, including a missing context, gets the base
        // factor 1.30.
        TrendStrengthClassification trend = context == null ? null : context.getTrendClassification();
        if (trend == TrendStrengthClassification.EXPLOSIVE) return new BigDecimal("2.20");
        if (trend == TrendStrengthClassification.STRONG) return new BigDecimal("1.80");
        return new BigDecimal("1.30");
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Result of calculate. trailingDistancePoints is zero and breakevenAllowed false on every
     * fallback path. reason carries a status tag and, when active, the intermediate values.
     */
    public record AdaptiveProtectionPlan(ProtectionLevels levels,
                                         BigDecimal trailingDistancePoints,
                                         boolean breakevenAllowed,
                                         String reason) {
        static AdaptiveProtectionPlan from(ProtectionLevels levels, BigDecimal trailingDistancePoints, boolean breakevenAllowed, String reason) {
            return new AdaptiveProtectionPlan(levels, trailingDistancePoints, breakevenAllowed, reason);
        }
    }
}
