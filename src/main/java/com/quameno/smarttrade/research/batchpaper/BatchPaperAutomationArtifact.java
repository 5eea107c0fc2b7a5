/*
 * Immutable summary of one batch paper run: per-item results plus counters for completed, blocked
 * and failed items. The constructor requires non-negative counters and a totalItems equal to the
 * item count. It also requires the three counters to add up to totalItems, so every item must fall
 * into exactly one bucket.
 */
package com.quameno.smarttrade.research.batchpaper;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * BatchPaperAutomationArtifact agrega evidencia de ejecución PAPER supervisada.
 * No ejecuta órdenes broker ni orquesta fondos.
 */
public record BatchPaperAutomationArtifact(
        String batchAutomationId,
        String batchResearchId,
        String packageId,
        int totalItems,
        int completedItems,
        int blockedItems,
        int failedItems,
        BatchPaperAutomationStatus status,
        List<BatchPaperAutomationItem> items,
        List<String> warnings,
        boolean humanReviewRequired,
        Instant createdAt
) {

    public BatchPaperAutomationArtifact {
        batchAutomationId = requireText(batchAutomationId, "batchAutomationId");
        batchResearchId = requireText(batchResearchId, "batchResearchId");
        packageId = requireText(packageId, "packageId");
        validateNonNegative(totalItems, "totalItems");
        validateNonNegative(completedItems, "completedItems");
        validateNonNegative(blockedItems, "blockedItems");
        validateNonNegative(failedItems, "failedItems");
        // The list is copied before the size check, so a null list counts as zero items.
        items = items == null ? List.of() : List.copyOf(items);
        if (totalItems != items.size()) {
            throw new IllegalArgumentException("totalItems must match items size");
        }
        // For example, a total of 3 with completed 2, blocked 1 and failed 0 passes, while
        // completed 2 with blocked 0 and failed 0 throws.
        if (completedItems + blockedItems + failedItems != totalItems) {
            throw new IllegalArgumentException("item counters must match totalItems");
        }
        status = Objects.requireNonNull(status, "status");
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
        // Always stored as true, regardless of the argument.
        humanReviewRequired = true;
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
    }

    private static void validateNonNegative(int value, String field) {
        if (value < 0) {
            throw new IllegalArgumentException(field + " must not be negative");
        }
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }
}
