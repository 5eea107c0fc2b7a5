/*
 * Holds an immutable per-component breakdown of one round-trip cost in points, filled by
 * TradingCostModel. Jackson can rebuild it through the builder, and the filter reads only the
 * total.
 */
package com.quameno.smarttrade.brain.cost;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Model-level estimate of the cost of one full round trip, in price points.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class TradingCostEstimate {
  BigDecimal entryFeePoints;
  BigDecimal exitFeePoints;
  BigDecimal spreadPoints;
  BigDecimal slippagePoints;
  BigDecimal borrowCostPoints;
  BigDecimal partialClosePenaltyPoints;
  BigDecimal totalTradingCostPoints;
}
