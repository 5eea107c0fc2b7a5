/*
 * Marketplace backend answer for one product and operator: its status and the access and download
 * flags the commercial dashboard checks. Text is trimmed (null or blank becomes empty); the status is
 * required and has no default.
 */
package com.quameno.smarttrade.commercial.marketplace;

import java.util.Objects;

public record MarketplaceBackendArtifact(
    String productId,
    String operatorRef,
    MarketplaceBackendStatus status,
    boolean accessGranted,
    boolean downloadEligible) {

  public MarketplaceBackendArtifact {
    productId = defaultText(productId);
    operatorRef = defaultText(operatorRef);
    status = Objects.requireNonNull(status, "status");
  }

  private static String defaultText(String value) {
    return value == null || value.isBlank() ? "" : value.trim();
  }
}
