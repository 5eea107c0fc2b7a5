/*
 * Immutable readiness finding with a severity, a category and a message. Construction throws
 * NullPointerException when severity or category is missing and IllegalArgumentException when the
 * message is null or blank.
 */
package com.quameno.smarttrade.readiness;

import java.util.Objects;

public record PreLiveReadinessItem(ReadinessSeverity severity, ReadinessCategory category, String message) {
    public PreLiveReadinessItem {
        severity = Objects.requireNonNull(severity, "severity must not be null");
        category = Objects.requireNonNull(category, "category must not be null");
        if (message == null || message.isBlank()) {
            throw new IllegalArgumentException("message must not be blank");
        }
    }
}
