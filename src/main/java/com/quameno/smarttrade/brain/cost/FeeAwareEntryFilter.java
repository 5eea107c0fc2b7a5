/*
 * Compares an expected move with the round-trip cost total from TradingCostEstimate and approves
 * entry only when their ratio reaches the stricter of two configured thresholds. The returned
 * record carries the clamped inputs, the ratio and a reason string that embeds these numbers.
 */
package com.quameno.smarttrade.brain.cost;

import com.quameno.smarttrade.config.AgentConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rejects entry plans whose local expected movement does not clear estimated
 * friction with a configured margin.
 */
public class FeeAwareEntryFilter {
  public FeeAwareResult evaluate(BigDecimal expectedMovePoints, TradingCostEstimate costEstimate, AgentConfig config) {
    AgentConfig effective = config == null ? AgentConfig.defaultConfig() : config;
    // Null or negative moves and costs are clamped to zero before comparing.
    BigDecimal expectedMove = expectedMovePoints == null ? BigDecimal.ZERO : expectedMovePoints.max(BigDecimal.ZERO);
    BigDecimal cost = costEstimate == null || costEstimate.getTotalTradingCostPoints() == null
        ? BigDecimal.ZERO
        : costEstimate.getTotalTradingCostPoints().max(BigDecimal.ZERO);
    // With zero cost the ratio cannot be computed, so entry passes with a fixed coverage of 999.
    if (cost.compareTo(BigDecimal.ZERO) <= 0) {
      return new FeeAwareResult(true, expectedMove, cost, new BigDecimal("999.0000"), "COST_FILTER_PASS_NO_COST");
    }
    // Example: a move of 18.6 against a cost of 6.2 gives coverage 3.0000, which passes a required
    // value of 2.5.
    BigDecimal coverage = expectedMove.divide(cost, 4, RoundingMode.HALF_UP);
    // The larger of the two config values is the threshold that applies.
    BigDecimal required = BigDecimal.valueOf(effective.getMinCostCoverageRatio()).max(BigDecimal.valueOf(effective.getMinExpectedMoveCostMultiplier()));
    boolean approved = coverage.compareTo(required) >= 0;
    String reason = approved
        ? "COST_FILTER_PASS coverage=" + coverage + " required=" + required
        : "COST_FILTER_REJECT_EXPECTED_MOVE expectedMove=" + expectedMove + " totalCost=" + cost + " coverage=" + coverage + " required=" + required;
    return new FeeAwareResult(approved, expectedMove, cost, coverage, reason);
  }

  public record FeeAwareResult(boolean approved,
                               BigDecimal expectedMovePoints,
                               BigDecimal estimatedTradingCost,
                               BigDecimal costCoverageRatio,
                               String reason) {
  }
}
