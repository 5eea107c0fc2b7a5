/*
 * Immutable description of one lab run, validated on construction. Its runId and validationDir
 * decide where checkpoint and event files are written.
 */
package com.quameno.smarttrade.lab.run;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;

public record LabRunContext(
        String runId,
        String strategyId,
        String scenario,
        Instant startedAt,
        Path historyPath,
        Path reportDir,
        Path validationDir,
        int maxTrades,
        Map<String, Object> metadata) {

    public LabRunContext {
        requireText(runId, "runId");
        requireText(strategyId, "strategyId");
        requireText(scenario, "scenario");
        Objects.requireNonNull(startedAt, "startedAt");
        // historyPath and reportDir are not checked and may be null. validationDir must be set
        // because every output path is resolved from it.
        Objects.requireNonNull(validationDir, "validationDir");
        if (maxTrades < 0) {
            throw new IllegalArgumentException("maxTrades must be greater than or equal to zero");
        }
        // A null map becomes empty. Map.copyOf makes an unmodifiable copy, so later changes to the
        // caller's map do not reach the context, and null keys or values throw.
        metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
    }

    private static void requireText(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(fieldName + " must not be blank");
        }
    }
}
