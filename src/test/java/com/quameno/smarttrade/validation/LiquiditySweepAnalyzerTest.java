/*
 * Tests of the liquidity sweep classification: a level swept and closed back on the defended side
 * is a valid rejection for either side, while a close through the level, a level never swept and
 * an unreadable window are failed rejections.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import static com.quameno.smarttrade.validation.LiquiditySweepAnalyzer.Classification.FAILED_REJECTION;
import static com.quameno.smarttrade.validation.LiquiditySweepAnalyzer.Classification.VALID_REJECTION;
import static org.junit.jupiter.api.Assertions.assertEquals;

class LiquiditySweepAnalyzerTest {

    private final LiquiditySweepAnalyzer analyzer = new LiquiditySweepAnalyzer();
    private final BigDecimal level = new BigDecimal("100");

    @Test
    void buyNeedsASweepBelowTheLevelAndACloseBackAboveIt() {
        // In swept, candle 0 dips to 99.5 under the level and candle 1 closes at 101 above it.
        // closedBelow has the same dip but ends at 99.4, under the level. neverSwept's lows of
        // 100.3 and 100.1 never reach 100.
        List<MarketData> swept = List.of(candle(101, 102, 99.5, 100.5), candle(100.5, 101.5, 100.2, 101));
        List<MarketData> closedBelow = List.of(candle(101, 102, 99.5, 100.5), candle(100.5, 100.8, 99, 99.4));
        List<MarketData> neverSwept = List.of(candle(101, 102, 100.3, 101.5), candle(101.5, 102, 100.1, 101.8));

        assertEquals(VALID_REJECTION, analyzer.classify(swept, 0, 1, SignalType.BUY, level));
        assertEquals(FAILED_REJECTION, analyzer.classify(closedBelow, 0, 1, SignalType.BUY, level));
        assertEquals(FAILED_REJECTION, analyzer.classify(neverSwept, 0, 1, SignalType.BUY, level));
        // The window 1 to 2 runs past the last index of this two-candle list, and the analyzer
        // must answer FAILED_REJECTION here rather than throw.
        assertEquals(FAILED_REJECTION, analyzer.classify(swept, 1, 2, SignalType.BUY, level));
    }

    @Test
    void sellMirrorsTheBuyCase() {
        // One candle is the whole window. Its high of 100.6 sweeps above the level and its close
        // of 99.2 is back below it. closedAbove ends at 100.2, which is the wrong side for a SELL.
        List<MarketData> swept = List.of(candle(99, 100.6, 98.5, 99.2));
        List<MarketData> closedAbove = List.of(candle(99, 100.6, 98.5, 100.2));

        assertEquals(VALID_REJECTION, analyzer.classify(swept, 0, 0, SignalType.SELL, level));
        assertEquals(FAILED_REJECTION, analyzer.classify(closedAbove, 0, 0, SignalType.SELL, level));
    }

    /**
     * Timestamp and volume are the same on every candle, so the cases differ only in their four
     * prices.
     */
    private MarketData candle(double open, double high, double low, double close) {
        return MarketData.builder()
                .timestamp(Instant.EPOCH)
                .open(BigDecimal.valueOf(open))
                .high(BigDecimal.valueOf(high))
                .low(BigDecimal.valueOf(low))
                .close(BigDecimal.valueOf(close))
                .volume(BigDecimal.ONE)
                .build();
    }
}
