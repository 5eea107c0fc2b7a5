/*
 * Holds one strategy as required text fields, a status and eight required sections, all checked in
 * the compact constructor, so an instance only exists with every part present.
 */
package com.quameno.smarttrade.data.strategy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Typed strategy descriptor. Contract sections stay flexible maps.
 */
public record StrategyDescriptor(
        String id,
        String name,
        String version,
        StrategyStatus status,
        Map<String, Object> market,
        Map<String, Object> entry,
        Map<String, Object> risk,
        Map<String, Object> exit,
        Map<String, Object> cost,
        Map<String, Object> promotion,
        Map<String, Object> runtime,
        Map<String, Object> metadata
) {

    /**
     * Runs on every construction, including when the loader binds JSON onto the record, so a blank
     * text field or a null section fails here with IllegalArgumentException.
     */
    public StrategyDescriptor {
        id = requireText(id, "id");
        name = requireText(name, "name");
        version = requireText(version, "version");
        status = Objects.requireNonNull(status, "status must not be null");

        market = copyRequiredSection(market, "market");
        entry = copyRequiredSection(entry, "entry");
        risk = copyRequiredSection(risk, "risk");
        exit = copyRequiredSection(exit, "exit");
        cost = copyRequiredSection(cost, "cost");
        promotion = copyRequiredSection(promotion, "promotion");
        runtime = copyRequiredSection(runtime, "runtime");
        metadata = copyRequiredSection(metadata, "metadata");
    }

    /**
     * Rejects null, empty and whitespace-only text. Accepted values are kept untrimmed, so " x "
     * stays " x ".
     */
    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value;
    }

    /**
     * Copies only the top level into an insertion-ordered map and wraps it read-only, so later
     * changes to the caller's map do not show here. Nested values are shared, and an empty section
     * is allowed.
     */
    private static Map<String, Object> copyRequiredSection(Map<String, Object> section, String field) {
        if (section == null) {
            throw new IllegalArgumentException(field + " section must not be null");
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(section));
    }
}
