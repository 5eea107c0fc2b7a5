/*
 * Immutable summary of one operational timeline: identity and scope copied from the timeline, its
 * event count and time span, and per-severity and per-category tallies, stamped with when the
 * summary was made. The compact constructor trims text, defaults a missing duration to zero and
 * rejects negative numbers or missing timestamps, so any instance that exists already satisfies
 * these rules.
 */
package com.quameno.smarttrade.operational.metrics;

import com.quameno.smarttrade.operational.timeline.OperationalTimelineScope;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

public record OperationalMetricsArtifact(
        String metricsId,
        String timelineId,
        OperationalTimelineScope timelineScope,
        String strategyId,
        String runId,
        int totalEvents,
        Instant firstEventAt,
        Instant lastEventAt,
        Duration duration,
        int infoCount,
        int warningCount,
        int errorCount,
        int criticalCount,
        int pipelineEventCount,
        int paperEventCount,
        int metricsEventCount,
        int validationEventCount,
        int sandboxEventCount,
        int systemEventCount,
        Instant generatedAt
) {

    /**
     * Checks run in declaration order, so the first failing field is the one reported, and
     * generatedAt is checked last.
     */
    public OperationalMetricsArtifact {
        metricsId = requireText(metricsId, "metricsId");
        timelineId = requireText(timelineId, "timelineId");
        timelineScope = Objects.requireNonNull(timelineScope, "timelineScope");
        // Optional identifiers become an empty string rather than null, so readers can test them
        // with isBlank without a null check.
        strategyId = defaultText(strategyId);
        runId = defaultText(runId);
        if (totalEvents < 0) {
            throw new IllegalArgumentException("totalEvents must not be negative");
        }
        // A null duration is accepted and stored as Duration.ZERO, the same value an empty
        // timeline yields.
        duration = duration == null ? Duration.ZERO : duration;
        if (duration.isNegative()) {
            throw new IllegalArgumentException("duration must not be negative");
        }
        validateCounter(infoCount, "infoCount");
        validateCounter(warningCount, "warningCount");
        validateCounter(errorCount, "errorCount");
        validateCounter(criticalCount, "criticalCount");
        validateCounter(pipelineEventCount, "pipelineEventCount");
        validateCounter(paperEventCount, "paperEventCount");
        validateCounter(metricsEventCount, "metricsEventCount");
        validateCounter(validationEventCount, "validationEventCount");
        validateCounter(sandboxEventCount, "sandboxEventCount");
        validateCounter(systemEventCount, "systemEventCount");
        // Timestamps may be null only when there are no events: with totalEvents of 3 both must be
        // present, while with 0 either may be missing.
        if (totalEvents > 0 && (firstEventAt == null || lastEventAt == null)) {
            throw new IllegalArgumentException("firstEventAt and lastEventAt are required when metrics has events");
        }
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt");
    }

    private static void validateCounter(int value, String field) {
        if (value < 0) {
            throw new IllegalArgumentException(field + " must not be negative");
        }
    }

    /**
     * Blank means null, empty or whitespace only; other values are trimmed, so " t1 " is stored as
     * "t1".
     */
    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    private static String defaultText(String value) {
        return value == null || value.isBlank() ? "" : value.trim();
    }
}
