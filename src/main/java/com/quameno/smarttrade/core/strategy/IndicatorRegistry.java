/*
 * Fixed catalogue of six indicator definitions, each with a label, a category and the parameter
 * names it supports. Lookup trims and lowercases the requested id, so " RSI " finds the rsi entry.
 * Nothing can be added after construction.
 */
package com.quameno.smarttrade.core.strategy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class IndicatorRegistry {
    private final Map<String, IndicatorDefinition> indicators;

    public IndicatorRegistry() {
        Map<String, IndicatorDefinition> values = new LinkedHashMap<>();
        register(values, new IndicatorDefinition("rsi", "RSI", "momentum", List.of("period", "overbought", "oversold")));
        register(values, new IndicatorDefinition("ema", "EMA", "trend", List.of("period")));
        register(values, new IndicatorDefinition("macd", "MACD", "momentum", List.of("fast", "slow", "signal")));
        register(values, new IndicatorDefinition("vwap", "VWAP", "structure", List.of("session", "distance")));
        register(values, new IndicatorDefinition("volume", "Volume Expansion", "participation", List.of("lookback", "minimumRatio")));
        register(values, new IndicatorDefinition("atr", "ATR", "volatility", List.of("period")));
        // An unmodifiable view keeps the catalogue read-only and keeps insertion order, so list()
        // returns entries in the order they were registered.
        this.indicators = Collections.unmodifiableMap(values);
    }

    public Optional<IndicatorDefinition> find(String indicatorId) {
        // A null or blank id returns empty instead of throwing.
        if (indicatorId == null || indicatorId.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(indicators.get(indicatorId.trim().toLowerCase(Locale.ROOT)));
    }

    public List<IndicatorDefinition> list() {
        return List.copyOf(indicators.values());
    }

    private void register(Map<String, IndicatorDefinition> values, IndicatorDefinition indicator) {
        // Entries are keyed by their id as written; a second definition with the same id would
        // replace the first.
        values.put(indicator.indicatorId(), indicator);
    }

    public record IndicatorDefinition(
            String indicatorId,
            String label,
            String category,
            List<String> supportedParameters
    ) {
        public IndicatorDefinition {
            // A null parameter list becomes empty, and the copy is unmodifiable.
            supportedParameters = supportedParameters == null ? List.of() : List.copyOf(supportedParameters);
        }
    }
}
