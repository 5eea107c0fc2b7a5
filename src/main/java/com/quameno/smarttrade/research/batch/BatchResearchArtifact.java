/*
 * Immutable result of preparing a batch, holding parallel lists of version ids and items whose
 * sizes must both equal totalResearchVersions. The constructor trims and requires the ids, copies
 * the lists and rejects inconsistent counts, so any instance that exists is internally consistent.
 */
package com.quameno.smarttrade.research.batch;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * BatchResearchArtifact es contenedor normalizado de Research Versions.
 * No representa fondos, portfolios ni broker execution.
 */
public record BatchResearchArtifact(
        String batchResearchId,
        String packageId,
        List<String> researchVersionIds,
        List<BatchResearchItem> items,
        int totalResearchVersions,
        BatchResearchStatus status,
        Instant createdAt,
        List<String> warnings,
        boolean humanReviewRequired
) {

    public BatchResearchArtifact {
        batchResearchId = requireText(batchResearchId, "batchResearchId");
        packageId = requireText(packageId, "packageId");
        // Null lists become empty before the size check below, so null ids, null items and a total
        // of zero are accepted together.
        researchVersionIds = researchVersionIds == null ? List.of() : List.copyOf(researchVersionIds);
        items = items == null ? List.of() : List.copyOf(items);
        if (totalResearchVersions < 0) {
            throw new IllegalArgumentException("totalResearchVersions must not be negative");
        }
        // Both lists must have exactly totalResearchVersions entries. For example, a total of 2
        // with two ids but one item throws.
        if (totalResearchVersions != researchVersionIds.size() || totalResearchVersions != items.size()) {
            throw new IllegalArgumentException("totalResearchVersions must match ids and items size");
        }
        status = Objects.requireNonNull(status, "status");
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
        // The flag is always stored as true, whatever the caller passed.
        humanReviewRequired = true;
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }
}
