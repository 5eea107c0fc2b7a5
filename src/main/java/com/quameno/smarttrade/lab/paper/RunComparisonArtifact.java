/*
 * Immutable summary of a run comparison: the best and weakest strategies with their scores and net
 * PnL, the full ranking and any warnings. The compact constructor validates the id and the scores.
 * It swaps null text, amounts and lists for empty or zero values, and it sets the three flags
 * whatever callers pass.
 */
package com.quameno.smarttrade.lab.paper;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record RunComparisonArtifact(
        String comparisonId,
        int comparedItems,
        String bestStrategyId,
        int bestScore,
        BigDecimal bestNetPnl,
        String weakestStrategyId,
        int weakestScore,
        BigDecimal weakestNetPnl,
        List<RunComparisonRankingItem> ranking,
        List<String> warnings,
        Instant generatedAt,
        boolean simulated,
        boolean live,
        boolean humanReviewRequired) {

    public RunComparisonArtifact {
        // comparisonId must be non-blank and is stored trimmed; the best and weakest ids may be
        // empty, as in a comparison with no items.
        comparisonId = requireText(comparisonId, "comparisonId");
        if (comparedItems < 0) {
            throw new IllegalArgumentException("comparedItems must not be negative");
        }
        bestStrategyId = defaultText(bestStrategyId);
        weakestStrategyId = defaultText(weakestStrategyId);
        // The 0 to 100 range is inclusive; the engine supplies 0 when there is no best or weakest
        // item.
        if (bestScore < 0 || bestScore > 100 || weakestScore < 0 || weakestScore > 100) {
            throw new IllegalArgumentException("scores must be between 0 and 100");
        }
        // Stripping trailing zeros turns 12.50 and 12.5 into the same value, so record equality
        // does not depend on scale.
        bestNetPnl = money(bestNetPnl);
        weakestNetPnl = money(weakestNetPnl);
        // The lists are unmodifiable copies, so later changes to the caller's lists do not reach
        // the artifact.
        ranking = ranking == null ? List.of() : List.copyOf(ranking);
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt");
        // Comparisons are always simulated, never live, and require human review.
        simulated = true;
        live = false;
        humanReviewRequired = true;
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    private static String defaultText(String value) {
        return value == null || value.isBlank() ? "" : value.trim();
    }

    private static BigDecimal money(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.stripTrailingZeros();
    }
}
