/*
 * Immutable, builder-made summary of balances, PnL, fees, interest, the current loss streak and
 * the weekly trade count, as produced by the in-memory trade history snapshot.
 */
package com.quameno.smarttrade.memory.store;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TradePerformanceSnapshot {
    BigDecimal currentBalance;
    BigDecimal weekStartEquity;
    BigDecimal weeklyPnl;
    BigDecimal grossPnl;
    BigDecimal totalFees;
    BigDecimal totalInterest;
    BigDecimal weeklyFees;
    BigDecimal weeklyInterest;
    int consecutiveLosses;
    long weeklyTradeCount;
}
