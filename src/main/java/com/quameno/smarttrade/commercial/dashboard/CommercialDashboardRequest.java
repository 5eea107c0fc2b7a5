/*
 * Input to CommercialDashboard.render: the product and operator asked about plus the five
 * artifacts to combine. Text is trimmed, with null or blank as empty text; any artifact may be
 * null, which the dashboard reports as missing.
 */
package com.quameno.smarttrade.commercial.dashboard;

import com.quameno.smarttrade.commercial.catalog.CommercialCatalogArtifact;
import com.quameno.smarttrade.commercial.distribution.KnowledgeDistributionArtifact;
import com.quameno.smarttrade.commercial.entitlement.EntitlementArtifact;
import com.quameno.smarttrade.commercial.license.LicenseActivationArtifact;
import com.quameno.smarttrade.commercial.marketplace.MarketplaceBackendArtifact;

public record CommercialDashboardRequest(
    String productId,
    String operatorRef,
    CommercialCatalogArtifact catalogArtifact,
    LicenseActivationArtifact licenseActivationArtifact,
    EntitlementArtifact entitlementArtifact,
    MarketplaceBackendArtifact marketplaceArtifact,
    KnowledgeDistributionArtifact distributionArtifact) {

  public CommercialDashboardRequest {
    productId = defaultText(productId);
    operatorRef = defaultText(operatorRef);
  }

  private static String defaultText(String value) {
    return value == null || value.isBlank() ? "" : value.trim();
  }
}
