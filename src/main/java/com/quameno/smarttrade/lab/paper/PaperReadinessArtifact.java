/*
 * Holds an immutable readiness verdict for a strategy run. It combines reasons, blockers, required
 * actions and evidence references with an automation status. The constructor requires non-blank
 * strategy and run IDs, trims text, and turns null lists into empty immutable copies.
 */
package com.quameno.smarttrade.lab.paper;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record PaperReadinessArtifact(
        String strategyId,
        String laboratoryRunId,
        PaperReadinessStatus readinessStatus,
        List<String> reasons,
        List<String> blockers,
        List<String> requiredActions,
        String reportReference,
        List<String> evidenceReferences,
        PaperAutomationStatus automationStatus,
        boolean humanReviewRequired,
        Instant generatedAt
) {

    public PaperReadinessArtifact {
        strategyId = requireText(strategyId, "strategyId");
        laboratoryRunId = requireText(laboratoryRunId, "laboratoryRunId");
        readinessStatus = Objects.requireNonNull(readinessStatus, "readinessStatus");
        reasons = reasons == null ? List.of() : List.copyOf(reasons);
        blockers = blockers == null ? List.of() : List.copyOf(blockers);
        requiredActions = requiredActions == null ? List.of() : List.copyOf(requiredActions);
        reportReference = reportReference == null ? "" : reportReference.trim();
        evidenceReferences = evidenceReferences == null ? List.of() : List.copyOf(evidenceReferences);
        // A missing automation status is treated as INCONCLUSIVE rather than rejected.
        automationStatus = automationStatus == null ? PaperAutomationStatus.INCONCLUSIVE : automationStatus;
        // Forced to true whatever the caller passes, so every readiness artifact requires human
        // review.
        humanReviewRequired = true;
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt");
    }

    private static String requireText(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(fieldName + " must not be blank");
        }
        return value.trim();
    }
}
