/*
 * Immutable summary of a group of trades: a count, averaged gross, fee, net, excursion and holding
 * figures, win rate and profit factor.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record ExitReasonCostAggregate(
        long count,
        BigDecimal avgGrossPnl,
        BigDecimal avgFees,
        BigDecimal avgNetPnl,
        BigDecimal avgMfe,
        BigDecimal avgMae,
        BigDecimal avgBarsHeld,
        BigDecimal winRate,
        BigDecimal profitFactor) {
}
