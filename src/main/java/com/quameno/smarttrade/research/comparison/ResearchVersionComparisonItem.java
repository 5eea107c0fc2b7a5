/*
 * Immutable row in a comparison ranking, joining a research version's identity and lineage with
 * its strategy metrics and score. The explicit canonical constructor validates and normalizes
 * every field. Required ids must be non-blank and are trimmed, optional text becomes an empty
 * string, and missing numbers become zero. Score is held to 0 to 100. Rank starts at 0 until
 * withRank copies the item with its final position.
 */
package com.quameno.smarttrade.research.comparison;

import com.quameno.smarttrade.lab.paper.StrategyMetricsConsistencyStatus;
import com.quameno.smarttrade.lab.paper.StrategyScoreBand;

import java.math.BigDecimal;
import java.util.Objects;

public record ResearchVersionComparisonItem(
        String researchVersionId,
        String packageId,
        String parentVersionId,
        String versionLabel,
        int lineageDepth,
        String strategyId,
        BigDecimal totalNetPnl,
        BigDecimal aggregatedWinRate,
        StrategyMetricsConsistencyStatus consistencyStatus,
        int score,
        StrategyScoreBand scoreBand,
        String recommendation,
        int rank,
        String reason
) {

    public ResearchVersionComparisonItem(
            String researchVersionId,
            String packageId,
            String parentVersionId,
            String versionLabel,
            int lineageDepth,
            String strategyId,
            BigDecimal totalNetPnl,
            BigDecimal aggregatedWinRate,
            StrategyMetricsConsistencyStatus consistencyStatus,
            int score,
            StrategyScoreBand scoreBand,
            String recommendation,
            int rank,
            String reason
    ) {
        researchVersionId = requireText(researchVersionId, "researchVersionId");
        packageId = requireText(packageId, "packageId");
        parentVersionId = normalize(parentVersionId);
        versionLabel = requireText(versionLabel, "versionLabel");
        if (lineageDepth < 0) {
            throw new IllegalArgumentException("lineageDepth must not be negative");
        }
        strategyId = requireText(strategyId, "strategyId");
        // Null PnL or win rate counts as zero. Stripping trailing zeros, for example 12.500 to
        // 12.5, changes only the scale, so compareTo in the engine's sort gives the same order.
        totalNetPnl = money(totalNetPnl);
        aggregatedWinRate = rate(aggregatedWinRate);
        consistencyStatus = Objects.requireNonNull(consistencyStatus, "consistencyStatus");
        // Both ends are inclusive: 0 and 100 pass, while -1 or 101 throws.
        if (score < 0 || score > 100) {
            throw new IllegalArgumentException("score must be between 0 and 100");
        }
        scoreBand = Objects.requireNonNull(scoreBand, "scoreBand");
        recommendation = normalize(recommendation);
        // Zero is allowed and means not yet ranked; the engine assigns ranks starting at 1.
        if (rank < 0) {
            throw new IllegalArgumentException("rank must not be negative");
        }
        reason = normalize(reason);
        this.researchVersionId = researchVersionId;
        this.packageId = packageId;
        this.parentVersionId = parentVersionId;
        this.versionLabel = versionLabel;
        this.lineageDepth = lineageDepth;
        this.strategyId = strategyId;
        this.totalNetPnl = totalNetPnl;
        this.aggregatedWinRate = aggregatedWinRate;
        this.consistencyStatus = consistencyStatus;
        this.score = score;
        this.scoreBand = scoreBand;
        this.recommendation = recommendation;
        this.rank = rank;
        this.reason = reason;
    }

    /**
     * Package-private, so only this package can re-rank items. Every field passes through the
     * constructor again, and the checks leave already-normalized values unchanged.
     */
    ResearchVersionComparisonItem withRank(int rank) {
        return new ResearchVersionComparisonItem(
                researchVersionId, packageId, parentVersionId, versionLabel, lineageDepth, strategyId,
                totalNetPnl, aggregatedWinRate, consistencyStatus, score, scoreBand, recommendation, rank, reason
        );
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    /**
     * Used for optional text, so absent values are stored as empty strings rather than null.
     */
    private static String normalize(String value) {
        return value == null || value.isBlank() ? "" : value.trim();
    }

    /**
     * Used for PnL; rate applies the same rule to win rate.
     */
    private static BigDecimal money(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.stripTrailingZeros();
    }

    private static BigDecimal rate(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.stripTrailingZeros();
    }
}
