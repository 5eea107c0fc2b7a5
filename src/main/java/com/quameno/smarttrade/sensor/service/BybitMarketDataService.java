/*
 * Fetches candles and ticker prices from Bybit through the HTTP client, parses the JSON and
 * returns checked domain values. fetchRecentCandles maps each raw OHLCV string list to MarketData,
 * drops rows that fail parsing or range checks, then sorts and deduplicates them by timestamp.
 * fetchLatestPrice and fetchLatestTicker read the first ticker entry and pair a positive price
 * with an optional exchange timestamp. Errors that affect the whole response become IOException,
 * while problems with a single candle are only logged. The class keeps no state beyond the
 * injected client and mapper, so calls are independent.
 */
package com.quameno.smarttrade.sensor.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.sensor.bybit.BybitKlineResponse;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BybitMarketDataService {

    private static final Logger LOGGER = LoggerFactory.getLogger(BybitMarketDataService.class);

    private final BybitMarketHttpClient httpClient;
    private final ObjectMapper objectMapper;

    public BybitMarketDataService(BybitMarketHttpClient httpClient, ObjectMapper objectMapper) {
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
    }

    /**
     * A non-zero retCode or a missing result list fails the whole call, but a bad single row is
     * skipped with a warning. The returned list can therefore be shorter than rawCount, or empty,
     * and its order comes from normalizeCandles rather than from the response.
     */
    public List<MarketData> fetchRecentCandles(String category, String symbol, String interval, int limit) throws IOException {
        String responseBody = httpClient.getKlines(category, symbol, interval, limit);
        LOGGER.info(
                "Bybit kline response received symbol={} interval={} limit={} responseSize={}B",
                symbol,
                interval,
                limit,
                responseBody == null ? 0 : responseBody.length()
        );
        BybitKlineResponse response = objectMapper.readValue(responseBody, BybitKlineResponse.class);

        if (response.getRetCode() != 0) {
            throw new IOException("Bybit API error " + response.getRetCode() + ": " + response.getRetMsg());
        }

        if (response.getResult() == null || response.getResult().getList() == null) {
            throw new IOException("Bybit API returned no kline data");
        }

        int rawCount = response.getResult().getList().size();
        List<MarketData> candles = new ArrayList<>();
        for (int index = 0; index < rawCount; index++) {
            List<String> candle = response.getResult().getList().get(index);
            // Parse and validation errors from toMarketData are all RuntimeException:
            // IllegalArgumentException, NumberFormatException and index errors. One malformed row
            // is logged with its index and the loop goes on.
            try {
                candles.add(toMarketData(candle));
            } catch (RuntimeException exception) {
                LOGGER.warn(
                        "Skipping malformed Bybit candle symbol={} interval={} index={} reason={}",
                        symbol,
                        interval,
                        index,
                        exception.getMessage()
                );
            }
        }
        candles = normalizeCandles(candles);
        LOGGER.info(
                "Parsed candles from Bybit symbol={} interval={} rawCount={} parsedCount={}",
                symbol,
                interval,
                rawCount,
                candles.size()
        );
        // After normalization the last element has the greatest timestamp, so this logs the newest
        // candle.
        if (!candles.isEmpty()) {
            MarketData lastCandle = candles.get(candles.size() - 1);
            LOGGER.info(
                    "Last candle symbol={} timestamp={} open={} high={} low={} close={} volume={}",
                    symbol,
                    lastCandle.getTimestamp(),
                    lastCandle.getOpen(),
                    lastCandle.getHigh(),
                    lastCandle.getLow(),
                    lastCandle.getClose(),
                    lastCandle.getVolume()
            );
        }
        return candles;
    }

    public BigDecimal fetchLatestPrice(String category, String symbol) throws IOException {
        return fetchLatestTicker(category, symbol).price();
    }

    /**
     * Reads the tree rather than a typed response, so a missing or non-numeric retCode reads as -1
     * and is reported as an error. Only element 0 of result.list is used, and a missing lastPrice
     * reads as an empty string, which the blank check rejects.
     */
    public TickerSnapshot fetchLatestTicker(String category, String symbol) throws IOException {
        String responseBody = httpClient.getTicker(category, symbol);
        LOGGER.info(
                "Bybit ticker response received symbol={} responseSize={}B",
                symbol,
                responseBody == null ? 0 : responseBody.length()
        );
        JsonNode root = objectMapper.readTree(responseBody);
        if (root.path("retCode").asInt(-1) != 0) {
            throw new IOException("Bybit ticker API error "
                    + root.path("retCode").asInt(-1)
                    + ": "
                    + root.path("retMsg").asText("unknown"));
        }

        JsonNode ticker = root.path("result").path("list").path(0);
        if (ticker.isMissingNode()) {
            throw new IOException("Bybit ticker API returned no ticker data");
        }

        String lastPrice = ticker.path("lastPrice").asText();
        if (lastPrice == null || lastPrice.isBlank()) {
            throw new IOException("Bybit ticker API returned blank lastPrice");
        }
        // A non-numeric lastPrice makes this constructor throw NumberFormatException; zero or
        // negative values such as "0" or "-1.5" are rejected just below.
        BigDecimal parsed = new BigDecimal(lastPrice);
        if (parsed.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IOException("Bybit ticker API returned non-positive lastPrice");
        }
        return new TickerSnapshot(parsed, parseTickerTimestamp(root, ticker));
    }

    /**
     * Positions 0 to 5 are read as timestamp, open, high, low, close and volume, and extra entries
     * are ignored. For example ["1000","100","105","99","102","10"] yields a candle that passes
     * validateCandle, while a close of "106" would be rejected as outside high/low.
     */
    private MarketData toMarketData(List<String> candle) {
        if (candle == null || candle.size() < 6) {
            throw new IllegalArgumentException("Bybit candle payload is missing OHLCV fields");
        }

        MarketData marketData = MarketData.builder()
                .timestamp(parseTimestamp(candle.get(0)))
                .open(parseDecimal(candle.get(1), "open"))
                .high(parseDecimal(candle.get(2), "high"))
                .low(parseDecimal(candle.get(3), "low"))
                .close(parseDecimal(candle.get(4), "close"))
                .volume(parseDecimal(candle.get(5), "volume"))
                .build();
        validateCandle(marketData);
        return marketData;
    }

    /**
     * The raw value is taken as epoch milliseconds; a non-integer string makes Long.parseLong
     * throw, and the caller skips that row as malformed.
     */
    private Instant parseTimestamp(String rawTimestamp) {
        if (rawTimestamp == null || rawTimestamp.isBlank()) {
            throw new IllegalArgumentException("timestamp is blank");
        }
        return Instant.ofEpochMilli(Long.parseLong(rawTimestamp));
    }

    private BigDecimal parseDecimal(String rawValue, String fieldName) {
        if (rawValue == null || rawValue.isBlank()) {
            throw new IllegalArgumentException(fieldName + " is blank");
        }
        return new BigDecimal(rawValue);
    }

    /**
     * Requires low <= open, close <= high and volume >= 0. compareTo is used so that values
     * differing only in scale, such as 100 and 100.00, count as equal.
     */
    private void validateCandle(MarketData candle) {
        if (candle.getHigh().compareTo(candle.getLow()) < 0) {
            throw new IllegalArgumentException("Candle high is below low");
        }
        if (candle.getOpen().compareTo(candle.getHigh()) > 0 || candle.getOpen().compareTo(candle.getLow()) < 0) {
            throw new IllegalArgumentException("Candle open is outside high/low range");
        }
        if (candle.getClose().compareTo(candle.getHigh()) > 0 || candle.getClose().compareTo(candle.getLow()) < 0) {
            throw new IllegalArgumentException("Candle close is outside high/low range");
        }
        if (candle.getVolume().compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("Candle volume cannot be negative");
        }
    }

    /**
     * The sort is stable, so when two candles share a timestamp, the one later in the input
     * overwrites the earlier one in the map, and the LinkedHashMap then yields ascending
     * timestamps. For input times 3, 1, 3 the result holds 1 and the second 3.
     */
    private List<MarketData> normalizeCandles(List<MarketData> candles) {
        Map<Instant, MarketData> deduplicated = new LinkedHashMap<>();
        candles.stream()
                .filter(candle -> candle != null && candle.getTimestamp() != null)
                .sorted(Comparator.comparing(MarketData::getTimestamp))
                .forEach(candle -> deduplicated.put(candle.getTimestamp(), candle));
        return new ArrayList<>(deduplicated.values());
    }

    /**
     * Ticker fields are tried in the order time, updateTime, updatedTime, ts, and the top-level
     * time is used only if none of them parses. A missing, zero or negative value gives a null
     * exchangeTimestamp rather than an error.
     */
    private Instant parseTickerTimestamp(JsonNode root, JsonNode ticker) {
        Long epochMillis = longAny(ticker, "time", "updateTime", "updatedTime", "ts");
        if (epochMillis == null) {
            epochMillis = longAny(root, "time");
        }
        return epochMillis == null || epochMillis <= 0
                ? null
                : Instant.ofEpochMilli(epochMillis);
    }

    /**
     * Returns the first key whose text parses as a long, skipping missing, null, blank and
     * non-numeric values. Numeric JSON nodes work as well, because asText gives their digits.
     */
    private Long longAny(JsonNode node, String... keys) {
        if (node == null) {
            return null;
        }
        for (String key : keys) {
            String raw = node.path(key).asText(null);
            if (raw == null || raw.isBlank()) {
                continue;
            }
            try {
                return Long.parseLong(raw);
            } catch (NumberFormatException ignored) {
                LOGGER.debug("Ignoring non-numeric ticker timestamp field {}={}", key, raw);
            }
        }
        return null;
    }

    /**
     * exchangeTimestamp is null when the ticker carries no usable time.
     */
    public record TickerSnapshot(BigDecimal price, Instant exchangeTimestamp) {
    }
}
