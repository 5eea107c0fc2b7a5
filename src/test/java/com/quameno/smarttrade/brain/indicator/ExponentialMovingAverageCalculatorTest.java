/*
 * Tests of the EMA calculator: a hand-worked value seeded by the simple mean, and the refusal of
 * too few values.
 */
package com.quameno.smarttrade.brain.indicator;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ExponentialMovingAverageCalculatorTest {

    private final ExponentialMovingAverageCalculator calculator = new ExponentialMovingAverageCalculator();

    @Test
    void seedsWithSimpleMeanThenWeightsLaterValues() {
        // Period 3: seed (2+4+6)/3 = 4, weight 0.5; 10 gives 7, then 4 gives 5.5.
        List<BigDecimal> closes = values("2", "4", "6", "10", "4");
        assertEquals(new BigDecimal("5.5000"), calculator.calculate(closes, 3));
        assertEquals(new BigDecimal("4.0000"), calculator.calculate(closes.subList(0, 3), 3));
    }

    @Test
    void refusesFewerValuesThanThePeriod() {
        assertThrows(IllegalArgumentException.class, () -> calculator.calculate(values("1", "2"), 3));
    }

    private static List<BigDecimal> values(String... raw) {
        return java.util.Arrays.stream(raw).map(BigDecimal::new).toList();
    }
}
