/*
 * Monthly temporal robustness of the SELL VWAP guard audit: the per-month reports, the global
 * trade totals and ratios, the share of positive months, the top-5 trade contribution and the net
 * without those trades, an outlier label and a verdict.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.List;

public record SellVwapGuardTemporalRobustnessReport(
        List<SellVwapGuardTemporalMonthlyReport> monthlyReports,
        long totalTrades,
        BigDecimal netPnl,
        BigDecimal grossPnl,
        BigDecimal totalFees,
        BigDecimal expectancy,
        BigDecimal profitFactor,
        BigDecimal feeRatio,
        BigDecimal maxDrawdown,
        BigDecimal monthlyPositiveRate,
        BigDecimal top5Contribution,
        BigDecimal netPnlWithoutTop5,
        String outlierDependency,
        String robustnessVerdict
) {
    /**
     * No trades: no months, scale-8 zeros, outlier label NONE and verdict NEEDS_MORE_DATA.
     */
    public static SellVwapGuardTemporalRobustnessReport empty() {
        BigDecimal zero = BigDecimal.ZERO.setScale(8);
        return new SellVwapGuardTemporalRobustnessReport(
                List.of(),
                0,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                "NONE",
                "NEEDS_MORE_DATA"
        );
    }
}
