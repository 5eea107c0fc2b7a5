/*
 * Holds a sample count with its minimum, mean, median, 75th and 90th percentiles, and maximum.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record CostDistributionStats(
        long count,
        BigDecimal min,
        BigDecimal avg,
        BigDecimal median,
        BigDecimal p75,
        BigDecimal p90,
        BigDecimal max
) {
}
