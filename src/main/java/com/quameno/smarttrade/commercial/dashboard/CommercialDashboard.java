/*
 * Combines a catalog artifact with the license activation, entitlement, marketplace and
 * distribution artifacts into one view for a single product and operator. render checks the
 * catalog first and may return early as EMPTY or BLOCKED. Each evaluate method then appends
 * warnings for a missing artifact, a productId or operatorRef that differs from the request, and a
 * status that is not positive. status() then works out the final state on its own, apart from the
 * warnings. The order of precedence is: missing artifact gives INCONCLUSIVE, then empty catalog
 * gives EMPTY, absent product gives BLOCKED, any INCONCLUSIVE component gives INCONCLUSIVE, all
 * checks passing gives READY, and anything else gives BLOCKED.
 */
package com.quameno.smarttrade.commercial.dashboard;

import com.quameno.smarttrade.commercial.catalog.CommercialCatalogArtifact;
import com.quameno.smarttrade.commercial.catalog.CommercialCatalogEntry;
import com.quameno.smarttrade.commercial.catalog.CommercialCatalogStatus;
import com.quameno.smarttrade.commercial.distribution.KnowledgeDistributionArtifact;
import com.quameno.smarttrade.commercial.distribution.KnowledgeDistributionStatus;
import com.quameno.smarttrade.commercial.entitlement.EntitlementArtifact;
import com.quameno.smarttrade.commercial.entitlement.EntitlementStatus;
import com.quameno.smarttrade.commercial.license.LicenseActivationArtifact;
import com.quameno.smarttrade.commercial.license.LicenseActivationStatus;
import com.quameno.smarttrade.commercial.marketplace.MarketplaceBackendArtifact;
import com.quameno.smarttrade.commercial.marketplace.MarketplaceBackendStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class CommercialDashboard {

  public CommercialDashboardView render(CommercialDashboardRequest request) {
    Objects.requireNonNull(request, "request");
    List<String> warnings = new ArrayList<>();
    CommercialCatalogArtifact catalog = request.catalogArtifact();
    // The lookup runs before the null check on purpose. product() itself returns empty for a null
    // catalog.
    Optional<CommercialCatalogEntry> product = product(catalog, request.productId());

    // A missing catalog does not return early. The other artifacts are still evaluated so the
    // warnings cover everything, and status() later yields INCONCLUSIVE.
    if (catalog == null) {
      warnings.add("Commercial catalog artifact is missing.");
    } else {
      // Either an EMPTY status or an empty entry list counts as empty. Returning here skips every
      // other artifact, so only this one warning appears.
      if (catalog.status() == CommercialCatalogStatus.EMPTY || catalog.entries().isEmpty()) {
        warnings.add("Commercial catalog is empty.");
        return view(request, product, CommercialDashboardStatus.EMPTY, warnings, "Commercial dashboard is empty.");
      }
      // An absent product also returns before the other artifacts are evaluated, so their problems
      // are not reported.
      if (product.isEmpty()) {
        warnings.add("Product is not present in Commercial Catalog.");
        return view(request, product, CommercialDashboardStatus.BLOCKED, warnings,
            "Commercial dashboard is blocked because product is absent.");
      }
      // An unavailable product only warns here. isReady later fails on available(), so the result
      // is BLOCKED.
      if (!product.get().available()) {
        warnings.add("Product is present but unavailable.");
      }
    }

    evaluateLicense(request.licenseActivationArtifact(), request, warnings);
    evaluateEntitlement(request.entitlementArtifact(), request, warnings);
    evaluateMarketplace(request.marketplaceArtifact(), request, warnings);
    evaluateDistribution(request.distributionArtifact(), request, warnings);

    // The status is not computed from the warnings. For example, a catalog whose status is BLOCKED
    // but holds an available matching product adds no catalog warning, yet isReady requires
    // catalog READY, so the result is BLOCKED.
    CommercialDashboardStatus status = status(request, catalog, product, warnings);
    return view(request, product, status, warnings, summary(status));
  }

  /**
   * A blank productId counts as absent. If ids repeat, the first match wins; the artifact
   * constructor does not itself enforce uniqueness.
   */
  private Optional<CommercialCatalogEntry> product(CommercialCatalogArtifact catalog, String productId) {
    if (catalog == null || productId.isBlank()) {
      return Optional.empty();
    }
    return catalog.entries().stream()
        .filter(entry -> entry.productId().equals(productId))
        .findFirst();
  }

  /**
   * Each evaluator returns at once on null so no field of a missing artifact is read. Otherwise
   * its checks are independent, so one artifact can add several warnings.
   */
  private void evaluateLicense(
      LicenseActivationArtifact license,
      CommercialDashboardRequest request,
      List<String> warnings) {
    if (license == null) {
      warnings.add("License Activation artifact is missing.");
      return;
    }
    if (!license.productId().equals(request.productId())) {
      warnings.add("License Activation productId diverges.");
    }
    if (!license.operatorRef().equals(request.operatorRef())) {
      warnings.add("License Activation operatorRef diverges.");
    }
    if (license.status() != LicenseActivationStatus.ACTIVATED) {
      warnings.add("License Activation is not ACTIVATED.");
    }
  }

  private void evaluateEntitlement(
      EntitlementArtifact entitlement,
      CommercialDashboardRequest request,
      List<String> warnings) {
    if (entitlement == null) {
      warnings.add("Entitlement artifact is missing.");
      return;
    }
    if (!entitlement.productId().equals(request.productId())) {
      warnings.add("Entitlement productId diverges.");
    }
    if (!entitlement.operatorRef().equals(request.operatorRef())) {
      warnings.add("Entitlement operatorRef diverges.");
    }
    if (entitlement.status() != EntitlementStatus.GRANTED) {
      warnings.add("Entitlement is not GRANTED.");
    }
  }

  /**
   * The status and the two flags are checked separately. An ACCESS_GRANTED status with
   * downloadEligible false therefore still adds a warning.
   */
  private void evaluateMarketplace(
      MarketplaceBackendArtifact marketplace,
      CommercialDashboardRequest request,
      List<String> warnings) {
    if (marketplace == null) {
      warnings.add("Marketplace artifact is missing.");
      return;
    }
    if (!marketplace.productId().equals(request.productId())) {
      warnings.add("Marketplace productId diverges.");
    }
    if (!marketplace.operatorRef().equals(request.operatorRef())) {
      warnings.add("Marketplace operatorRef diverges.");
    }
    if (marketplace.status() != MarketplaceBackendStatus.ACCESS_GRANTED) {
      warnings.add("Marketplace status is not ACCESS_GRANTED.");
    }
    if (!marketplace.accessGranted()) {
      warnings.add("Marketplace accessGranted is false.");
    }
    if (!marketplace.downloadEligible()) {
      warnings.add("Marketplace downloadEligible is false.");
    }
  }

  private void evaluateDistribution(
      KnowledgeDistributionArtifact distribution,
      CommercialDashboardRequest request,
      List<String> warnings) {
    if (distribution == null) {
      warnings.add("Knowledge Distribution artifact is missing.");
      return;
    }
    if (!distribution.productId().equals(request.productId())) {
      warnings.add("Knowledge Distribution productId diverges.");
    }
    if (!distribution.operatorRef().equals(request.operatorRef())) {
      warnings.add("Knowledge Distribution operatorRef diverges.");
    }
    if (distribution.status() != KnowledgeDistributionStatus.DISTRIBUTED) {
      warnings.add("Knowledge Distribution is not DISTRIBUTED.");
    }
    // A blank reference warns even when the status is DISTRIBUTED.
    if (distribution.downloadReference().isBlank()) {
      warnings.add("Knowledge Distribution downloadReference is missing.");
    }
  }

  private CommercialDashboardStatus status(
      CommercialDashboardRequest request,
      CommercialCatalogArtifact catalog,
      Optional<CommercialCatalogEntry> product,
      List<String> warnings) {
    // This must stay first, because hasInconclusive and isReady dereference all four artifacts
    // without null checks. A missing artifact outranks an empty catalog or an absent product.
    if (catalog == null
        || request.licenseActivationArtifact() == null
        || request.entitlementArtifact() == null
        || request.marketplaceArtifact() == null
        || request.distributionArtifact() == null) {
      return CommercialDashboardStatus.INCONCLUSIVE;
    }
    if (catalog.status() == CommercialCatalogStatus.EMPTY || catalog.entries().isEmpty()) {
      return CommercialDashboardStatus.EMPTY;
    }
    if (product.isEmpty()) {
      return CommercialDashboardStatus.BLOCKED;
    }
    // An INCONCLUSIVE component outranks other negatives. For example, a license that is
    // INCONCLUSIVE together with an entitlement that is not GRANTED yields INCONCLUSIVE, not
    // BLOCKED.
    if (hasInconclusive(request)) {
      return CommercialDashboardStatus.INCONCLUSIVE;
    }
    if (isReady(request, catalog, product.get())) {
      return CommercialDashboardStatus.READY;
    }
    return CommercialDashboardStatus.BLOCKED;
  }

  private boolean hasInconclusive(CommercialDashboardRequest request) {
    LicenseActivationArtifact license = request.licenseActivationArtifact();
    EntitlementArtifact entitlement = request.entitlementArtifact();
    MarketplaceBackendArtifact marketplace = request.marketplaceArtifact();
    KnowledgeDistributionArtifact distribution = request.distributionArtifact();
    return license.status() == LicenseActivationStatus.INCONCLUSIVE
        || entitlement.status() == EntitlementStatus.INCONCLUSIVE
        || marketplace.status() == MarketplaceBackendStatus.INCONCLUSIVE
        || distribution.status() == KnowledgeDistributionStatus.INCONCLUSIVE;
  }

  /**
   * isReady repeats every evaluator check and adds catalog READY and product availability. With
   * all artifacts present, READY therefore means the warning list is empty. A new check added to
   * an evaluator must also be added here, or the two will disagree.
   */
  private boolean isReady(
      CommercialDashboardRequest request,
      CommercialCatalogArtifact catalog,
      CommercialCatalogEntry product) {
    LicenseActivationArtifact license = request.licenseActivationArtifact();
    EntitlementArtifact entitlement = request.entitlementArtifact();
    MarketplaceBackendArtifact marketplace = request.marketplaceArtifact();
    KnowledgeDistributionArtifact distribution = request.distributionArtifact();
    return catalog.status() == CommercialCatalogStatus.READY
        && product.available()
        && license.status() == LicenseActivationStatus.ACTIVATED
        && license.productId().equals(request.productId())
        && license.operatorRef().equals(request.operatorRef())
        && entitlement.status() == EntitlementStatus.GRANTED
        && entitlement.productId().equals(request.productId())
        && entitlement.operatorRef().equals(request.operatorRef())
        && marketplace.status() == MarketplaceBackendStatus.ACCESS_GRANTED
        && marketplace.productId().equals(request.productId())
        && marketplace.operatorRef().equals(request.operatorRef())
        && marketplace.accessGranted()
        && marketplace.downloadEligible()
        && distribution.status() == KnowledgeDistributionStatus.DISTRIBUTED
        && distribution.productId().equals(request.productId())
        && distribution.operatorRef().equals(request.operatorRef())
        && !distribution.downloadReference().isBlank();
  }

  /**
   * This method accepts null artifacts: their statuses show as MISSING and the access flags as
   * false. It is also used for the early EMPTY and BLOCKED returns.
   */
  private CommercialDashboardView view(
      CommercialDashboardRequest request,
      Optional<CommercialCatalogEntry> product,
      CommercialDashboardStatus status,
      List<String> warnings,
      String summary) {
    MarketplaceBackendArtifact marketplace = request.marketplaceArtifact();
    KnowledgeDistributionArtifact distribution = request.distributionArtifact();
    // productName is empty when the product was not found.
    return new CommercialDashboardView(
        request.productId(),
        product.map(CommercialCatalogEntry::productName).orElse(""),
        request.operatorRef(),
        status,
        catalogStatus(request.catalogArtifact()),
        licenseStatus(request.licenseActivationArtifact()),
        entitlementStatus(request.entitlementArtifact()),
        marketplaceStatus(marketplace),
        distributionStatus(distribution),
        marketplace != null && marketplace.accessGranted(),
        marketplace != null && marketplace.downloadEligible(),
        distribution != null && distribution.status() == KnowledgeDistributionStatus.DISTRIBUTED
            ? distribution.downloadReference()
            : "",
        summary,
        warnings,
        true);
  }

  private String summary(CommercialDashboardStatus status) {
    // The switch expression has no default. Adding a constant to CommercialDashboardStatus without
    // a case here fails to compile.
    return switch (status) {
      case READY -> "Commercial chain is ready for authorized reference access.";
      case EMPTY -> "Commercial dashboard is empty.";
      case INCONCLUSIVE -> "Commercial dashboard is inconclusive because required artifacts are missing or inconclusive.";
      case BLOCKED -> "Commercial dashboard is blocked because one or more commercial artifacts are not positive.";
    };
  }

  /**
   * These helpers give MISSING for a null artifact and the enum name otherwise. The view uses the
   * same MISSING placeholder for blank values.
   */
  private String catalogStatus(CommercialCatalogArtifact artifact) {
    return artifact == null ? "MISSING" : artifact.status().name();
  }

  private String licenseStatus(LicenseActivationArtifact artifact) {
    return artifact == null ? "MISSING" : artifact.status().name();
  }

  private String entitlementStatus(EntitlementArtifact artifact) {
    return artifact == null ? "MISSING" : artifact.status().name();
  }

  private String marketplaceStatus(MarketplaceBackendArtifact artifact) {
    return artifact == null ? "MISSING" : artifact.status().name();
  }

  private String distributionStatus(KnowledgeDistributionArtifact artifact) {
    return artifact == null ? "MISSING" : artifact.status().name();
  }
}
