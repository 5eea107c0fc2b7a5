/*
 * Immutable outcome of one consumer command run. The compact constructor validates and normalises
 * it, so every instance has a non-blank name, a status and a timestamp.
 */
package com.quameno.smarttrade.consumer;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public record ConsumerCommandResult(
        String commandName,
        ConsumerCommandStatus status,
        String message,
        Path outputPath,
        Instant generatedAt,
        Map<String, Object> metadata
) {

    public ConsumerCommandResult {
        commandName = requireText(commandName, "commandName");
        status = Objects.requireNonNull(status, "status must not be null");
        // A null message becomes an empty string. The outputPath is the only field left unchecked
        // and may be null.
        message = message == null ? "" : message;
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt must not be null");
        metadata = immutable(metadata);
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value;
    }

    private static <K, V> Map<K, V> immutable(Map<K, V> values) {
        if (values == null || values.isEmpty()) {
            return Map.of();
        }
        // Copying into a LinkedHashMap keeps the caller's iteration order and detaches the result
        // from later changes to the caller's map.
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }
}
