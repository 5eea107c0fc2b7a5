/*
 * Static BigDecimal helpers shared by the breakout classes. Results from clamp, nonNegative, unit,
 * divide and median come back at scale 8 with HALF_UP rounding, and null inputs read as zero.
 */
package com.quameno.smarttrade.brain.breakout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class BreakoutMath {
    static final BigDecimal ZERO_8 = BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
    static final BigDecimal ONE_8 = BigDecimal.ONE.setScale(8, RoundingMode.HALF_UP);

    private BreakoutMath() {
    }

    /**
     * Only null is replaced; a non-null value keeps its own scale.
     */
    static BigDecimal value(BigDecimal value) {
        return value == null ? ZERO_8 : value;
    }

    static BigDecimal nonNegative(BigDecimal value) {
        return value(value).max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
    }

    static BigDecimal unit(BigDecimal value) {
        return clamp(value(value), BigDecimal.ZERO, BigDecimal.ONE).setScale(8, RoundingMode.HALF_UP);
    }

    static BigDecimal clamp(BigDecimal value, BigDecimal min, BigDecimal max) {
        return value.max(min).min(max).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * A null or zero denominator yields zero instead of throwing, and a null numerator counts as
     * zero.
     */
    static BigDecimal divide(BigDecimal numerator, BigDecimal denominator) {
        if (denominator == null || denominator.compareTo(BigDecimal.ZERO) == 0) {
            return ZERO_8;
        }
        return value(numerator).divide(denominator, 8, RoundingMode.HALF_UP);
    }

    /**
     * Sorts a copy so the caller's list is untouched. An even count averages the two middle
     * values, e.g. 1, 3, 4, 8 gives 3.50000000, and an empty or null list gives zero.
     */
    static BigDecimal median(List<BigDecimal> values) {
        if (values == null || values.isEmpty()) {
            return ZERO_8;
        }
        List<BigDecimal> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int mid = sorted.size() / 2;
        if (sorted.size() % 2 == 1) {
            return sorted.get(mid).setScale(8, RoundingMode.HALF_UP);
        }
        return sorted.get(mid - 1).add(sorted.get(mid))
                .divide(new BigDecimal("2"), 8, RoundingMode.HALF_UP);
    }
}
