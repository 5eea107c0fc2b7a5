/*
 * Tests of CommercialDashboard.render's status precedence: a missing artifact gives INCONCLUSIVE,
 * an empty catalog EMPTY, an absent product BLOCKED, an inconclusive component INCONCLUSIVE,
 * READY only when every artifact is positive for the requested product and operator, BLOCKED
 * otherwise.
 */
package com.quameno.smarttrade.commercial.dashboard;

import com.quameno.smarttrade.commercial.catalog.CommercialCatalogBackend;
import com.quameno.smarttrade.commercial.catalog.CommercialCatalogEntry;
import com.quameno.smarttrade.commercial.catalog.CommercialCatalogRequest;
import com.quameno.smarttrade.commercial.distribution.KnowledgeDistributionArtifact;
import com.quameno.smarttrade.commercial.distribution.KnowledgeDistributionStatus;
import com.quameno.smarttrade.commercial.entitlement.EntitlementArtifact;
import com.quameno.smarttrade.commercial.entitlement.EntitlementStatus;
import com.quameno.smarttrade.commercial.license.LicenseActivationArtifact;
import com.quameno.smarttrade.commercial.license.LicenseActivationStatus;
import com.quameno.smarttrade.commercial.marketplace.MarketplaceBackendArtifact;
import com.quameno.smarttrade.commercial.marketplace.MarketplaceBackendStatus;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommercialDashboardTest {

    private final CommercialDashboard dashboard = new CommercialDashboard();
    private final CommercialCatalogBackend catalogs = new CommercialCatalogBackend();
    /**
     * One catalog entry, p1; requesting p2 later makes the product absent.
     */
    private final List<CommercialCatalogEntry> entries = List.of(new CommercialCatalogEntry("p1", "Pack One", true));
    /**
     * These baseline artifacts all name product p1 and operator op with positive statuses, so each
     * case below changes one input from a READY setup.
     */
    private final LicenseActivationArtifact license = new LicenseActivationArtifact("p1", "op", LicenseActivationStatus.ACTIVATED);
    private final EntitlementArtifact entitlement = new EntitlementArtifact("p1", "op", EntitlementStatus.GRANTED);
    /**
     * The two booleans are both true here; the last case sets the second to false and gets
     * BLOCKED.
     */
    private final MarketplaceBackendArtifact marketplace =
            new MarketplaceBackendArtifact("p1", "op", MarketplaceBackendStatus.ACCESS_GRANTED, true, true);
    private final KnowledgeDistributionArtifact distribution =
            new KnowledgeDistributionArtifact("p1", "op", KnowledgeDistributionStatus.DISTRIBUTED, "dl-1");

    @Test
    void statusFollowsItsPrecedence() {
        CommercialDashboardView ready = render("p1", entries, license, marketplace);
        assertEquals(CommercialDashboardStatus.READY, ready.status());
        assertTrue(ready.warnings().isEmpty());
        assertEquals("dl-1", ready.downloadReference());

        // A null marketplace artifact alone turns an otherwise READY setup into INCONCLUSIVE.
        assertEquals(CommercialDashboardStatus.INCONCLUSIVE, render("p1", entries, license, null).status());
        // An empty catalog gives EMPTY even though every artifact is positive for p1.
        assertEquals(CommercialDashboardStatus.EMPTY, render("p1", List.of(), license, marketplace).status());
        assertEquals(CommercialDashboardStatus.BLOCKED, render("p2", entries, license, marketplace).status());
        // The license names another operator and is INCONCLUSIVE; the result is INCONCLUSIVE, not
        // BLOCKED, so an inconclusive component outranks an operator mismatch.
        assertEquals(CommercialDashboardStatus.INCONCLUSIVE, render("p1", entries,
                new LicenseActivationArtifact("p1", "other", LicenseActivationStatus.INCONCLUSIVE), marketplace).status());

        // The same operator mismatch with an ACTIVATED license gives BLOCKED with exactly one
        // warning naming the diverging component.
        CommercialDashboardView diverging = render("p1", entries,
                new LicenseActivationArtifact("p1", "other", LicenseActivationStatus.ACTIVATED), marketplace);
        assertEquals(CommercialDashboardStatus.BLOCKED, diverging.status());
        assertEquals(List.of("License Activation operatorRef diverges."), diverging.warnings());
        assertEquals(CommercialDashboardStatus.BLOCKED, render("p1", entries, license,
                new MarketplaceBackendArtifact("p1", "op", MarketplaceBackendStatus.ACCESS_GRANTED, true, false)).status());
    }

    /**
     * Each call publishes a fresh catalog with id catalog-1 and the current time, requests
     * operator op, and keeps entitlement and distribution fixed, so only product, catalog entries,
     * license and marketplace vary.
     */
    private CommercialDashboardView render(String productId, List<CommercialCatalogEntry> catalogEntries,
                                           LicenseActivationArtifact licenseArtifact,
                                           MarketplaceBackendArtifact marketplaceArtifact) {
        return dashboard.render(new CommercialDashboardRequest(productId, "op",
                catalogs.publish(new CommercialCatalogRequest("catalog-1", catalogEntries, Instant.now())),
                licenseArtifact, entitlement, marketplaceArtifact, distribution));
    }
}
