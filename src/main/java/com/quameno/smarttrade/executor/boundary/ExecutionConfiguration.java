/*
 * Execution settings carried by an ExecutorRequest: a configuration id, the target exchange, the
 * execution mode, the adapter and live switches, and free metadata such as symbol and timeframe.
 * The values are stored as passed; the boundary judges them and reports blockers. Metadata is
 * copied into an insertion-ordered read-only map, and null becomes an empty map.
 */
package com.quameno.smarttrade.executor.boundary;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record ExecutionConfiguration(
        String configurationId,
        String targetExchange,
        String executionMode,
        boolean exchangeAdapterEnabled,
        boolean liveExecutionAllowed,
        Map<String, Object> metadata
) {

    public ExecutionConfiguration {
        metadata = metadata == null || metadata.isEmpty()
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
    }
}
