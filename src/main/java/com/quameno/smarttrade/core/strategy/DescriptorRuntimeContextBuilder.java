/*
 * Reads a JSON market snapshot file and turns it into a StrategyRuntimeContext for paper
 * evaluation. fromMarketSnapshot checks that the file exists and that it holds a non-empty candles
 * array. It then summarises the first, previous and latest candles together with the snapshot
 * header fields into a market map. A fixed paper-only state map and a metadata map are added, and
 * the result is stamped with the injected clock.
 */
package com.quameno.smarttrade.core.strategy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class DescriptorRuntimeContextBuilder {
    private final ObjectMapper objectMapper;
    private final Clock clock;

    public DescriptorRuntimeContextBuilder() {
        this(new ObjectMapper().findAndRegisterModules(), Clock.systemUTC());
    }

    public DescriptorRuntimeContextBuilder(ObjectMapper objectMapper, Clock clock) {
        // The mapper is copied, so later configuration changes made by the caller do not reach
        // this builder.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper must not be null").copy();
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
    }

    public StrategyRuntimeContext fromMarketSnapshot(Path marketSnapshot) throws IOException {
        Objects.requireNonNull(marketSnapshot, "marketSnapshot must not be null");
        // Missing paths and directories fail with IOException before Jackson reads anything.
        if (!Files.isRegularFile(marketSnapshot)) {
            throw new IOException("Market snapshot not found: " + marketSnapshot);
        }

        JsonNode root = objectMapper.readTree(marketSnapshot.toFile());
        JsonNode candles = root.path("candles");
        // A missing candles field, a non-array value or an empty array all throw
        // IllegalArgumentException.
        if (!candles.isArray() || candles.isEmpty()) {
            throw new IllegalArgumentException("Market snapshot must contain at least one candle.");
        }

        JsonNode first = candles.get(0);
        JsonNode latest = candles.get(candles.size() - 1);
        // With a single candle, previous is the latest candle, so previousClose equals
        // latestClose.
        JsonNode previous = candles.size() > 1 ? candles.get(candles.size() - 2) : latest;

        Map<String, Object> market = new LinkedHashMap<>();
        market.put("marketSnapshotPath", marketSnapshot.toString());
        market.put("marketDataId", root.path("marketDataId").asText(""));
        market.put("symbol", root.path("symbol").asText(""));
        market.put("timeframe", root.path("timeframe").asText(""));
        market.put("from", root.path("from").asText(""));
        market.put("until", root.path("until").asText(""));
        // The header's candleCount wins when present; when absent, the count falls back to the
        // array size.
        market.put("candleCount", root.path("candleCount").asInt(candles.size()));
        market.put("firstClose", decimal(first, "close"));
        market.put("previousClose", decimal(previous, "close"));
        market.put("latestOpen", decimal(latest, "open"));
        market.put("latestHigh", decimal(latest, "high"));
        market.put("latestLow", decimal(latest, "low"));
        market.put("latestClose", decimal(latest, "close"));
        market.put("latestVolume", decimal(latest, "volume"));
        // Example: a first close of 100.0 and a latest close of 104.5 give UP.
        market.put("trendDirection", trend(decimal(first, "close"), decimal(latest, "close")));

        Map<String, Object> state = new LinkedHashMap<>();
        // These state flags are constant and never depend on the snapshot's content.
        state.put("mode", "PAPER");
        state.put("paperOnly", true);
        state.put("live", false);
        state.put("orderSent", false);
        state.put("exchangeAdapterInvoked", false);

        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("source", "DescriptorRuntimeContextBuilder");
        metadata.put("snapshotSchema", root.path("schemaVersion").asText(""));

        return new StrategyRuntimeContext(Instant.now(clock), market, state, metadata);
    }

    private double decimal(JsonNode node, String field) {
        // A missing field reads as 0.0, so absent candle values never throw.
        return node.path(field).asDouble(0.0);
    }

    /**
     * Equal closes give FLAT, including the case where both are missing and so both read as 0.0.
     */
    private String trend(double firstClose, double latestClose) {
        if (latestClose > firstClose) {
            return "UP";
        }
        if (latestClose < firstClose) {
            return "DOWN";
        }
        return "FLAT";
    }
}
