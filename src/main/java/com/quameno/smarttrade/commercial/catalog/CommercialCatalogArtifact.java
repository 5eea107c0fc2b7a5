/*
 * Holds the result of publishing a catalog, as an immutable value. The constructor trims a
 * non-blank catalogId, requires a timestamp and a status, copies the entries, and rejects a
 * totalEntries count that is negative or differs from the copied list's size. humanReviewRequired
 * is always stored as true, whatever the caller passes.
 */
package com.quameno.smarttrade.commercial.catalog;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record CommercialCatalogArtifact(
    String catalogId,
    Instant generatedAt,
    CommercialCatalogStatus status,
    int totalEntries,
    List<CommercialCatalogEntry> entries,
    boolean humanReviewRequired) {

  public CommercialCatalogArtifact {
    catalogId = requireText(catalogId, "catalogId");
    generatedAt = Objects.requireNonNull(generatedAt, "generatedAt");
    status = Objects.requireNonNull(status, "status");
    if (totalEntries < 0) {
      throw new IllegalArgumentException("totalEntries must not be negative");
    }
    // A null list becomes empty, so totalEntries must then be 0. For example, null entries with
    // totalEntries 2 fails the size check below.
    entries = entries == null ? List.of() : List.copyOf(entries);
    if (totalEntries != entries.size()) {
      throw new IllegalArgumentException("totalEntries must match entries size");
    }
    humanReviewRequired = true;
  }

  private static String requireText(String value, String field) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(field + " must not be blank");
    }
    return value.trim();
  }
}
