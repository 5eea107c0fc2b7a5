/*
 * Tests of the RSI calculator: a hand-worked smoothed value, the edge cases without losses
 * or without any change, and the refusal of too few closes.
 */
package com.quameno.smarttrade.brain.indicator;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RelativeStrengthIndexCalculatorTest {

    private final RelativeStrengthIndexCalculator calculator = new RelativeStrengthIndexCalculator();

    @Test
    void smoothsAverageGainAndLossOverLaterChanges() {
        // Period 2, changes +1, -1, +2: the first averages are 0.5 and 0.5, then gain
        // (0.5 + 2) / 2 = 1.25 and loss (0.5 + 0) / 2 = 0.25, so RSI = 100 * 1.25 / 1.5.
        assertEquals(new BigDecimal("83.3333"), calculator.calculate(values("10", "11", "10", "12"), 2));
        assertEquals(new BigDecimal("50.0000"), calculator.calculate(values("10", "11", "10"), 2));
    }

    @Test
    void givesHundredWithoutLossesAndFiftyWithoutChange() {
        assertEquals(new BigDecimal("100.0000"), calculator.calculate(values("1", "2", "3"), 2));
        assertEquals(new BigDecimal("50.0000"), calculator.calculate(values("5", "5", "5"), 2));
    }

    @Test
    void needsOneCloseMoreThanThePeriod() {
        assertThrows(IllegalArgumentException.class, () -> calculator.calculate(values("1", "2"), 2));
    }

    private static List<BigDecimal> values(String... raw) {
        return Arrays.stream(raw).map(BigDecimal::new).toList();
    }
}
