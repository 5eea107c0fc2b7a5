/*
 * Describes one trade whose fees weighed heavily on its result, setting the PnL and excursion
 * figures beside the move expected at entry, the move needed to break even and the move actually
 * captured.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.time.Instant;

/**
 * whyFeeRatioWasHigh is free text from the producer; the record computes nothing itself.
 */
public record SellVwapGuardHighFeeTradeDiagnostic(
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
        String exitReason,
        String whyFeeRatioWasHigh
) {
}
