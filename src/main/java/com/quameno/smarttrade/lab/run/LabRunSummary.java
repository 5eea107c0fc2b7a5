/*
 * Immutable final record of a run, with its start and finish times, elapsed milliseconds, counts,
 * decision and message.
 */
package com.quameno.smarttrade.lab.run;

import java.time.Instant;
import java.util.Objects;

public record LabRunSummary(
        String runId,
        LabRunStatus status,
        String strategyId,
        String scenario,
        Instant startedAt,
        Instant finishedAt,
        long durationMillis,
        long processedCandles,
        long processedTrades,
        String decision,
        String message) {

    public LabRunSummary {
        requireText(runId, "runId");
        Objects.requireNonNull(status, "status");
        requireText(strategyId, "strategyId");
        requireText(scenario, "scenario");
        Objects.requireNonNull(startedAt, "startedAt");
        Objects.requireNonNull(finishedAt, "finishedAt");
        // durationMillis is not recomputed from the two instants. It is only checked to be
        // non-negative, along with the counts.
        if (durationMillis < 0 || processedCandles < 0 || processedTrades < 0) {
            throw new IllegalArgumentException("summary counters must be greater than or equal to zero");
        }
        // Null decision and message become empty strings, which keeps the decision value that
        // LabRunEvent puts into its metadata non-null.
        decision = decision == null ? "" : decision;
        message = message == null ? "" : message;
    }

    private static void requireText(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(fieldName + " must not be blank");
        }
    }
}
