/*
 * Holds the immutable snapshot that render returns. The constructor trims productId, productName,
 * operatorRef and downloadReference, turning null or blank into empty text. Component statuses are
 * trimmed, with null or blank shown as MISSING. The overall status and a non-blank summary are
 * required. humanReviewRequired is always stored as true.
 */
package com.quameno.smarttrade.commercial.dashboard;

import java.util.List;
import java.util.Objects;

public record CommercialDashboardView(
    String productId,
    String productName,
    String operatorRef,
    CommercialDashboardStatus status,
    String catalogStatus,
    String licenseActivationStatus,
    String entitlementStatus,
    String marketplaceStatus,
    String distributionStatus,
    boolean accessGranted,
    boolean downloadEligible,
    String downloadReference,
    String summary,
    List<String> warnings,
    boolean humanReviewRequired) {

  public CommercialDashboardView {
    productId = defaultText(productId);
    productName = defaultText(productName);
    operatorRef = defaultText(operatorRef);
    status = Objects.requireNonNull(status, "status");
    catalogStatus = defaultStatus(catalogStatus);
    licenseActivationStatus = defaultStatus(licenseActivationStatus);
    entitlementStatus = defaultStatus(entitlementStatus);
    marketplaceStatus = defaultStatus(marketplaceStatus);
    distributionStatus = defaultStatus(distributionStatus);
    downloadReference = defaultText(downloadReference);
    // summary is the only text field that throws. render always supplies a non-blank summary, from
    // summary() or from its early returns.
    summary = requireText(summary, "summary");
    // The copy keeps later changes to the caller's warning list out of the view, and a null list
    // becomes empty.
    warnings = warnings == null ? List.of() : List.copyOf(warnings);
    humanReviewRequired = true;
  }

  private static String requireText(String value, String field) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(field + " must not be blank");
    }
    return value.trim();
  }

  private static String defaultStatus(String value) {
    return value == null || value.isBlank() ? "MISSING" : value.trim();
  }

  private static String defaultText(String value) {
    return value == null || value.isBlank() ? "" : value.trim();
  }
}
