/*
 * Immutable key-value manifest whose lookups treat blank values as absent and trim what they
 * return. productId and productVersion fall back to "UNKNOWN" for display, while value gives the
 * checker an Optional to test for presence.
 */
package com.quameno.smarttrade.product.update;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Minimal local descriptor used only to evaluate compatibility between an
 * installed Product and a candidate Product. It contains no update authority.
 */
public record ProductManifest(Map<String, String> fields) {

    public ProductManifest {
        Objects.requireNonNull(fields, "fields");
        fields = Map.copyOf(fields);
    }

    public Optional<String> value(String key) {
        String value = fields.get(key);
        // A whitespace-only value counts as missing, so it fails the required-field check, while "
        // 17 " reads as "17".
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(value.trim());
    }

    public String productId() {
        return value("productId").orElse("UNKNOWN");
    }

    public String productVersion() {
        return value("productVersion").orElse("UNKNOWN");
    }
}
