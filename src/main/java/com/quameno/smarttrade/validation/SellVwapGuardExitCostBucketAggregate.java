/*
 * Totals for one bucket of trades in the exit-cost study: count, net and gross PnL, fees,
 * expectancy, profit factor, fee ratio and win rate.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record SellVwapGuardExitCostBucketAggregate(
        long trades,
        BigDecimal netPnl,
        BigDecimal grossPnl,
        BigDecimal totalFees,
        BigDecimal expectancy,
        BigDecimal profitFactor,
        BigDecimal feeRatio,
        BigDecimal winRate
) {
    public static SellVwapGuardExitCostBucketAggregate empty() {
        // One scale-8 zero fills all seven decimals; BigDecimal is immutable, so sharing one
        // instance cannot carry a change from one field to another.
        BigDecimal zero = BigDecimal.ZERO.setScale(8);
        return new SellVwapGuardExitCostBucketAggregate(
                0,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero
        );
    }
}
