/*
 * Supplies exchange trading rules for the configured symbol, fetching public instrument info and
 * caching the result for the configured refresh window. A lock-free check serves fresh cache hits,
 * and a synchronized recheck makes threads that find the cache expired at the same time trigger a
 * single fetch. A missing instrument entry yields permissive rules, and each missing or blank
 * field falls back to a fixed default string.
 */
package com.quameno.smarttrade.executor.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.client.BybitRestClient;
import com.quameno.smarttrade.executor.model.ExchangeSymbolRules;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

public class BybitMetadataService {
    private final BybitRestClient restClient;
    private final AgentConfig config;
    private final Clock clock;
    private volatile ExchangeSymbolRules cachedRules;
    /**
     * Read together with cachedRules by the lock-free fast path; both are volatile so a refresh
     * done under the lock is visible there.
     */
    private volatile Instant cachedAt = Instant.EPOCH;

    public BybitMetadataService(BybitRestClient restClient, AgentConfig config) {
        this(restClient, config, Clock.systemUTC());
    }

    /**
     * Package-private constructor that accepts a clock, so cache expiry can be driven by a
     * controlled time source.
     */
    BybitMetadataService(BybitRestClient restClient, AgentConfig config, Clock clock) {
        this.restClient = restClient;
        this.config = config;
        this.clock = clock;
    }

    public ExchangeSymbolRules currentRules() throws IOException {
        // With a 60000 ms window, rules cached at t are served until t plus 59999 ms; from t plus
        // 60000 ms the next call refetches.
        if (cachedRules != null
                && Duration.between(cachedAt, clock.instant()).toMillis() < config.getExchangeMetadataRefreshMillis()) {
            return cachedRules;
        }
        synchronized (this) {
            // Recheck under the lock: a thread that waited here while another refreshed the cache
            // returns the fresh rules instead of fetching again.
            if (cachedRules != null
                    && Duration.between(cachedAt, clock.instant()).toMillis() < config.getExchangeMetadataRefreshMillis()) {
                return cachedRules;
            }
            String query = "category=" + config.getBybitCategory()
                    + "&symbol=" + config.getSymbol();
            // No retCode check here; any reply without result.list[0] leads to the permissive
            // rules below, which are then cached for the full window.
            JsonNode response = restClient.getPublic("/v5/market/instruments-info", query);
            JsonNode item = response.path("result").path("list").path(0);
            if (item.isMissingNode()) {
                cachedRules = ExchangeSymbolRules.permissive(config.getSymbol());
            } else {
                JsonNode lotSize = item.path("lotSizeFilter");
                JsonNode priceFilter = item.path("priceFilter");
                // The minimum order value is read from the lot size filter's minNotionalValue; the
                // fallbacks are applied field by field.
                cachedRules = ExchangeSymbolRules.builder()
                        .symbol(config.getSymbol())
                        .tickSize(decimal(priceFilter, "tickSize", "0.0001"))
                        .qtyStep(decimal(lotSize, "qtyStep", "0.000001"))
                        .minOrderQty(decimal(lotSize, "minOrderQty", "0"))
                        .maxOrderQty(decimal(lotSize, "maxOrderQty", "999999999"))
                        .minOrderValue(decimal(lotSize, "minNotionalValue", "0"))
                        .build();
            }
            // The timestamp is set only after the rules are built, so a thrown fetch or parse
            // leaves the old cache and timestamp in place and the next call tries again.
            cachedAt = clock.instant();
            return cachedRules;
        }
    }

    /**
     * asText returns the fallback for missing or JSON-null fields, and blank text also falls back;
     * non-numeric text throws NumberFormatException.
     */
    private BigDecimal decimal(JsonNode node, String field, String fallback) {
        String text = node.path(field).asText(fallback);
        return text == null || text.isBlank() ? new BigDecimal(fallback) : new BigDecimal(text);
    }
}
