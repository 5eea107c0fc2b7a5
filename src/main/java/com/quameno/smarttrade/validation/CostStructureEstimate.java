/*
 * Holds one cost model's total round-trip cost and its fee, interest and spread-slippage
 * components.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record CostStructureEstimate(
        CostStructureModel model,
        BigDecimal totalCost,
        BigDecimal feeCost,
        BigDecimal interestCost,
        BigDecimal spreadSlippageCost
) {
}
