/*
 * Expectancy metrics for one slice of trades: count, win rate, average win and loss, payoff, gross
 * and net PnL, profit factor and per-trade expectancy.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record ExpectancyBreakdown(
        int trades,
        BigDecimal winRate,
        BigDecimal avgWin,
        BigDecimal avgLoss,
        BigDecimal payoffRatio,
        BigDecimal grossPnL,
        BigDecimal netPnL,
        BigDecimal profitFactor,
        BigDecimal expectancyGross,
        BigDecimal expectancyNet) {
}
