/*
 * Turns an executor request into a kill-switch result. The enabled factory ignores the request and
 * always reports ENABLED, stamped with the clock's current time.
 */
package com.quameno.smarttrade.executor.safety;

import com.quameno.smarttrade.executor.boundary.ExecutorRequest;

import java.time.Clock;
import java.time.Instant;

@FunctionalInterface
public interface KillSwitch {

    KillSwitchResult evaluate(ExecutorRequest request);

    static KillSwitch enabled(Clock clock) {
        return request -> new KillSwitchResult(
                KillSwitchStatus.ENABLED,
                "Kill Switch enabled and monitoring sandbox execution.",
                Instant.now(clock)
        );
    }
}
