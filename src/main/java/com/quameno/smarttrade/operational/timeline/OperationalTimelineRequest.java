/*
 * Input for the timeline engine, normalised on construction: a missing scope becomes SYSTEM,
 * missing ids become empty strings and a missing event list becomes an empty one. The events are
 * copied into an unmodifiable list, and of builds a request from a scope and any collection, with
 * no ids.
 */
package com.quameno.smarttrade.operational.timeline;

import java.util.Collection;
import java.util.List;

public record OperationalTimelineRequest(
        String timelineId,
        OperationalTimelineScope timelineScope,
        String strategyId,
        String runId,
        List<OperationalEvent> events
) {

    public OperationalTimelineRequest {
        timelineId = defaultText(timelineId);
        timelineScope = timelineScope == null ? OperationalTimelineScope.SYSTEM : timelineScope;
        strategyId = defaultText(strategyId);
        runId = defaultText(runId);
        events = events == null ? List.of() : List.copyOf(events);
    }

    public static OperationalTimelineRequest of(OperationalTimelineScope timelineScope, Collection<OperationalEvent> events) {
        return new OperationalTimelineRequest(
                null,
                timelineScope,
                null,
                null,
                events == null ? List.of() : List.copyOf(events)
        );
    }

    private static String defaultText(String value) {
        return value == null || value.isBlank() ? "" : value.trim();
    }
}
