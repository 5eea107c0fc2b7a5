/*
 * Converts the market context's range, momentum and expansion readings into an expected price move
 * in points at a given reference price. Missing fields count as zero, and the result is never
 * negative and always has scale 8.
 */
package com.quameno.smarttrade.brain.cost;

import com.quameno.smarttrade.brain.context.MarketContext;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Local conservative estimate of likely movement in price points. It uses the
 * range/momentum/expansion fields available at decision time.
 */
public class ExpectedMoveEstimator {
  public BigDecimal estimatePoints(MarketContext context, BigDecimal referencePrice) {
    // Null inputs or a non-positive price give zero at scale 8 instead of failing.
    if (context == null || referencePrice == null || referencePrice.compareTo(BigDecimal.ZERO) <= 0) {
      return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
    }
    BigDecimal rangePct = context.getRangePct() == null ? BigDecimal.ZERO : context.getRangePct().abs();
    BigDecimal momentumPct = context.getRecentMomentumPct() == null ? BigDecimal.ZERO : context.getRecentMomentumPct().abs();
    // Expansion above 1 is treated as 1, so the multiplier runs from 0.55 at zero expansion to 1.0
    // at full expansion.
    BigDecimal expansion = context.getExpansionStrength() == null ? BigDecimal.ZERO : context.getExpansionStrength();
    // Use the larger of locally visible range and short momentum, scaled by expansion confidence.
    BigDecimal selectedPct = rangePct.max(momentumPct)
        .multiply(new BigDecimal("0.55").add(expansion.min(BigDecimal.ONE).multiply(new BigDecimal("0.45"))));
    // Example: range 1.2%, momentum 0.8% and expansion 0.5 give 1.2 × 0.775 = 0.93%, so a price of
    // 2000 yields 18.6 points; any negative product is clamped to zero.
    return referencePrice.multiply(selectedPct).divide(new BigDecimal("100"), 8, RoundingMode.HALF_UP).max(BigDecimal.ZERO);
  }
}
