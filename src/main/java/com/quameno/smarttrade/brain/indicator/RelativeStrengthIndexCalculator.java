/*
 * Relative strength index (0..100) of the latest close in a list, returned at scale 4. Average
 * gain and loss start as the simple mean of the first period changes and are then smoothed over
 * every later change as (previous * (period - 1) + current) / period.
 */
package com.quameno.smarttrade.brain.indicator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class RelativeStrengthIndexCalculator {

    private static final int WORKING_SCALE = 12;
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * Needs a positive period and at least period + 1 closes, else IllegalArgumentException. With
     * no losses the result is 100, and with no change at all it is 50.
     */
    public BigDecimal calculate(List<BigDecimal> closes, int period) {
        if (period <= 0) {
            throw new IllegalArgumentException("RSI period must be positive");
        }
        if (closes == null || closes.size() < period + 1) {
            throw new IllegalArgumentException("Not enough close values to calculate RSI for period " + period);
        }
        BigDecimal periodValue = BigDecimal.valueOf(period);
        BigDecimal gainSum = BigDecimal.ZERO;
        BigDecimal lossSum = BigDecimal.ZERO;
        for (int index = 1; index <= period; index++) {
            BigDecimal change = closes.get(index).subtract(closes.get(index - 1));
            gainSum = gainSum.add(change.max(BigDecimal.ZERO));
            lossSum = lossSum.add(change.min(BigDecimal.ZERO).negate());
        }
        BigDecimal averageGain = gainSum.divide(periodValue, WORKING_SCALE, RoundingMode.HALF_UP);
        BigDecimal averageLoss = lossSum.divide(periodValue, WORKING_SCALE, RoundingMode.HALF_UP);
        BigDecimal previousWeight = BigDecimal.valueOf(period - 1L);
        for (int index = period + 1; index < closes.size(); index++) {
            BigDecimal change = closes.get(index).subtract(closes.get(index - 1));
            averageGain = averageGain.multiply(previousWeight).add(change.max(BigDecimal.ZERO))
                    .divide(periodValue, WORKING_SCALE, RoundingMode.HALF_UP);
            averageLoss = averageLoss.multiply(previousWeight).add(change.min(BigDecimal.ZERO).negate())
                    .divide(periodValue, WORKING_SCALE, RoundingMode.HALF_UP);
        }
        if (averageLoss.signum() == 0) {
            return (averageGain.signum() == 0 ? BigDecimal.valueOf(50) : HUNDRED).setScale(4, RoundingMode.HALF_UP);
        }
        // RSI = 100 - 100 / (1 + averageGain / averageLoss), written as 100 * gain / (gain + loss).
        return HUNDRED.multiply(averageGain)
                .divide(averageGain.add(averageLoss), 4, RoundingMode.HALF_UP);
    }
}
