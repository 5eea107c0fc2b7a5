/*
 * Test of an OrderBookCollector feeding its latest book to MarketMicrostructureAnalyzer, the one
 * reader of order books: the snapshot reports the book available with its spread and imbalance.
 */
package com.quameno.smarttrade.sensor;

import com.quameno.smarttrade.brain.breakout.BreakoutDirection;
import com.quameno.smarttrade.brain.breakout.MarketMicrostructureAnalyzer;
import com.quameno.smarttrade.brain.breakout.MarketMicrostructureSnapshot;
import com.quameno.smarttrade.sensor.model.MarketData;
import com.quameno.smarttrade.sensor.model.OrderBook;
import com.quameno.smarttrade.sensor.model.OrderBookEntry;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The collector is supplied as a lambda, and the analyzer receives its getLatest() result as the
 * order book.
 */
class OrderBookCollectorTest {

    @Test
    void latestBookFeedsTheMicrostructureAnalysis() {
        // Builds one bid of 30 at 99.9 and one ask of 10 at 100.1, so the mid price is 100 and the
        // bid side holds three times the ask quantity.
        OrderBookCollector collector = () -> OrderBook.builder().symbol("BTCUSDT").timestamp(Instant.now())
                .bids(List.of(level("99.9", "30")))
                .asks(List.of(level("100.1", "10")))
                .build();
        MarketData candle = MarketData.builder().open(new BigDecimal("100")).high(new BigDecimal("101"))
                .low(new BigDecimal("99")).close(new BigDecimal("100.5")).volume(BigDecimal.ONE).build();

        // Two identical candles, index 1, and a bullish direction supply the analyzer's candle
        // inputs beside the book.
        MarketMicrostructureSnapshot snapshot = new MarketMicrostructureAnalyzer()
                .analyze(List.of(candle, candle), 1, BreakoutDirection.BULLISH, collector.getLatest());

        assertTrue(snapshot.orderBookAvailable());
        // The spread is 100.1 - 99.9 = 0.2, and 0.2 over the mid price of 100 is 0.002; compareTo
        // ignores scale.
        assertEquals(0, new BigDecimal("0.002").compareTo(snapshot.spreadPct()));
        // The expected imbalance is (30 - 10) / (30 + 10) = 0.5.
        assertEquals(0, new BigDecimal("0.5").compareTo(snapshot.orderBookImbalance()));
    }

    /**
     * Builds one book level from decimal strings, so prices keep their exact scale.
     */
    private OrderBookEntry level(String price, String quantity) {
        return OrderBookEntry.builder().price(new BigDecimal(price)).quantity(new BigDecimal(quantity)).build();
    }
}
