/*
 * Immutable record of one validation result for a strategy: the scenario and run it covers, its
 * status, where the figures came from (one report path, or several joined by commas), the
 * extracted metrics, warnings and the report's decision. Its constructor requires strategyId,
 * generatedAt and status, and turns every other null into "" or an empty list or map.
 */
package com.quameno.smarttrade.lab.artifact;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record ValidationArtifact(
        String strategyId,
        String scenario,
        String runId,
        Instant generatedAt,
        LabArtifactStatus status,
        String source,
        Map<String, Object> metrics,
        List<String> warnings,
        String decision
) {
    public ValidationArtifact {
        if (strategyId == null || strategyId.isBlank()) {
            throw new IllegalArgumentException("strategyId must not be blank");
        }
        scenario = scenario == null ? "" : scenario;
        runId = runId == null ? "" : runId;
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt");
        status = Objects.requireNonNull(status, "status");
        source = source == null ? "" : source;
        // Insertion order is kept, and null metric values are allowed, so Map.copyOf is not used.
        metrics = metrics == null || metrics.isEmpty() ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(metrics));
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
        decision = decision == null ? "" : decision;
    }
}
