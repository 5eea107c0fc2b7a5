/*
 * Holds validated input for publishing a catalog. catalogId is trimmed and must not be blank, a
 * null entry list becomes empty, the list is copied, and requestedAt is required. The backend
 * stamps its artifact with its own clock, not with requestedAt.
 */
package com.quameno.smarttrade.commercial.catalog;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record CommercialCatalogRequest(
    String catalogId,
    List<CommercialCatalogEntry> marketplaceEntries,
    Instant requestedAt) {

  public CommercialCatalogRequest {
    catalogId = requireText(catalogId, "catalogId");
    marketplaceEntries = marketplaceEntries == null ? List.of() : List.copyOf(marketplaceEntries);
    requestedAt = Objects.requireNonNull(requestedAt, "requestedAt");
  }

  private static String requireText(String value, String field) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(field + " must not be blank");
    }
    return value.trim();
  }
}
