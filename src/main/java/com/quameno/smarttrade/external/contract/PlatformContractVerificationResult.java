/*
 * Overall outcome of a contract run, with checks in run order. Missing values get defaults instead
 * of errors: a null status becomes FAIL, a null time becomes EPOCH and null checks an empty list.
 */
package com.quameno.smarttrade.external.contract;

import java.time.Instant;
import java.util.List;

public record PlatformContractVerificationResult(
    PlatformContractVerificationStatus status,
    Instant generatedAt,
    String baseUrl,
    List<PlatformContractResourceCheck> checks
) {

  public PlatformContractVerificationResult {
    if (status == null) {
      status = PlatformContractVerificationStatus.FAIL;
    }
    generatedAt = generatedAt == null ? Instant.EPOCH : generatedAt;
    baseUrl = baseUrl == null ? "" : baseUrl.trim();
    checks = checks == null ? List.of() : List.copyOf(checks);
  }

  public boolean passed() {
    return status == PlatformContractVerificationStatus.PASS;
  }
}
