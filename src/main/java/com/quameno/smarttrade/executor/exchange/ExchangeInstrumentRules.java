/*
 * Immutable value object holding one instrument's precision, quantity, price and leverage limits
 * plus raw filter maps, with a Lombok builder; helpers check leverage support, quantity-rule
 * completeness and spot category.
 */
package com.quameno.smarttrade.executor.exchange;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * Unified, exchange-specific instrument rules.
 */
@Value
@Builder
public class ExchangeInstrumentRules {

    String symbol;

    // e.g. "linear", "spot"
    String category;

    // e.g. LinearPerpetual, Spot (exchange-specific)
    String contractType;

    // e.g. BTC
    String baseCoin;

    // e.g. USDT
    String quoteCoin;

    Integer basePrecision;
    Integer quotePrecision;
    Integer priceScale;

    // ===== Quantity rules =====
    BigDecimal minOrderQty;
    BigDecimal qtyStep;
    BigDecimal maxOrderQty;

    // ===== Price rules =====
    BigDecimal tickSize;
    BigDecimal minPrice;
    BigDecimal maxPrice;

    // ===== Leverage rules =====
    BigDecimal minLeverage;
    BigDecimal maxLeverage;
    BigDecimal leverageStep;
    BigDecimal minNotionalValue;

    // Raw filters
    Map<String, String> lotSizeFilter;
    Map<String, String> priceFilter;

    /**
     * True only when maxLeverage is set and at least 1, so null or 0.5 yields false; minLeverage
     * is not consulted.
     */
    public boolean supportsLeverage() {
        return maxLeverage != null && maxLeverage.compareTo(BigDecimal.ONE) >= 0;
    }

    /**
     * A zero or negative qtyStep counts as incomplete; maxOrderQty is not checked and may be null.
     */
    public boolean hasCompleteQtyRules() {
        return qtyStep != null
                && qtyStep.compareTo(BigDecimal.ZERO) > 0
                && minOrderQty != null;
    }

    /**
     * Case-insensitive, so "SPOT" also matches; a null category yields false.
     */
    public boolean isSpotCategory() {
        return category != null && "spot".equalsIgnoreCase(category);
    }
}
