/*
 * Entitlement of one operator to one product, as the commercial dashboard reads it. Text is trimmed
 * (null or blank becomes empty); the status is required and has no default.
 */
package com.quameno.smarttrade.commercial.entitlement;

import java.util.Objects;

public record EntitlementArtifact(
    String productId,
    String operatorRef,
    EntitlementStatus status) {

  public EntitlementArtifact {
    productId = defaultText(productId);
    operatorRef = defaultText(operatorRef);
    status = Objects.requireNonNull(status, "status");
  }

  private static String defaultText(String value) {
    return value == null || value.isBlank() ? "" : value.trim();
  }
}
