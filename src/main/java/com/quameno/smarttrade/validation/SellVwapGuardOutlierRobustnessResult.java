/*
 * Holds one summary of a trade set: the count and PnL totals, the ratios, drawdown, the spread
 * percentiles and the longest losing streak. removedTrades records how many top winners were
 * dropped before the summary was computed.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record SellVwapGuardOutlierRobustnessResult(
        String label,
        int removedTrades,
        int trades,
        BigDecimal netPnl,
        BigDecimal grossPnl,
        BigDecimal totalFees,
        BigDecimal expectancy,
        BigDecimal profitFactor,
        BigDecimal winRate,
        BigDecimal feeRatio,
        BigDecimal maxDrawdown,
        BigDecimal medianTrade,
        BigDecimal meanTrade,
        BigDecimal p10,
        BigDecimal p25,
        BigDecimal p50,
        BigDecimal p75,
        BigDecimal p90,
        BigDecimal largestLoss,
        BigDecimal largestWin,
        int maxConsecutiveLosses) {

    /**
     * Every amount is zero at scale 8, and the trades and streak counts are 0.
     */
    public static SellVwapGuardOutlierRobustnessResult empty(String label) {
        BigDecimal zero = BigDecimal.ZERO.setScale(8);
        return new SellVwapGuardOutlierRobustnessResult(label, 0, 0, zero, zero, zero, zero, zero, zero, zero, zero,
                zero, zero, zero, zero, zero, zero, zero, zero, zero, 0);
    }
}
