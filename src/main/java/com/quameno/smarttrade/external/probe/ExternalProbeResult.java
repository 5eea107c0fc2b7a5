/*
 * Probe outcome with its timestamp, base URL and checks. A null status or timestamp throws
 * NullPointerException, and null checks become an empty unmodifiable list. passed() counts PARTIAL
 * as not passed.
 */
package com.quameno.smarttrade.external.probe;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record ExternalProbeResult(
    ExternalProbeStatus status,
    Instant generatedAt,
    String baseUrl,
    List<ExternalResourceCheck> checks
) {

  public ExternalProbeResult {
    status = Objects.requireNonNull(status, "status must not be null");
    generatedAt = Objects.requireNonNull(generatedAt, "generatedAt must not be null");
    baseUrl = baseUrl == null ? "" : baseUrl.trim();
    checks = List.copyOf(Objects.requireNonNullElse(checks, List.of()));
  }

  public boolean passed() {
    return status == ExternalProbeStatus.PASS;
  }
}
