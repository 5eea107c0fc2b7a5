/*
 * Serves candles from a Bybit-backed cache that fetches again at most once per polling interval.
 * Concurrent refreshes are collapsed with a check both before and inside the lock. On every read,
 * the newest candle's close is overlaid with a live ticker price if both the candle and the ticker
 * are fresh enough. A failed fetch falls back to the cached candles, and it only throws when there
 * is nothing cached.
 */
package com.quameno.smarttrade.sensor.collector;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.sensor.MarketDataCollector;
import com.quameno.smarttrade.sensor.model.MarketData;
import com.quameno.smarttrade.sensor.service.BybitMarketDataService;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BybitMarketDataCollector implements MarketDataCollector {

    private static final Logger LOGGER = LoggerFactory.getLogger(BybitMarketDataCollector.class);

    private final AgentConfig config;
    private final BybitMarketDataService marketDataService;
    private final Clock clock;
    /**
     * Guards cachedRecent and serialises refreshes with live-price updates. latest and
     * lastRefreshAt are volatile so that the unlocked fast-path check sees their writes.
     */
    private final Object lock = new Object();

    /**
     * Starting at EPOCH makes the first elapsed time huge, so the first call always fetches.
     */
    private volatile Instant lastRefreshAt = Instant.EPOCH;
    private volatile MarketData latest;
    /**
     * Sorted ascending by timestamp with no duplicates. A change always replaces the whole list
     * and never mutates it in place, so lists already handed out stay unchanged.
     */
    private List<MarketData> cachedRecent = Collections.emptyList();

    public BybitMarketDataCollector(AgentConfig config, BybitMarketDataService marketDataService) {
        this(config, marketDataService, Clock.systemUTC());
    }

    /**
     * Time is read only from this clock, so a fixed clock makes the refresh and staleness
     * decisions repeatable.
     */
    public BybitMarketDataCollector(AgentConfig config, BybitMarketDataService marketDataService, Clock clock) {
        this.config = config;
        this.marketDataService = marketDataService;
        this.clock = clock;
    }

    @Override
    public MarketData getLatest() {
        refreshIfNeeded();
        refreshLivePrice();
        // Latest can still be null here, because refreshIfNeeded returns without throwing when the
        // first fetch yields no usable candles.
        if (latest == null) {
            throw new IllegalStateException("No market data available from Bybit");
        }
        return latest;
    }

    @Override
    public List<MarketData> getRecent(int limit) {
        refreshIfNeeded();
        refreshLivePrice();

        synchronized (lock) {
            int size = cachedRecent.size();
            // With 10 cached candles and a limit of 3, fromIndex is 7 and the last three come
            // back. A limit of 20 gives 0, which returns the whole list.
            int fromIndex = Math.max(0, size - limit);
            return new ArrayList<>(cachedRecent.subList(fromIndex, size));
        }
    }

    private void refreshIfNeeded() {
        Instant now = clock.instant();
        // This is the fast path without the lock: it skips the fetch while the interval has not
        // elapsed, but only once some data exists.
        if (Duration.between(lastRefreshAt, now).toMillis() < config.getSensorPollingIntervalMillis()
                && latest != null) {
            LOGGER.debug("Using cached market data latestTimestamp={} cacheSize={}",
                    latest.getTimestamp(),
                    cachedRecent.size());
            return;
        }

        // Re-check under the lock so concurrent callers refresh only once
        synchronized (lock) {
            // The clock is read again because waiting for the lock may have taken time.
            now = clock.instant();
            if (Duration.between(lastRefreshAt, now).toMillis() < config.getSensorPollingIntervalMillis()
                    && latest != null) {
                return;
            }

            try {
                List<MarketData> fetched = fetchWithRetry();
                List<MarketData> deduplicated = deduplicateByTimestamp(fetched);

                if (deduplicated.isEmpty()) {
                    LOGGER.warn("Bybit returned zero candles; preserving existing cache cacheSize={}",
                            cachedRecent.size());
                    // The timestamp is stamped only when old data exists. With nothing cached, the
                    // next call fetches again at once instead of waiting an interval.
                    if (latest != null) {
                        lastRefreshAt = now;
                    }
                    return;
                }

                cachedRecent = deduplicated;
                // After the ascending sort, the last element is the newest candle.
                latest = deduplicated.get(deduplicated.size() - 1);
                lastRefreshAt = now;

                LOGGER.info("Updated market data cache latestTimestamp={} close={} volume={} cacheSize={}",
                        latest.getTimestamp(),
                        latest.getClose(),
                        latest.getVolume(),
                        cachedRecent.size());
            } catch (RuntimeException exception) {
                // Cache fallback counts as a refresh, so the service is not hit again until the
                // next interval.
                if (latest != null && !cachedRecent.isEmpty()) {
                    LOGGER.warn("Market data refresh failed; reusing cached candles cacheSize={} reason={} mode=CACHE_FALLBACK",
                            cachedRecent.size(),
                            exception.getMessage());
                    lastRefreshAt = now;
                    return;
                }
                throw new IllegalStateException("Market data refresh failed with empty cache", exception);
            }
        }
    }

    private List<MarketData> fetchWithRetry() {
        IOException lastFailure = null;
        // If the retry count is zero or less, no request is made and the thrown exception has a
        // null cause.
        for (int attempt = 1; attempt <= config.getBybitRetryCount(); attempt++) {
            try {
                return marketDataService.fetchRecentCandles(
                        config.getBybitCategory(),
                        config.getSymbol(),
                        config.getBybitInterval(),
                        config.getBybitKlineLimit()
                );
            } catch (IOException exception) {
                lastFailure = exception;
                LOGGER.warn("Bybit market data fetch failed attempt={}/{} reason={}",
                        attempt,
                        config.getBybitRetryCount(),
                        exception.getMessage());
                sleepBackoff(attempt);
            }
        }
        throw new IllegalStateException("Failed to fetch market data from Bybit after retries", lastFailure);
    }

    /**
     * The candles are sorted by timestamp (the stream sort is stable) and put into an
     * insertion-ordered map. A repeated timestamp keeps its first position but takes the later
     * candle in fetch order. Null candles and candles without a timestamp are dropped.
     */
    private List<MarketData> deduplicateByTimestamp(List<MarketData> fetched) {
        Map<Instant, MarketData> deduplicated = new LinkedHashMap<>();
        fetched.stream()
                .filter(candle -> candle != null && candle.getTimestamp() != null)
                .sorted(Comparator.comparing(MarketData::getTimestamp))
                .forEach(candle -> deduplicated.put(candle.getTimestamp(), candle));
        return new ArrayList<>(deduplicated.values());
    }

    /**
     * Runs on every read, even inside the polling interval, so each getLatest or getRecent makes
     * one ticker request. It holds the lock to stay serialised with refreshIfNeeded.
     */
    private void refreshLivePrice() {
        synchronized (lock) {
            if (latest == null || cachedRecent.isEmpty()) {
                return;
            }

            try {
                Instant now = clock.instant();
                // A stale newest candle means the feed has stalled, so a live price would be
                // grafted onto an old bar.
                if (isLatestCandleStale(now, latest.getTimestamp())) {
                    LOGGER.warn("Skipping live ticker update because latest candle is stale symbol={} candleTimestamp={} now={}",
                            config.getSymbol(),
                            latest.getTimestamp(),
                            now);
                    return;
                }

                BybitMarketDataService.TickerSnapshot ticker = marketDataService.fetchLatestTicker(
                        config.getBybitCategory(),
                        config.getSymbol()
                );
                if (isTickerStale(ticker, now, latest.getTimestamp())) {
                    LOGGER.warn("Skipping stale live ticker update symbol={} candleTimestamp={} tickerTimestamp={}",
                            config.getSymbol(),
                            latest.getTimestamp(),
                            ticker == null ? null : ticker.exchangeTimestamp());
                    return;
                }

                // The ticker is non-null here, because isTickerStale returns true for a null
                // ticker.
                MarketData adjusted = applyLivePrice(latest, ticker.price());
                cachedRecent = replaceLast(cachedRecent, adjusted);
                latest = adjusted;

                LOGGER.info("Updated latest candle with live price symbol={} timestamp={} livePrice={} adjustedHigh={} adjustedLow={}",
                        config.getSymbol(),
                        adjusted.getTimestamp(),
                        adjusted.getClose(),
                        adjusted.getHigh(),
                        adjusted.getLow());
            } catch (IOException exception) {
                // Only IOException is absorbed, which leaves the cached candle as it was. Runtime
                // exceptions from the service propagate to the caller.
                LOGGER.warn("Failed to refresh live ticker price symbol={} reason={}",
                        config.getSymbol(),
                        exception.getMessage());
            }
        }
    }

    private boolean isLatestCandleStale(Instant now, Instant latestTimestamp) {
        return latestTimestamp == null
                || Duration.between(latestTimestamp, now).toMillis() > candleFreshnessThresholdMillis();
    }

    /**
     * A missing, zero or negative price counts as stale. A missing exchange timestamp counts as
     * fresh. Otherwise the ticker is stale if it predates the candle's start or is older than
     * twice the interval.
     */
    private boolean isTickerStale(BybitMarketDataService.TickerSnapshot ticker, Instant now, Instant latestTimestamp) {
        if (ticker == null || ticker.price() == null || ticker.price().compareTo(BigDecimal.ZERO) <= 0) {
            return true;
        }
        if (ticker.exchangeTimestamp() == null) {
            return false;
        }
        return ticker.exchangeTimestamp().isBefore(latestTimestamp)
                || Duration.between(ticker.exchangeTimestamp(), now).toMillis() > candleFreshnessThresholdMillis();
    }

    /**
     * Example: high 100, low 95 and a live price of 101 give high 101, low 95 and close 101. The
     * open and volume are kept.
     */
    private MarketData applyLivePrice(MarketData candle, BigDecimal livePrice) {
        return MarketData.builder()
                .timestamp(candle.getTimestamp())
                .open(candle.getOpen())
                .high(candle.getHigh().max(livePrice))
                .low(candle.getLow().min(livePrice))
                .close(livePrice)
                .volume(candle.getVolume())
                .build();
    }

    private List<MarketData> replaceLast(List<MarketData> candles, MarketData replacement) {
        List<MarketData> updated = new ArrayList<>(candles);
        updated.set(updated.size() - 1, replacement);
        return updated;
    }

    private void sleepBackoff(int attempt) {
        try {
            // The wait grows 500 ms per attempt and is capped at 2 s: 500, 1000, 1500, 2000, 2000
            // and so on. It also sleeps after the final failed attempt.
            Thread.sleep(Math.min(500L * attempt, 2000L));
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while retrying Bybit fetch", interruptedException);
        }
    }

    /**
     * For interval "5" this is 300 000 ms times 2, which is 600 000 ms.
     */
    private long candleFreshnessThresholdMillis() {
        return intervalMillis() * 2L;
    }

    // Numeric intervals are minutes; D, W and M are one, seven and 31 days; other values fall back
    // to the polling interval
    private long intervalMillis() {
        try {
            // The floor of one minute also covers "0" or negative values. A parse failure falls
            // back to the polling interval, still floored at one minute.
            return Math.max(60_000L, Long.parseLong(config.getBybitInterval()) * 60_000L);
        } catch (NumberFormatException ignored) {
            if ("D".equals(config.getBybitInterval())) {
                return 86_400_000L;
            }
            if ("W".equals(config.getBybitInterval())) {
                return 7L * 86_400_000L;
            }
            if ("M".equals(config.getBybitInterval())) {
                return 31L * 86_400_000L;
            }
            return Math.max(60_000L, config.getSensorPollingIntervalMillis());
        }
    }
}
