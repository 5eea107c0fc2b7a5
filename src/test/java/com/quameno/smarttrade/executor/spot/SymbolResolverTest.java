/*
 * Tests of SymbolResolver: splitting on the longest known quote asset, case handling, and the
 * refusal of symbols without a known quote.
 */
package com.quameno.smarttrade.executor.spot;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SymbolResolverTest {

    @Test
    void splitsOnTheLongestKnownQuoteAsset() {
        SymbolSpec usdt = SymbolResolver.resolve("BTCUSDT");
        assertEquals("BTC", usdt.getBaseAsset());
        assertEquals("USDT", usdt.getQuoteAsset());

        // Surrounding spaces are trimmed and the letters uppercased before splitting. The
        // normalized symbol is returned as ETHBTC, with BTC acting as the quote.
        SymbolSpec btcQuote = SymbolResolver.resolve(" ethbtc ");
        assertEquals("ETHBTC", btcQuote.getSymbol());
        assertEquals("ETH", btcQuote.getBaseAsset());
        assertEquals("BTC", btcQuote.getQuoteAsset());
    }

    @Test
    void refusesBlankOrUnknownSymbols() {
        // A blank symbol is refused just as an empty one would be.
        assertThrows(IllegalArgumentException.class, () -> SymbolResolver.resolve(" "));
        // A symbol that is only a known quote leaves an empty base, which is refused.
        assertThrows(IllegalArgumentException.class, () -> SymbolResolver.resolve("USDT"));
        // No known quote asset ends ABCXYZ, so there is nowhere to split.
        assertThrows(IllegalArgumentException.class, () -> SymbolResolver.resolve("ABCXYZ"));
    }
}
