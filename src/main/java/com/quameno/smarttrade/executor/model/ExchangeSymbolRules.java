/*
 * Holds one symbol's order limits as an immutable value built through Lombok; permissive supplies
 * a fallback set of limits.
 */
package com.quameno.smarttrade.executor.model;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

/**
 * Tick size, lot size and minimum order value for a single symbol.
 */
@Value
@Builder
public class ExchangeSymbolRules {
    String symbol;
    BigDecimal tickSize;
    BigDecimal qtyStep;
    BigDecimal minOrderQty;
    BigDecimal maxOrderQty;
    BigDecimal minOrderValue;

    /** Loose defaults with no minimum quantity or order value. */
    public static ExchangeSymbolRules permissive(String symbol) {
        // With zero minOrderQty and minOrderValue, no amount falls below a minimum. The steps
        // 0.0001 and 0.000001 still set the finest price and quantity granularity.
        return ExchangeSymbolRules.builder()
                .symbol(symbol)
                .tickSize(new BigDecimal("0.0001"))
                .qtyStep(new BigDecimal("0.000001"))
                .minOrderQty(BigDecimal.ZERO)
                .maxOrderQty(new BigDecimal("999999999"))
                .minOrderValue(BigDecimal.ZERO)
                .build();
    }
}
