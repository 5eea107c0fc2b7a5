/*
 * Test of the replay candle loader: a candle whose price and volume fields are JSON strings is
 * skipped rather than loaded with zero prices.
 */
package com.quameno.smarttrade.validation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.sensor.model.MarketData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MarketDataReplayLoaderTest {

    @Test
    void candleWithTextNumbersIsSkippedInsteadOfLoadedAsZero(@TempDir Path tempDir) throws IOException {
        Path file = Files.write(tempDir.resolve("candles.ndjson"), List.of(
                "{\"timestamp\":1717200000,\"open\":100.5,\"high\":101,\"low\":100,\"close\":100.8,\"volume\":12}",
                "{\"timestamp\":1717200060,\"open\":\"100.8\",\"high\":\"101.2\",\"low\":\"100.4\",\"close\":\"101\",\"volume\":\"9\"}"));

        List<MarketData> candles = new MarketDataReplayLoader(new ObjectMapper()).load(file);

        assertEquals(1, candles.size());
        assertEquals(0, new BigDecimal("100.8").compareTo(candles.get(0).getClose()));
    }
}
