/*
 * Metrics for one cost scenario: the multiplier and fixed extra cost per trade applied, the
 * resulting trade, PnL, fee and risk figures, a count of trades with fee ratio above 1, and a
 * verdict.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record SellVwapGuardCostStressScenarioReport(
        String costScenario,
        BigDecimal costMultiplier,
        BigDecimal fixedAdditionalCostPerTrade,
        long trades,
        BigDecimal netPnl,
        BigDecimal grossPnl,
        BigDecimal totalFees,
        BigDecimal expectancy,
        BigDecimal profitFactor,
        BigDecimal feeRatio,
        BigDecimal maxDrawdown,
        long tradesWithFeeRatioAbove1,
        String costStressVerdict
) {
}
