/*
 * Holds the immutable outcome of scoring one strategy and enforces its invariants when built:
 * non-blank trimmed ids, a score from 0 to 100, non-null band, status and timestamp, and
 * non-negative counts. Optional inputs are defaulted instead of rejected, namely the lists, the
 * amounts and the recommendation.
 */
package com.quameno.smarttrade.lab.paper;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record StrategyScoreArtifact(
        String scoreId,
        String strategyId,
        int score,
        StrategyScoreBand scoreBand,
        List<String> reasons,
        List<String> warnings,
        String recommendation,
        StrategyMetricsConsistencyStatus consistencyStatus,
        int sampleSize,
        int totalTrades,
        BigDecimal totalNetPnl,
        BigDecimal aggregatedWinRate,
        Instant generatedAt,
        boolean simulated,
        boolean live,
        boolean humanReviewRequired
) {

    public StrategyScoreArtifact {
        scoreId = requireText(scoreId, "scoreId");
        strategyId = requireText(strategyId, "strategyId");
        // Any out-of-range score throws here, so producers must clamp first.
        if (score < 0 || score > 100) {
            throw new IllegalArgumentException("score must be between 0 and 100");
        }
        scoreBand = Objects.requireNonNull(scoreBand, "scoreBand");
        // Unmodifiable copies: later changes to the caller's lists are not seen, and the
        // artifact's lists cannot be changed.
        reasons = reasons == null ? List.of() : List.copyOf(reasons);
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
        recommendation = defaultRecommendation(recommendation, scoreBand);
        consistencyStatus = Objects.requireNonNull(consistencyStatus, "consistencyStatus");
        if (sampleSize < 0 || totalTrades < 0) {
            throw new IllegalArgumentException("sampleSize and totalTrades must not be negative");
        }
        // Null becomes zero, and trailing zeros are removed, so 0.70000000 is stored as 0.7.
        totalNetPnl = money(totalNetPnl);
        aggregatedWinRate = rate(aggregatedWinRate);
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt");
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    private static BigDecimal money(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.stripTrailingZeros();
    }

    private static BigDecimal rate(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.stripTrailingZeros();
    }

    /**
     * An explicit non-blank recommendation is kept trimmed; otherwise one is derived from the
     * band, with a case for every band.
     */
    private static String defaultRecommendation(String value, StrategyScoreBand scoreBand) {
        if (value != null && !value.isBlank()) {
            return value.trim();
        }
        return switch (scoreBand) {
            case INSUFFICIENT_DATA -> "COLLECT_MORE_EVIDENCE";
            case WEAK -> "REVIEW_OR_REJECT_STRATEGY";
            case MODERATE -> "CONTINUE_RESEARCH";
            case STRONG -> "CONTINUE_PAPER_RESEARCH_WITH_HUMAN_REVIEW";
        };
    }
}
