/*
 * Supplies the live-account floors: a minimum quantity and a minimum notional per symbol,
 * combining the instrument rules with fixed floors for a BTC base and a USDT quote. It also gives
 * the matching minimum borrow amount for one asset of a symbol. All methods are static and resolve
 * the symbol through SymbolResolver on each call.
 */
package com.quameno.smarttrade.executor.exchange;

import com.quameno.smarttrade.executor.spot.SymbolResolver;
import com.quameno.smarttrade.executor.spot.SymbolSpec;

import java.math.BigDecimal;

public final class ExchangeExecutionFloorPolicy {

    public static final BigDecimal BTC_MIN_EXECUTABLE_QTY = new BigDecimal("0.0011");
    public static final BigDecimal USDT_MIN_EXECUTABLE_NOTIONAL = new BigDecimal("20");

    private ExchangeExecutionFloorPolicy() {
    }

    public static BigDecimal effectiveMinQty(String symbol, ExchangeInstrumentRules rules) {
        SymbolSpec symbolSpec = SymbolResolver.resolve(symbol);
        // A missing or non-positive rule minimum counts as zero, so a BTC-based symbol still gets
        // at least the fixed quantity floor.
        BigDecimal ruleMin = positive(rules == null ? null : rules.getMinOrderQty(), BigDecimal.ZERO);
        if ("BTC".equalsIgnoreCase(symbolSpec.getBaseAsset())) {
            return ruleMin.max(BTC_MIN_EXECUTABLE_QTY);
        }
        return ruleMin;
    }

    public static BigDecimal effectiveMinNotional(String symbol, ExchangeInstrumentRules rules) {
        SymbolSpec symbolSpec = SymbolResolver.resolve(symbol);
        // The notional rule accepts zero, unlike the quantity rule; a missing or negative value
        // counts as zero before the USDT floor is applied.
        BigDecimal ruleMin = nonNegative(rules == null ? null : rules.getMinNotionalValue(), BigDecimal.ZERO);
        if ("USDT".equalsIgnoreCase(symbolSpec.getQuoteAsset())) {
            return ruleMin.max(USDT_MIN_EXECUTABLE_NOTIONAL);
        }
        return ruleMin;
    }

    /**
     * Returns the floor that applies to the given asset: the BTC quantity floor when it is the BTC
     * base, the USDT notional floor when it is the USDT quote, and zero otherwise, including for
     * null input.
     */
    public static BigDecimal minimumBorrowForAsset(String symbol, String asset) {
        if (asset == null || symbol == null) {
            return BigDecimal.ZERO;
        }
        SymbolSpec symbolSpec = SymbolResolver.resolve(symbol);
        if (asset.equalsIgnoreCase(symbolSpec.getBaseAsset()) && "BTC".equalsIgnoreCase(symbolSpec.getBaseAsset())) {
            return BTC_MIN_EXECUTABLE_QTY;
        }
        if (asset.equalsIgnoreCase(symbolSpec.getQuoteAsset()) && "USDT".equalsIgnoreCase(symbolSpec.getQuoteAsset())) {
            return USDT_MIN_EXECUTABLE_NOTIONAL;
        }
        return BigDecimal.ZERO;
    }

    private static BigDecimal positive(BigDecimal value, BigDecimal fallback) {
        return value != null && value.compareTo(BigDecimal.ZERO) > 0 ? value : fallback;
    }

    private static BigDecimal nonNegative(BigDecimal value, BigDecimal fallback) {
        return value != null && value.compareTo(BigDecimal.ZERO) >= 0 ? value : fallback;
    }
}
