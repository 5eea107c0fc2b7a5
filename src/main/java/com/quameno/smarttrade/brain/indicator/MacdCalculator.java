/*
 * Computes MACD, its signal line and histogram from a list of closes, using the injected EMA
 * calculator for every average. It validates the periods and the list length first, then takes the
 * MACD line from the whole list. It builds a rolling MACD series by recomputing both EMAs on each
 * growing prefix, and feeds that series back into the EMA calculator to get the signal line.
 */
package com.quameno.smarttrade.brain.indicator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class MacdCalculator {

    private final ExponentialMovingAverageCalculator emaCalculator;

    public MacdCalculator(ExponentialMovingAverageCalculator emaCalculator) {
        this.emaCalculator = emaCalculator;
    }

    /**
     * Calculates MACD, signal line, and histogram for the latest close.
     *
     * MACD Line = EMA(fastPeriod) - EMA(slowPeriod)
     * Signal Line = EMA(signalPeriod) applied to rolling MACD values
     * Histogram = MACD Line - Signal Line
     */
    public MacdResult calculate(
            List<BigDecimal> closes,
            int fastPeriod,
            int slowPeriod,
            int signalPeriod
    ) {
        if (fastPeriod <= 0 || slowPeriod <= 0 || signalPeriod <= 0) {
            throw new IllegalArgumentException("MACD periods must be positive");
        }
        if (fastPeriod >= slowPeriod) {
            throw new IllegalArgumentException("MACD fast period must be less than slow period");
        }

        // The series loop yields closes.size() - slowPeriod + 1 values, so this bound guarantees
        // at least signalPeriod of them; e.g. slow 26 and signal 9 need 34 closes, giving exactly
        // 9 MACD values.
        int minimumSize = slowPeriod + signalPeriod - 1;
        if (closes.size() < minimumSize) {
            throw new IllegalArgumentException(
                    "Not enough close values to calculate MACD; required=" + minimumSize
            );
        }

        // This equals the last element the loop below adds, because the final prefix is the whole
        // list.
        BigDecimal macdLine = emaCalculator.calculate(closes, fastPeriod)
                .subtract(emaCalculator.calculate(closes, slowPeriod))
                .setScale(4, RoundingMode.HALF_UP);

        List<BigDecimal> macdSeries = new ArrayList<>();
        // The loop starts at slowPeriod so every prefix is long enough for the slow EMA. It calls
        // the EMA calculator twice per prefix, so the number of calls grows with the list length.
        for (int index = slowPeriod; index <= closes.size(); index++) {
            List<BigDecimal> window = closes.subList(0, index);
            BigDecimal fastEma = emaCalculator.calculate(window, fastPeriod);
            BigDecimal slowEma = emaCalculator.calculate(window, slowPeriod);
            macdSeries.add(fastEma.subtract(slowEma).setScale(4, RoundingMode.HALF_UP));
        }

        // The signal is an EMA of MACD values rather than of prices, so its period counts MACD
        // points; with the minimum input, all of them are used.
        BigDecimal signalLine = emaCalculator.calculate(macdSeries, signalPeriod);
        BigDecimal histogram = macdLine.subtract(signalLine)
                .setScale(4, RoundingMode.HALF_UP);

        return MacdResult.builder()
                .macdLine(macdLine)
                .signalLine(signalLine)
                .histogram(histogram)
                .build();
    }
}
