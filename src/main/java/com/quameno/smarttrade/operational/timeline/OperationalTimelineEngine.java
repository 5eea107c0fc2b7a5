/*
 * Builds a timeline from a request's events: it sorts them by time and then by id, drops repeated
 * event ids, converts each remaining event to a timeline item and records the first and last
 * timestamps. The clock supplies the creation time and, when the request has no id, the generated
 * timeline id.
 */
package com.quameno.smarttrade.operational.timeline;

import java.time.Clock;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class OperationalTimelineEngine {

    private final Clock clock;

    public OperationalTimelineEngine() {
        this(Clock.systemUTC());
    }

    public OperationalTimelineEngine(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public OperationalTimelineArtifact build(OperationalTimelineRequest request) {
        Objects.requireNonNull(request, "request");
        Map<String, OperationalEvent> uniqueEvents = new LinkedHashMap<>();
        // Sorting before putIfAbsent means the first copy of a repeated id in time order wins: e1
        // at 10:05 and e1 at 10:00 keep only the 10:00 one, and the LinkedHashMap preserves the
        // sorted order.
        request.events().stream()
                .map(event -> Objects.requireNonNull(event, "event"))
                .sorted(Comparator.comparing(OperationalEvent::occurredAt)
                        .thenComparing(OperationalEvent::eventId))
                .forEach(event -> uniqueEvents.putIfAbsent(event.eventId(), event));

        List<OperationalTimelineItem> orderedEvents = uniqueEvents.values().stream()
                .map(OperationalTimelineItem::from)
                .toList();
        // Both stay null for an empty timeline, which the artifact accepts only when the count is
        // zero.
        Instant firstEventAt = orderedEvents.isEmpty() ? null : orderedEvents.get(0).occurredAt();
        Instant lastEventAt = orderedEvents.isEmpty() ? null : orderedEvents.get(orderedEvents.size() - 1).occurredAt();

        return new OperationalTimelineArtifact(
                timelineId(request),
                request.timelineScope(),
                request.strategyId(),
                request.runId(),
                orderedEvents.size(),
                firstEventAt,
                lastEventAt,
                orderedEvents,
                Instant.now(clock)
        );
    }

    private String timelineId(OperationalTimelineRequest request) {
        if (!request.timelineId().isBlank()) {
            return request.timelineId();
        }
        return "operational-timeline-" + Instant.now(clock).toEpochMilli();
    }
}
