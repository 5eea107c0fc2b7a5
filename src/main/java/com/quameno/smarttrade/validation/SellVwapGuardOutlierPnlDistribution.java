/*
 * Summarizes a set of per-trade PnL values: count, median and percentiles, largest loss and win,
 * the longest losing streak and counts per named bucket.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.Map;

public record SellVwapGuardOutlierPnlDistribution(
        int trades,
        BigDecimal median,
        BigDecimal p10,
        BigDecimal p25,
        BigDecimal p50,
        BigDecimal p75,
        BigDecimal p90,
        BigDecimal largestLoss,
        BigDecimal largestWin,
        int maxConsecutiveLosses,
        Map<String, Long> buckets
) {
    /**
     * The empty form has zero trades, scale-8 zero statistics and an immutable empty bucket map,
     * so callers can read it without null checks.
     */
    public static SellVwapGuardOutlierPnlDistribution empty() {
        BigDecimal zero = BigDecimal.ZERO.setScale(8);
        return new SellVwapGuardOutlierPnlDistribution(
                0,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                0,
                Map.of()
        );
    }
}
