/*
 * One trade under one exit variant: entry and exit times and prices, bars held, PnL, fees and fee
 * ratio, excursions, the expected and break-even moves, the move captured against break-even, and
 * the exit reason.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.time.Instant;

public record SellVwapGuardExitCostReductionTradeDiagnostic(
        String variant,
        String tradeId,
        Instant entryTimestamp,
        Instant exitTimestamp,
        BigDecimal entryPrice,
        BigDecimal exitPrice,
        long barsHeld,
        BigDecimal grossPnl,
        BigDecimal fees,
        BigDecimal netPnl,
        BigDecimal feeRatio,
        BigDecimal mfe,
        BigDecimal mae,
        BigDecimal mfeAfterCost,
        BigDecimal mfeCostCoverageRatio,
        BigDecimal expectedMoveAtEntry,
        BigDecimal breakEvenMoveRequired,
        BigDecimal actualMoveCaptured,
        BigDecimal moveCaptureVsBreakEven,
        String exitReason
) {
}
