/*
 * Turns a catalog request into an artifact stamped with the current instant of the injected clock.
 * An empty entry list yields EMPTY without any further checks. Otherwise every productId must be
 * unique before the status becomes READY. This class never produces BLOCKED.
 */
package com.quameno.smarttrade.commercial.catalog;

import java.time.Clock;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class CommercialCatalogBackend {

  private final Clock clock;

  public CommercialCatalogBackend() {
    this(Clock.systemUTC());
  }

  /**
   * Passing a fixed Clock makes generatedAt predictable, for example in tests. The no-argument
   * constructor uses system UTC.
   */
  public CommercialCatalogBackend(Clock clock) {
    this.clock = Objects.requireNonNull(clock, "clock");
  }

  public CommercialCatalogArtifact publish(CommercialCatalogRequest request) {
    Objects.requireNonNull(request, "request");
    List<CommercialCatalogEntry> entries = request.marketplaceEntries();
    if (entries.isEmpty()) {
      return artifact(request, CommercialCatalogStatus.EMPTY, entries);
    }
    validateUniqueProductIds(entries);
    return artifact(request, CommercialCatalogStatus.READY, entries);
  }

  private void validateUniqueProductIds(List<CommercialCatalogEntry> entries) {
    Set<String> seen = new HashSet<>();
    for (CommercialCatalogEntry entry : entries) {
      // HashSet.add returns false for a repeat, so the first duplicate productId throws and no
      // artifact is built.
      if (!seen.add(entry.productId())) {
        throw new IllegalArgumentException("productId must be unique inside Commercial Catalog");
      }
    }
  }

  private CommercialCatalogArtifact artifact(
      CommercialCatalogRequest request,
      CommercialCatalogStatus status,
      List<CommercialCatalogEntry> entries) {
    // totalEntries is taken from the same list that is passed in, so the artifact's size check
    // always passes here.
    return new CommercialCatalogArtifact(
        request.catalogId(),
        Instant.now(clock),
        status,
        entries.size(),
        entries,
        true);
  }
}
