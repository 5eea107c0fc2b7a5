/*
 * Static checks and copies shared by the public DTO constructors: required and optional text, a
 * non-negative count, and read-only copies of lists and maps.
 */
package com.quameno.smarttrade.platform.access.dto;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PublicDtoSupport {

    private PublicDtoSupport() {
    }

    /**
     * Rejects null, empty and whitespace-only text. A valid value is returned untrimmed.
     */
    static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value;
    }

    /**
     * Blank text becomes null; other text is trimmed.
     */
    static String optionalText(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    static long nonNegative(long value, String field) {
        if (value < 0) {
            throw new IllegalArgumentException(field + " must not be negative");
        }
        return value;
    }

    static <T> List<T> immutableList(List<T> values) {
        return values == null ? List.of() : List.copyOf(values);
    }

    /**
     * Null and empty maps become Map.of(); otherwise the copy keeps the source's iteration order.
     */
    static <K, V> Map<K, V> immutableMap(Map<K, V> values) {
        if (values == null || values.isEmpty()) {
            return Map.of();
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }
}
