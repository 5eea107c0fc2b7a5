/*
 * Exponential moving average of the latest value in a list, returned at scale 4. The average is
 * seeded with the simple mean of the first period values and then carried through every later
 * value with the weight 2 / (period + 1).
 */
package com.quameno.smarttrade.brain.indicator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class ExponentialMovingAverageCalculator {

    private static final int WORKING_SCALE = 12;

    /**
     * Needs a positive period and at least period values, else IllegalArgumentException. For
     * example closes 1..5 with period 3 seed at 2, then give 3 and 4, so the result is 4.0000.
     */
    public BigDecimal calculate(List<BigDecimal> values, int period) {
        if (period <= 0) {
            throw new IllegalArgumentException("EMA period must be positive");
        }
        if (values == null || values.size() < period) {
            throw new IllegalArgumentException("Not enough values to calculate EMA for period " + period);
        }
        BigDecimal multiplier = BigDecimal.valueOf(2)
                .divide(BigDecimal.valueOf(period + 1L), WORKING_SCALE, RoundingMode.HALF_UP);
        BigDecimal ema = values.subList(0, period).stream()
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(period), WORKING_SCALE, RoundingMode.HALF_UP);
        for (int index = period; index < values.size(); index++) {
            ema = values.get(index).subtract(ema)
                    .multiply(multiplier)
                    .add(ema)
                    .setScale(WORKING_SCALE, RoundingMode.HALF_UP);
        }
        return ema.setScale(4, RoundingMode.HALF_UP);
    }
}
