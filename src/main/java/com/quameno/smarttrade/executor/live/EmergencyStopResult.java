/*
 * Captures one emergency stop evaluation: its state, cause, optional detail and when it was
 * evaluated.
 */
package com.quameno.smarttrade.executor.live;

import java.time.Instant;
import java.util.Objects;

public record EmergencyStopResult(
        EmergencyStopState state,
        EmergencyStopReason reason,
        String detail,
        Instant evaluatedAt
) {

    /**
     * state and evaluatedAt are required; a null reason becomes UNKNOWN, and a null or blank
     * detail becomes empty, otherwise it is trimmed.
     */
    public EmergencyStopResult {
        state = Objects.requireNonNull(state, "state must not be null");
        reason = reason == null ? EmergencyStopReason.UNKNOWN : reason;
        detail = normalize(detail);
        evaluatedAt = Objects.requireNonNull(evaluatedAt, "evaluatedAt must not be null");
    }

    /**
     * Only AVAILABLE counts, so UNAVAILABLE and TRIGGERED both read as not available.
     */
    public boolean available() {
        return state == EmergencyStopState.AVAILABLE;
    }

    private static String normalize(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.trim();
    }

}
