/*
 * Gives an immutable view of the manifest's key=value pairs with named accessors. value treats
 * blank as absent and trims what it returns. Each named accessor falls back to the text UNKNOWN,
 * which validation and the text output rely on.
 */
package com.quameno.smarttrade.datapack;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;

public record DataPackMetadata(Map<String, String> fields) {

    public DataPackMetadata {
        Objects.requireNonNull(fields, "fields");
        // Map.copyOf makes the record immutable and rejects null keys or values. It keeps no
        // ordering, which is why toPropertiesText sorts.
        fields = Map.copyOf(fields);
    }

    public Optional<String> value(String key) {
        String value = fields.get(key);
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(value.trim());
    }

    public String manifestVersion() {
        return value("manifestVersion").orElse("UNKNOWN");
    }

    public String knowledgeId() {
        return value("knowledgeId").orElse("UNKNOWN");
    }

    public String knowledgeName() {
        return value("knowledgeName").orElse("UNKNOWN");
    }

    public String knowledgeType() {
        return value("knowledgeType").orElse("UNKNOWN");
    }

    public String knowledgeVersion() {
        return value("knowledgeVersion").orElse("UNKNOWN");
    }

    public String knowledgeContractVersion() {
        return value("knowledgeContractVersion").orElse("UNKNOWN");
    }

    public String compatibility() {
        return value("compatibility").orElse("UNKNOWN");
    }

    public String integrity() {
        return value("integrity").orElse("UNKNOWN");
    }

    public String origin() {
        return value("origin").orElse("UNKNOWN");
    }

    public String producer() {
        return value("producer").orElse("UNKNOWN");
    }

    public String toPropertiesText() {
        // Keys are sorted, and each pair is written untrimmed as stored. The text ends with a line
        // separator, so an empty map yields just one separator.
        StringJoiner joiner = new StringJoiner(System.lineSeparator(), "", System.lineSeparator());
        fields.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> joiner.add(entry.getKey() + "=" + entry.getValue()));
        return joiner.toString();
    }
}
