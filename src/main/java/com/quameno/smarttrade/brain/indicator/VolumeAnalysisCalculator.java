/*
 * Simple moving average of the most recent volume values, returned at scale 4.
 */
package com.quameno.smarttrade.brain.indicator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class VolumeAnalysisCalculator {

    /**
     * Calculates the simple moving average of the last period volume values.
     */
    public BigDecimal average(List<BigDecimal> volumes, int period) {
        if (volumes.size() < period) {
            throw new IllegalArgumentException("Not enough volume values to calculate average for period " + period);
        }

        // Takes the tail of the list; e.g. volumes 10, 20, 30, 40 with period 3 gives 20 + 30 + 40
        // = 90, divided by 3 = 30.0000. A period of 0 leaves an empty window, and the division
        // then throws ArithmeticException.
        List<BigDecimal> window = volumes.subList(volumes.size() - period, volumes.size());
        BigDecimal total = window.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        return total.divide(BigDecimal.valueOf(window.size()), 4, RoundingMode.HALF_UP);
    }
}
