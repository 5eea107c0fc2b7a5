/*
 * Turns basis-point rates from AgentConfig into price-point costs for one round trip at a
 * reference price and packs them into a TradingCostEstimate. The taker fee is charged on both legs
 * and slippage is doubled. Borrow cost is added only in SPOT_MARGIN mode, from an hourly rate over
 * a lookahead window. A partial-close penalty is added as a multiple of one side's fee.
 */
package com.quameno.smarttrade.brain.cost;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.TradingMode;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Conservative model-level friction estimate for a full round trip, derived
 * from configured basis-point rates and a reference price.
 */
public class TradingCostModel {
  private static final BigDecimal BPS = new BigDecimal("10000");

  /**
   * Estimates fees, spread, slippage, borrow and partial-close penalty for a
   * full entry plus exit.
   */
  public TradingCostEstimate estimate(AgentConfig config, BigDecimal referencePrice) {
    AgentConfig effective = config == null ? AgentConfig.defaultConfig() : config;
    BigDecimal price = referencePrice == null ? BigDecimal.ZERO : referencePrice.max(BigDecimal.ZERO);
    BigDecimal feeOneSide = bpsToPoints(price, effective.getEstimatedTakerFeeBps());
    BigDecimal spread = bpsToPoints(price, effective.getFallbackSpreadBps());
    BigDecimal slippage = bpsToPoints(price, effective.getFallbackSlippageBps()).multiply(new BigDecimal("2"));
    BigDecimal borrow = effective.getTradingMode() == TradingMode.SPOT_MARGIN
        ? bpsToPoints(price, estimatedBorrowBps(effective))
        : BigDecimal.ZERO;
    BigDecimal partialClosePenalty = feeOneSide
        .multiply(BigDecimal.valueOf(effective.getPartialCloseCostPenaltyMultiplier()))
        .max(BigDecimal.ZERO);
    // Example: price 2000, fee 5 bps, spread 2, slippage 1, penalty multiplier 0.5, no margin: 2.0
    // fees + 0.4 spread + 0.4 slippage + 0.5 penalty = 3.3.
    BigDecimal total = feeOneSide.multiply(new BigDecimal("2"))
        .add(spread)
        .add(slippage)
        .add(borrow)
        .add(partialClosePenalty)
        .setScale(8, RoundingMode.HALF_UP);
    return TradingCostEstimate.builder()
        // Entry and exit are both charged the taker fee.
        .entryFeePoints(feeOneSide.setScale(8, RoundingMode.HALF_UP))
        .exitFeePoints(feeOneSide.setScale(8, RoundingMode.HALF_UP))
        .spreadPoints(spread.setScale(8, RoundingMode.HALF_UP))
        .slippagePoints(slippage.setScale(8, RoundingMode.HALF_UP))
        .borrowCostPoints(borrow.setScale(8, RoundingMode.HALF_UP))
        .partialClosePenaltyPoints(partialClosePenalty.setScale(8, RoundingMode.HALF_UP))
        .totalTradingCostPoints(total)
        .build();
  }

  private BigDecimal estimatedBorrowBps(AgentConfig config) {
    BigDecimal hourlyBps = BigDecimal.valueOf(config.getEstimatedBorrowHourlyBps());
    // A negative lookahead counts as zero minutes; 0.5 hourly bps over 90 minutes gives 0.75 bps.
    BigDecimal minutes = BigDecimal.valueOf(Math.max(0L, config.getBorrowCostLookaheadMinutes()));
    return hourlyBps.multiply(minutes).divide(new BigDecimal("60"), 8, RoundingMode.HALF_UP);
  }

  private BigDecimal bpsToPoints(BigDecimal price, double bps) {
    return bpsToPoints(price, BigDecimal.valueOf(bps));
  }

  private BigDecimal bpsToPoints(BigDecimal price, BigDecimal bps) {
    // A zero price or a zero or negative rate yields zero, which covers a null reference price and
    // the non-margin case.
    if (price.compareTo(BigDecimal.ZERO) <= 0 || bps == null || bps.compareTo(BigDecimal.ZERO) <= 0) {
      return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
    }
    // One basis point is a hundredth of a percent, hence the division by 10000.
    return price.multiply(bps).divide(BPS, 8, RoundingMode.HALF_UP);
  }
}
