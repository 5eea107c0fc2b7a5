/*
 * Immutable kill-switch result. The compact constructor throws NullPointerException on a null
 * status or timestamp. It turns a null or blank reason into an empty string and trims any other
 * reason. enabled() is false for both DISABLED and TRIGGERED.
 */
package com.quameno.smarttrade.executor.safety;

import java.time.Instant;
import java.util.Objects;

public record KillSwitchResult(
        KillSwitchStatus status,
        String reason,
        Instant evaluatedAt
) {

    public KillSwitchResult {
        status = Objects.requireNonNull(status, "status");
        reason = defaultText(reason);
        evaluatedAt = Objects.requireNonNull(evaluatedAt, "evaluatedAt");
    }

    public boolean enabled() {
        return status == KillSwitchStatus.ENABLED;
    }

    private static String defaultText(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.trim();
    }
}
