/*
 * Totals for one RSI bucket of the sell 5m RSI structural study: candidate count, net PnL,
 * expectancy, win rate, profit factor and fee ratio.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record SellRsiBucketAggregate(
        long candidates,
        BigDecimal netPnl,
        BigDecimal expectancy,
        BigDecimal winRate,
        BigDecimal profitFactor,
        BigDecimal feeRatio
) {
    public static SellRsiBucketAggregate empty() {
        BigDecimal zero = BigDecimal.ZERO.setScale(8);
        return new SellRsiBucketAggregate(0, zero, zero, zero, zero, zero);
    }
}
