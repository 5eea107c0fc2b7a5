/*
 * License activation state of one product for one operator, as the commercial dashboard reads it. Text is
 * trimmed (null or blank becomes empty); the status is required and has no default.
 */
package com.quameno.smarttrade.commercial.license;

import java.util.Objects;

public record LicenseActivationArtifact(
    String productId,
    String operatorRef,
    LicenseActivationStatus status) {

  public LicenseActivationArtifact {
    productId = defaultText(productId);
    operatorRef = defaultText(operatorRef);
    status = Objects.requireNonNull(status, "status");
  }

  private static String defaultText(String value) {
    return value == null || value.isBlank() ? "" : value.trim();
  }
}
