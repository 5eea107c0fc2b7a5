/*
 * One step of a score history, checked and normalised in its compact constructor. Required ids
 * must be non-blank and are trimmed, while parentVersionId, versionLabel and recommendation fall
 * back to an empty string.
 */
package com.quameno.smarttrade.research.score;

import com.quameno.smarttrade.lab.paper.StrategyScoreBand;

import java.time.Instant;
import java.util.Objects;

public record StrategyScoreEvolutionItem(
        String researchVersionId,
        String parentVersionId,
        String versionLabel,
        int lineageDepth,
        String strategyId,
        String scoreId,
        int score,
        StrategyScoreBand scoreBand,
        Integer previousScore,
        Integer scoreDeltaFromPrevious,
        Integer parentScore,
        Integer scoreDeltaFromParent,
        String recommendation,
        Instant scoreGeneratedAt
) {
    /**
     * The four Integer fields are not checked and may be null, which means there was no earlier or
     * parent score.
     */
    public StrategyScoreEvolutionItem {
        researchVersionId = requireText(researchVersionId, "researchVersionId");
        parentVersionId = defaultText(parentVersionId, "");
        versionLabel = defaultText(versionLabel, "");
        // lineageDepth may be zero but not negative.
        if (lineageDepth < 0) {
            throw new IllegalArgumentException("lineageDepth must not be negative");
        }
        strategyId = requireText(strategyId, "strategyId");
        scoreId = requireText(scoreId, "scoreId");
        // The range is inclusive, so 0 and 100 are accepted and 101 throws.
        if (score < 0 || score > 100) {
            throw new IllegalArgumentException("score must be between 0 and 100");
        }
        scoreBand = Objects.requireNonNull(scoreBand, "scoreBand");
        recommendation = defaultText(recommendation, "");
        scoreGeneratedAt = Objects.requireNonNull(scoreGeneratedAt, "scoreGeneratedAt");
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    /**
     * Treats whitespace-only text as missing, so "  " becomes the default while " v2 " becomes
     * "v2".
     */
    private static String defaultText(String value, String defaultValue) {
        return value == null || value.isBlank() ? defaultValue : value.trim();
    }
}
