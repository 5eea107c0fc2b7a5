/*
 * Counts and rates over a group of regime-audited candidates: totals per confirmation stage,
 * cost-dominated and near-miss counts with their rates, and averages and medians of the
 * cost-to-expansion ratio, move before mean reversion and capture efficiency.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record MarketRegimeAggregate(
        long candidateCount,
        long operationalPassCount,
        long economicPassCount,
        long shadowQualifiedCount,
        long costDominatedCount,
        BigDecimal costDominatedRate,
        BigDecimal averageCostToExpansionRatio,
        BigDecimal medianCostToExpansionRatio,
        BigDecimal averageMoveBeforeMeanReversion,
        BigDecimal medianMoveBeforeMeanReversion,
        BigDecimal averageCaptureEfficiency,
        BigDecimal medianCaptureEfficiency,
        long nearMissCount,
        BigDecimal nearMissRate) {
}
