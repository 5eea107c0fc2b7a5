/*
 * Reads a file with one JSON candle per line into MarketData sorted by timestamp. Each line holds
 * either a bare candle object or one wrapped in a "marketData" field. Blank lines, non-object
 * nodes and candles missing a timestamp or a numeric value in any OHLCV field are skipped.
 * Candles are keyed by timestamp, so a later line with the same instant replaces an earlier one
 * before the final ascending sort.
 */
package com.quameno.smarttrade.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MarketDataReplayLoader {

    private final ObjectMapper objectMapper;

    public MarketDataReplayLoader(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * A null or missing path raises IllegalArgumentException. Read failures, and Jackson parse
     * errors (which are IOExceptions), are rethrown as IllegalStateException, so one malformed
     * line fails the whole load.
     */
    public List<MarketData> load(Path path) {
        if (path == null || !Files.exists(path)) {
            throw new IllegalArgumentException("Candle source not found: " + path);
        }
        Map<Instant, MarketData> byTimestamp = new LinkedHashMap<>();
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            String line;
            while ((line = reader.readLine()) != null) {
                MarketData candle = parseLine(line);
                if (candle != null) {
                    // For a duplicate timestamp the last line wins.
                    byTimestamp.put(candle.getTimestamp(), candle);
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to load replay candles from " + path, exception);
        }
        return byTimestamp.values().stream()
                .sorted(Comparator.comparing(MarketData::getTimestamp))
                .toList();
    }

    private MarketData parseLine(String line) throws IOException {
        if (line == null || line.isBlank()) {
            return null;
        }
        JsonNode root = objectMapper.readTree(line);
        // A non-null "marketData" field is used as the candle; otherwise the line's root node is
        // read as the candle itself.
        JsonNode candleNode = root.hasNonNull("marketData") ? root.get("marketData") : root;
        if (candleNode == null || candleNode.isNull() || !candleNode.isObject()) {
            return null;
        }
        if (!hasOhlcv(candleNode)) {
            return null;
        }
        return MarketData.builder()
                .timestamp(parseTimestamp(candleNode.get("timestamp")))
                .open(decimal(candleNode, "open"))
                .high(decimal(candleNode, "high"))
                .low(decimal(candleNode, "low"))
                .close(decimal(candleNode, "close"))
                .volume(decimal(candleNode, "volume"))
                .build();
    }

    private boolean hasOhlcv(JsonNode node) {
        return node.hasNonNull("timestamp")
                && node.path("open").isNumber()
                && node.path("high").isNumber()
                && node.path("low").isNumber()
                && node.path("close").isNumber()
                && node.path("volume").isNumber();
    }

    /**
     * Text is parsed as an ISO-8601 instant. A number is always read as epoch seconds, with the
     * fraction carried into nanoseconds; e.g. 12.5 gives 12 seconds and 500000000 nanos, and
     * fractions below a nanosecond are truncated.
     */
    private Instant parseTimestamp(JsonNode node) {
        if (node.isTextual()) {
            return Instant.parse(node.asText());
        }
        BigDecimal seconds = node.decimalValue();
        BigDecimal wholeSeconds = seconds.setScale(0, RoundingMode.DOWN);
        BigDecimal fractional = seconds.subtract(wholeSeconds).movePointRight(9);
        return Instant.ofEpochSecond(
                wholeSeconds.longValue(),
                fractional.setScale(0, RoundingMode.DOWN).longValue());
    }

    /**
     * Only called after hasOhlcv, so the field is present and numeric here.
     */
    private BigDecimal decimal(JsonNode node, String fieldName) {
        return node.get(fieldName).decimalValue();
    }
}
