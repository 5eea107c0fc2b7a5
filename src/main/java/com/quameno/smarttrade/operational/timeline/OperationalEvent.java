/*
 * A single raw operational occurrence as fed to the timeline engine. The constructor requires id,
 * type, category, time, origin and severity, trims the required text, and stores empty strings for
 * missing artifact, run, strategy and message values.
 */
package com.quameno.smarttrade.operational.timeline;

import java.time.Instant;
import java.util.Objects;

public record OperationalEvent(
        String eventId,
        String eventType,
        OperationalEventCategory eventCategory,
        Instant occurredAt,
        String originComponent,
        String relatedArtifactId,
        String relatedRunId,
        String strategyId,
        OperationalEventSeverity severity,
        String message
) {

    public OperationalEvent {
        // The timeline engine deduplicates on eventId, and because it is trimmed here, " e1" and
        // "e1" count as the same event.
        eventId = requireText(eventId, "eventId");
        eventType = requireText(eventType, "eventType");
        eventCategory = Objects.requireNonNull(eventCategory, "eventCategory");
        occurredAt = Objects.requireNonNull(occurredAt, "occurredAt");
        originComponent = requireText(originComponent, "originComponent");
        relatedArtifactId = defaultText(relatedArtifactId);
        relatedRunId = defaultText(relatedRunId);
        strategyId = defaultText(strategyId);
        severity = Objects.requireNonNull(severity, "severity");
        message = defaultText(message);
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
