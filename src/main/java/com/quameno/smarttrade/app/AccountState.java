/*
 * Immutable account summary built by AccountService; the asset names and the base and quote
 * breakdown amounts are null when no exchange snapshot was available.
 */
package com.quameno.smarttrade.app;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class AccountState {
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
    String source;
}
