/*
 * Timeline view of one event, keeping its id, type, category, severity, time, origin, related
 * artifact and message but not its run or strategy ids. from copies an OperationalEvent field by
 * field, and the constructor repeats the same checks so that items built directly follow the same
 * rules.
 */
package com.quameno.smarttrade.operational.timeline;

import java.time.Instant;
import java.util.Objects;

public record OperationalTimelineItem(
        String eventId,
        String eventType,
        OperationalEventCategory eventCategory,
        OperationalEventSeverity severity,
        Instant occurredAt,
        String originComponent,
        String relatedArtifactId,
        String message
) {

    public OperationalTimelineItem {
        eventId = requireText(eventId, "eventId");
        eventType = requireText(eventType, "eventType");
        eventCategory = Objects.requireNonNull(eventCategory, "eventCategory");
        severity = Objects.requireNonNull(severity, "severity");
        occurredAt = Objects.requireNonNull(occurredAt, "occurredAt");
        originComponent = requireText(originComponent, "originComponent");
        relatedArtifactId = defaultText(relatedArtifactId);
        message = defaultText(message);
    }

    /**
     * The source event has already passed the same checks, so from does not fail validation for a
     * non-null event; a null event fails with a NullPointerException naming event.
     */
    public static OperationalTimelineItem from(OperationalEvent event) {
        Objects.requireNonNull(event, "event");
        return new OperationalTimelineItem(
                event.eventId(),
                event.eventType(),
                event.eventCategory(),
                event.severity(),
                event.occurredAt(),
                event.originComponent(),
                event.relatedArtifactId(),
                event.message()
        );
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
