/*
 * Maps adapter type strings to runtime adapters and resolves the adapter that a descriptor names.
 * Keys are trimmed but, unlike indicator ids, stay case-sensitive. Registration rejects blank and
 * duplicate types. Lookups with a blank or non-string type return empty instead of throwing.
 */
package com.quameno.smarttrade.core.strategy;

import com.quameno.smarttrade.data.strategy.StrategyDescriptor;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class StrategyAdapterRegistry {
    private final Map<String, StrategyRuntimeAdapter> adapters;

    public StrategyAdapterRegistry() {
        this.adapters = new LinkedHashMap<>();
    }

    public StrategyAdapterRegistry(Collection<? extends StrategyRuntimeAdapter> adapters) {
        this();
        Objects.requireNonNull(adapters, "adapters must not be null").forEach(this::register);
    }

    /**
     * Returns this so registrations can be chained. Duplicates are checked after trimming, so
     * registering "vwap" and then " vwap " throws.
     */
    public StrategyAdapterRegistry register(StrategyRuntimeAdapter adapter) {
        Objects.requireNonNull(adapter, "adapter must not be null");
        String adapterType = normalize(adapter.adapterType());
        if (adapters.containsKey(adapterType)) {
            throw new IllegalArgumentException("Strategy adapter already registered: " + adapterType);
        }
        adapters.put(adapterType, adapter);
        return this;
    }

    public Optional<StrategyRuntimeAdapter> find(String adapterType) {
        // This early return keeps a blank lookup from reaching normalize, which would throw.
        if (adapterType == null || adapterType.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(adapters.get(normalize(adapterType)));
    }

    public Optional<StrategyRuntimeAdapter> findFor(StrategyDescriptor descriptor) {
        Objects.requireNonNull(descriptor, "descriptor must not be null");
        // A non-string adapter value, such as a number, yields empty rather than an error.
        Object adapterType = descriptor.runtime().get("adapter");
        return adapterType instanceof String value
                ? find(value)
                : Optional.empty();
    }

    public List<String> adapterTypes() {
        // The keys come back in registration order, as an unmodifiable snapshot.
        return List.copyOf(adapters.keySet());
    }

    private static String normalize(String adapterType) {
        if (adapterType == null || adapterType.isBlank()) {
            throw new IllegalArgumentException("adapterType must not be blank");
        }
        return adapterType.trim();
    }
}
