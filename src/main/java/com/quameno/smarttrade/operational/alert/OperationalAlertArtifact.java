/*
 * Immutable alert record that normalizes its text when built: required fields must be non-blank
 * and are stored trimmed, optional fields turn null or blank into an empty string, and severity,
 * status and creation time must be non-null.
 */
package com.quameno.smarttrade.operational.alert;

import com.quameno.smarttrade.operational.timeline.OperationalEventSeverity;

import java.time.Instant;
import java.util.Objects;

public record OperationalAlertArtifact(
        String alertId,
        String alertType,
        OperationalEventSeverity alertSeverity,
        OperationalAlertStatus alertStatus,
        String originTimelineId,
        String originEventId,
        String strategyId,
        String runId,
        String message,
        String recommendation,
        Instant createdAt
) {
    /**
     * Blank required text throws IllegalArgumentException and a null enum or time throws
     * NullPointerException. For example, " evt-1 " is stored as "evt-1" and a null runId becomes
     * "".
     */
    public OperationalAlertArtifact {
        alertId = requireText(alertId, "alertId");
        alertType = requireText(alertType, "alertType");
        alertSeverity = Objects.requireNonNull(alertSeverity, "alertSeverity");
        alertStatus = Objects.requireNonNull(alertStatus, "alertStatus");
        originTimelineId = requireText(originTimelineId, "originTimelineId");
        originEventId = defaultText(originEventId);
        strategyId = defaultText(strategyId);
        runId = defaultText(runId);
        message = requireText(message, "message");
        recommendation = defaultText(recommendation);
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    /**
     * Never returns null, so optional fields can be tested with isEmpty without a null check.
     */
    private static String defaultText(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.trim();
    }
}
