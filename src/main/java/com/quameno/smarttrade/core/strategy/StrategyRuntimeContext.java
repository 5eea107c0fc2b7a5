/*
 * Immutable snapshot passed to runtime adapters: an evaluation instant plus three string-keyed
 * maps for market data, strategy state and metadata. The compact constructor copies each map, so
 * later changes to the caller's maps do not reach adapters.
 */
package com.quameno.smarttrade.core.strategy;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Stable cross-strategy runtime context for adapter execution.
 *
 * <p>This context keeps grouped dynamic data instead of a market-specific model.</p>
 */
public record StrategyRuntimeContext(
        Instant evaluatedAt,
        Map<String, Object> market,
        Map<String, Object> state,
        Map<String, Object> metadata
) {

    public StrategyRuntimeContext {
        evaluatedAt = Objects.requireNonNull(evaluatedAt, "evaluatedAt must not be null");
        market = immutableCopy(market);
        state = immutableCopy(state);
        metadata = immutableCopy(metadata);
    }

    public static StrategyRuntimeContext empty() {
        // Instant.EPOCH gives a fixed timestamp, so every call yields an equal context, unlike
        // now().
        return new StrategyRuntimeContext(Instant.EPOCH, Map.of(), Map.of(), Map.of());
    }

    public static StrategyRuntimeContext now() {
        return new StrategyRuntimeContext(Instant.now(), Map.of(), Map.of(), Map.of());
    }

    /**
     * Null and empty inputs both become Map.of(). Other maps are copied into a LinkedHashMap so
     * insertion order survives, then wrapped read-only.
     */
    private static Map<String, Object> immutableCopy(Map<String, Object> values) {
        if (values == null || values.isEmpty()) {
            return Map.of();
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }
}
