/*
 * Immutable record of one human decision on a strategy: who decided, what was decided, why, which
 * risks were acknowledged, and the paths of the files involved. Its constructor requires
 * strategyId, reviewedAt and decision, and replaces every other null with an empty string, list or
 * map.
 */
package com.quameno.smarttrade.lab.artifact;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record HumanReviewArtifact(
        String strategyId,
        String runId,
        Instant reviewedAt,
        String reviewer,
        HumanReviewDecision decision,
        String reason,
        List<String> acknowledgedRisks,
        String promotionReviewPath,
        String proposalPath,
        String descriptorPath,
        String createdDescriptorPath,
        boolean humanReviewRequired,
        boolean approvalAutomatic,
        Map<String, Object> metadata
) {
    public HumanReviewArtifact {
        strategyId = requireText(strategyId, "strategyId");
        runId = runId == null ? "" : runId;
        reviewedAt = Objects.requireNonNull(reviewedAt, "reviewedAt");
        reviewer = reviewer == null ? "" : reviewer;
        decision = Objects.requireNonNull(decision, "decision");
        reason = reason == null ? "" : reason;
        acknowledgedRisks = acknowledgedRisks == null ? List.of() : List.copyOf(acknowledgedRisks);
        promotionReviewPath = promotionReviewPath == null ? "" : promotionReviewPath;
        proposalPath = proposalPath == null ? "" : proposalPath;
        descriptorPath = descriptorPath == null ? "" : descriptorPath;
        createdDescriptorPath = createdDescriptorPath == null ? "" : createdDescriptorPath;
        // Both flags are fixed here whatever the caller passes, so every stored review says that
        // human review is required and that approval is not automatic.
        humanReviewRequired = true;
        approvalAutomatic = false;
        metadata = copyMap(metadata);
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value;
    }

    /**
     * Copies into a LinkedHashMap to keep the caller's insertion order, then wraps the copy as
     * unmodifiable. A null or empty input yields the shared empty Map.of().
     */
    private static Map<String, Object> copyMap(Map<String, Object> values) {
        if (values == null || values.isEmpty()) {
            return Map.of();
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }
}
