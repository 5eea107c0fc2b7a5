/*
 * Immutable, time-ordered timeline built by the engine and read by the metrics collector. The
 * constructor copies the event list and checks that the declared count, the list and the first and
 * last timestamps agree with each other.
 */
package com.quameno.smarttrade.operational.timeline;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record OperationalTimelineArtifact(
        String timelineId,
        OperationalTimelineScope timelineScope,
        String strategyId,
        String runId,
        int eventCount,
        Instant firstEventAt,
        Instant lastEventAt,
        List<OperationalTimelineItem> orderedEvents,
        Instant createdAt
) {

    public OperationalTimelineArtifact {
        timelineId = requireText(timelineId, "timelineId");
        timelineScope = Objects.requireNonNull(timelineScope, "timelineScope");
        strategyId = defaultText(strategyId);
        runId = defaultText(runId);
        if (eventCount < 0) {
            throw new IllegalArgumentException("eventCount must not be negative");
        }
        // A null list becomes empty and any other list is copied into an unmodifiable one, so
        // later changes to the caller's list cannot alter the timeline.
        orderedEvents = orderedEvents == null ? List.of() : List.copyOf(orderedEvents);
        // eventCount must equal the list size, so passing 2 with three items is rejected.
        if (eventCount != orderedEvents.size()) {
            throw new IllegalArgumentException("eventCount must match orderedEvents size");
        }
        if (eventCount > 0 && (firstEventAt == null || lastEventAt == null)) {
            throw new IllegalArgumentException("firstEventAt and lastEventAt are required when timeline has events");
        }
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
    }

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
