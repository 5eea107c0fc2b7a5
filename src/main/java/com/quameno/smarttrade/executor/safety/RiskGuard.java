/*
 * Defines the single-method Risk Guard contract, plus a factory for a guard that approves every
 * request.
 */
package com.quameno.smarttrade.executor.safety;

import com.quameno.smarttrade.executor.boundary.ExecutorRequest;

import java.time.Clock;
import java.time.Instant;

/**
 * Pre-execution gate that evaluates an executor request and returns a
 * Risk Guard result before sandbox execution.
 */
@FunctionalInterface
public interface RiskGuard {

  RiskGuardResult evaluate(ExecutorRequest request);

  /**
   * The returned guard ignores the request and stamps each result with the clock's current
   * instant.
   */
  static RiskGuard allowing(Clock clock) {
    return request -> new RiskGuardResult(
        RiskGuardStatus.ALLOWED,
        "Risk Guard allowed sandbox execution.",
        Instant.now(clock)
    );
  }
}
