/*
 * Holds an immutable, builder-made account snapshot: quote-side totals, margin and PnL, the free,
 * locked, borrowed and interest amounts of the base and quote assets, the open order count and
 * the source the figures came from.
 */
package com.quameno.smarttrade.executor.model;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class AccountSnapshot {
    BigDecimal totalBalance;
    BigDecimal availableBalance;
    BigDecimal usedMargin;
    BigDecimal unrealizedPnl;
    String baseAsset;
    String quoteAsset;
    BigDecimal baseFree;
    BigDecimal baseLocked;
    BigDecimal baseBorrowed;
    BigDecimal baseInterest;
    BigDecimal quoteFree;
    BigDecimal quoteLocked;
    BigDecimal quoteBorrowed;
    BigDecimal quoteInterest;
    Integer openOrdersCount;
    String source;
}
