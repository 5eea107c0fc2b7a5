package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

/** Accounting row for one leg of a hybrid position. */
public record HybridPositionLeg(
        String legType,
        BigDecimal fraction,
        int entryCandleIndex,
        BigDecimal entryPrice,
        BigDecimal exitPrice,
        BigDecimal grossPnl,
        BigDecimal feesPaid,
        BigDecimal spreadCost,
        BigDecimal slippageCost,
        BigDecimal netPnl
) {
}
