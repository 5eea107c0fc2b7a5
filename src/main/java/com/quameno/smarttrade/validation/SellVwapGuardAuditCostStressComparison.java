/*
 * Compares the baseline and expanded guard audit runs under one cost scenario: each side's
 * verdict, net PnL, profit factor and fee ratio, plus a status.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record SellVwapGuardAuditCostStressComparison(
        String costScenario,
        String baselineVerdict,
        String expandedVerdict,
        String verdictStatus,
        BigDecimal baselineNetPnl,
        BigDecimal expandedNetPnl,
        BigDecimal baselineProfitFactor,
        BigDecimal expandedProfitFactor,
        BigDecimal baselineFeeRatio,
        BigDecimal expandedFeeRatio
) {
}
