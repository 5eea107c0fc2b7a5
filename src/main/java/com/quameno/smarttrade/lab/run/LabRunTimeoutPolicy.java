/*
 * Two optional limits on a lab run: total time since the start, and time since the last progress.
 * A null limit turns its check off.
 */
package com.quameno.smarttrade.lab.run;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

public record LabRunTimeoutPolicy(Duration maxDuration, Duration maxSilenceDuration) {

    public LabRunTimeoutPolicy {
        if (maxDuration != null && maxDuration.isNegative()) {
            throw new IllegalArgumentException("maxDuration must not be negative");
        }
        if (maxSilenceDuration != null && maxSilenceDuration.isNegative()) {
            throw new IllegalArgumentException("maxSilenceDuration must not be negative");
        }
    }

    public boolean isTimedOut(Instant now, Instant startedAt) {
        if (maxDuration == null) {
            return false;
        }
        Objects.requireNonNull(now, "now");
        Objects.requireNonNull(startedAt, "startedAt");
        // The limit is inclusive. With a 30s maxDuration, a now exactly 30s after startedAt counts
        // as timed out, and a zero duration times out at once.
        return !now.isBefore(startedAt.plus(maxDuration));
    }

    public boolean isSilentTooLong(Instant now, Instant lastProgressAt) {
        // Disabled checks return before the null checks, so null instants are accepted when
        // maxSilenceDuration is null.
        if (maxSilenceDuration == null) {
            return false;
        }
        Objects.requireNonNull(now, "now");
        Objects.requireNonNull(lastProgressAt, "lastProgressAt");
        return !now.isBefore(lastProgressAt.plus(maxSilenceDuration));
    }
}
