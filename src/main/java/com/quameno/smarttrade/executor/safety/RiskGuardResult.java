/*
 * Immutable Risk Guard verdict; the compact constructor rejects a null status or timestamp and
 * turns a null or blank reason into an empty string, trimming any other reason.
 */
package com.quameno.smarttrade.executor.safety;

import java.time.Instant;
import java.util.Objects;

public record RiskGuardResult(
    RiskGuardStatus status,
    String reason,
    Instant evaluatedAt
) {
  public RiskGuardResult {
    status = Objects.requireNonNull(status, "status");
    reason = defaultText(reason);
    evaluatedAt = Objects.requireNonNull(evaluatedAt, "evaluatedAt");
  }

  public boolean allowed() {
    return status == RiskGuardStatus.ALLOWED;
  }

  private static String defaultText(String value) {
    return value == null || value.isBlank() ? "" : value.trim();
  }
}
