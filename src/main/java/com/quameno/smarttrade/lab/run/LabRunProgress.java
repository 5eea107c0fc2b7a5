/*
 * Immutable snapshot of a run's counters, current stage and message at a point in time, tied to
 * its run by runId.
 */
package com.quameno.smarttrade.lab.run;

import java.time.Instant;
import java.util.Objects;

public record LabRunProgress(
        String runId,
        LabRunStatus status,
        long processedCandles,
        long processedTrades,
        long acceptedCandidates,
        long rejectedCandidates,
        String currentStage,
        String message,
        Instant updatedAt) {

    public LabRunProgress {
        requireText(runId, "runId");
        Objects.requireNonNull(status, "status");
        // updatedAt is the value LabRunControl records as the time of the last progress.
        Objects.requireNonNull(updatedAt, "updatedAt");
        // Counters must be non-negative, and zero is allowed. Null currentStage and message become
        // empty strings, while status and updatedAt must be present.
        if (processedCandles < 0
                || processedTrades < 0
                || acceptedCandidates < 0
                || rejectedCandidates < 0) {
            throw new IllegalArgumentException("progress counters must be greater than or equal to zero");
        }
        currentStage = currentStage == null ? "" : currentStage;
        message = message == null ? "" : message;
    }

    private static void requireText(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(fieldName + " must not be blank");
        }
    }
}
