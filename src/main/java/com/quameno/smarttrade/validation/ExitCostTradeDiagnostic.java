/*
 * Holds one trade's exit-cost row built by ExitCostDiagnosticsService: prices, side, timeframe,
 * PnL and fees, MFE and MAE, MFE net of cost and its cost coverage, bars held, exit reason,
 * giveback from MFE, and the recovery flag.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;

public record ExitCostTradeDiagnostic(
        int tradeNumber,
        String traceId,
        BigDecimal entryPrice,
        BigDecimal exitPrice,
        SignalType side,
        String timeframe,
        BigDecimal grossPnl,
        BigDecimal totalFees,
        BigDecimal netPnl,
        BigDecimal mfe,
        BigDecimal mae,
        BigDecimal mfeAfterCost,
        BigDecimal mfeCostCoverageRatio,
        long barsHeld,
        String exitReason,
        BigDecimal maxFavorableBeforeExit,
        BigDecimal givebackFromMfe,
        BigDecimal givebackPercent,
        boolean whetherEconomicRecoveryQualified
) {
}
