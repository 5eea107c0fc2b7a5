/*
 * Record of one month's trade statistics: counts, PnL, fees, ratios, drawdown and median trade,
 * plus how much the top 1, 3, 5 and 10 trades contribute and the net PnL left without them.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record SellVwapGuardTemporalMonthlyReport(
        String month,
        long trades,
        BigDecimal netPnl,
        BigDecimal grossPnl,
        BigDecimal totalFees,
        BigDecimal expectancy,
        BigDecimal profitFactor,
        BigDecimal feeRatio,
        BigDecimal maxDrawdown,
        BigDecimal medianTrade,
        BigDecimal top1Contribution,
        BigDecimal top3Contribution,
        BigDecimal top5Contribution,
        BigDecimal top10Contribution,
        BigDecimal netPnlWithoutTop1,
        BigDecimal netPnlWithoutTop3,
        BigDecimal netPnlWithoutTop5,
        BigDecimal netPnlWithoutTop10,
        int maxConsecutiveLosses
) {
}
