/*
 * Splits a spot symbol such as BTCUSDT into its base and quote assets by matching the symbol's end
 * against the known quote assets, longest first, so USDT wins over USD.
 */
package com.quameno.smarttrade.executor.spot;

import java.util.List;
import java.util.Locale;

public final class SymbolResolver {

    private static final List<String> QUOTE_ASSETS = List.of("USDT", "USDC", "USD", "EUR", "BTC", "ETH");

    private SymbolResolver() {
    }

    /**
     * The symbol is trimmed and upper-cased first. A null or blank symbol, or one that does not end
     * in a known quote asset after a non-empty base, raises IllegalArgumentException.
     */
    public static SymbolSpec resolve(String symbol) {
        if (symbol == null || symbol.isBlank()) {
            throw new IllegalArgumentException("Symbol must not be blank");
        }
        String normalized = symbol.trim().toUpperCase(Locale.ROOT);
        String match = null;
        for (String quote : QUOTE_ASSETS) {
            if (normalized.length() > quote.length() && normalized.endsWith(quote)
                    && (match == null || quote.length() > match.length())) {
                match = quote;
            }
        }
        if (match == null) {
            throw new IllegalArgumentException("Unsupported symbol, no known quote asset: " + symbol);
        }
        return SymbolSpec.builder()
                .symbol(normalized)
                .baseAsset(normalized.substring(0, normalized.length() - match.length()))
                .quoteAsset(match)
                .build();
    }
}
