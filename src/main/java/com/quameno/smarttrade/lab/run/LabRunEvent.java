/*
 * Flat record for one line of the run event log, built either from a progress update or from a
 * final summary together with the run context. Both factories copy the context metadata and add an
 * eventType entry of "progress" or "summary", so readers of the log can tell the two kinds apart.
 * The summary path also adds its decision and duration to that metadata.
 */
package com.quameno.smarttrade.lab.run;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public record LabRunEvent(
        String runId,
        String strategyId,
        String scenario,
        LabRunStatus status,
        String stage,
        String message,
        long processedCandles,
        long processedTrades,
        long acceptedCandidates,
        long rejectedCandidates,
        Instant timestamp,
        Map<String, Object> metadata) {

    public LabRunEvent {
        requireText(runId, "runId");
        requireText(strategyId, "strategyId");
        requireText(scenario, "scenario");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(timestamp, "timestamp");
        if (processedCandles < 0
                || processedTrades < 0
                || acceptedCandidates < 0
                || rejectedCandidates < 0) {
            throw new IllegalArgumentException("event counters must be greater than or equal to zero");
        }
        // Null stage and message become empty strings, so serialized events always carry text. The
        // metadata map is copied unmodifiable, as in LabRunContext.
        stage = stage == null ? "" : stage;
        message = message == null ? "" : message;
        metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
    }

    public static LabRunEvent fromProgress(LabRunContext context, LabRunProgress progress) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(progress, "progress");
        return new LabRunEvent(
                progress.runId(),
                context.strategyId(),
                context.scenario(),
                progress.status(),
                progress.currentStage(),
                progress.message(),
                progress.processedCandles(),
                progress.processedTrades(),
                progress.acceptedCandidates(),
                progress.rejectedCandidates(),
                progress.updatedAt(),
                withEventType(context.metadata(), "progress"));
    }

    public static LabRunEvent fromSummary(LabRunContext context, LabRunSummary summary) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(summary, "summary");

        Map<String, Object> metadata = withEventType(context.metadata(), "summary");
        // These puts come after the context metadata is copied, so they replace any context keys
        // named decision or durationMillis. decision is never null here because LabRunSummary
        // turns null into an empty string, and Map.copyOf in the constructor rejects null values.
        metadata.put("decision", summary.decision());
        metadata.put("durationMillis", summary.durationMillis());

        return new LabRunEvent(
                summary.runId(),
                summary.strategyId(),
                summary.scenario(),
                summary.status(),
                "summary",
                summary.message(),
                summary.processedCandles(),
                summary.processedTrades(),
                0,
                0,
                summary.finishedAt(),
                metadata);
    }

    private static Map<String, Object> withEventType(Map<String, Object> base, String eventType) {
        Map<String, Object> metadata = new LinkedHashMap<>();
        if (base != null) {
            metadata.putAll(base);
        }
        // eventType is put last, so it overrides an eventType key from the context. The returned
        // LinkedHashMap is mutable and keeps the context's key order.
        metadata.put("eventType", eventType);
        return metadata;
    }

    private static void requireText(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(fieldName + " must not be blank");
        }
    }
}
