/*
 * Holds one replay approval check for a strategy and scenario as an immutable value; only the two
 * maps are normalized, and every other component is stored as passed, including nulls.
 */
package com.quameno.smarttrade.lab.gate;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record ReplayApprovalStatus(
        String strategyId,
        String scenarioId,
        String status,
        boolean approved,
        boolean scenarioValid,
        String reason,
        String source,
        String reportPath,
        Instant checkedAt,
        Instant generatedAt,
        Map<String, Object> metrics,
        Map<String, Object> metadata
) {
    public ReplayApprovalStatus {
        metrics = copyOrEmpty(metrics);
        metadata = copyOrEmpty(metadata);
    }

    /**
     * Null or empty input becomes Map.of(); other input is copied into insertion-ordered storage
     * behind a read-only view, so later changes to the caller's map don't show here.
     */
    private static Map<String, Object> copyOrEmpty(Map<String, Object> values) {
        if (values == null || values.isEmpty()) {
            return Map.of();
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }
}
