/*
 * Immutable value that bundles an exchange connection's health flags, circuit breaker state and
 * reason, transient failure count, server clock offset, last sync time and last error.
 */
package com.quameno.smarttrade.executor.client;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@EqualsAndHashCode
@ToString
public final class ExchangeHealthSnapshot {
    private final boolean degraded;
    private final boolean executionBlocked;
    private final boolean circuitBreakerOpen;
    private final String circuitBreakerReason;
    private final int consecutiveTransientFailures;
    private final long serverTimeOffsetMillis;
    private final long lastServerTimeSyncEpochMillis;
    private final String lastError;
}
