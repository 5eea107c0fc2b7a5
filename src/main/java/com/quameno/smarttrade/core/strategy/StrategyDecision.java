/*
 * Immutable outcome an adapter returns: a decision type, reason text, metadata, and the strategy
 * and adapter ids it was produced for. Static factories cover the observe-only and error cases.
 */
package com.quameno.smarttrade.core.strategy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public record StrategyDecision(
        StrategyDecisionType type,
        String strategyId,
        String adapterType,
        String reason,
        Map<String, Object> metadata
) {
    public StrategyDecision {
        // type and a non-blank reason are required, while strategyId and adapterType may be null.
        type = Objects.requireNonNull(type, "type must not be null");
        reason = requireText(reason, "reason");
        // Copying through a LinkedHashMap keeps key order and, unlike Map.copyOf, tolerates null
        // values.
        metadata = metadata == null
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
    }

    public static StrategyDecision observeOnly(String strategyId, String adapterType, String reason, Map<String, Object> metadata) {
        return new StrategyDecision(StrategyDecisionType.OBSERVE_ONLY, strategyId, adapterType, reason, metadata);
    }

    public static StrategyDecision error(String strategyId, String adapterType, String reason) {
        // Error decisions always carry empty metadata.
        return new StrategyDecision(StrategyDecisionType.ERROR, strategyId, adapterType, reason, Map.of());
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value;
    }
}
