/*
 * Immutable result of StrategyScoreEvolutionEngine.consolidate: the ordered score history of one
 * batch paper automation run, the best and weakest version ids, status and warnings. evolutionId
 * is required; other ids become empty text when null or blank; totalItems must equal the item
 * count; lists are copied and humanReviewRequired is always true.
 */
package com.quameno.smarttrade.research.score;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record StrategyScoreEvolutionArtifact(
        String evolutionId,
        String packageId,
        String batchAutomationId,
        int totalItems,
        String bestResearchVersionId,
        String weakestResearchVersionId,
        StrategyScoreEvolutionStatus status,
        List<StrategyScoreEvolutionItem> items,
        List<String> warnings,
        boolean humanReviewRequired,
        Instant generatedAt
) {
    public StrategyScoreEvolutionArtifact {
        if (evolutionId == null || evolutionId.isBlank()) {
            throw new IllegalArgumentException("evolutionId must not be blank");
        }
        evolutionId = evolutionId.trim();
        packageId = defaultText(packageId);
        batchAutomationId = defaultText(batchAutomationId);
        bestResearchVersionId = defaultText(bestResearchVersionId);
        weakestResearchVersionId = defaultText(weakestResearchVersionId);
        status = Objects.requireNonNull(status, "status");
        items = items == null ? List.of() : List.copyOf(items);
        if (totalItems != items.size()) {
            throw new IllegalArgumentException("totalItems must match items size");
        }
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
        humanReviewRequired = true;
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt");
    }

    private static String defaultText(String value) {
        return value == null || value.isBlank() ? "" : value.trim();
    }
}
