/*
 * Record of one walk-forward split: the training months and their results, the single validation
 * month's results, the degradation between them, the validation trade count and the split's
 * verdict.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.List;

public record SellVwapGuardWalkForwardSplitReport(
        String splitId,
        List<String> trainMonths,
        String validationMonth,
        BigDecimal trainNetPnl,
        BigDecimal trainExpectancy,
        BigDecimal validationNetPnl,
        BigDecimal degradation,
        BigDecimal validationProfitFactor,
        BigDecimal validationExpectancy,
        BigDecimal validationFeeRatio,
        String validationOutlierDependency,
        BigDecimal validationMaxDrawdown,
        long validationTrades,
        String splitVerdict
) {
}
