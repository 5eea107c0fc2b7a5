/*
 * Records one trade under one exit variant, window and split, with PnL, excursion and giveback
 * figures, a baseline net PnL for comparison, and flags for how holding affected a winner and
 * which special exits fired.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.time.Instant;

/**
 * All values are stored as given; nothing here checks that the winner flags agree with netPnl and
 * baselineNetPnl.
 */
public record SellVwapGuardHoldWinnersTradeDiagnostic(
        String variant,
        String windowLabel,
        String splitId,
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
        BigDecimal mfeCapturedPercent,
        BigDecimal givebackFromMfe,
        BigDecimal givebackPercent,
        BigDecimal baselineNetPnl,
        boolean winnerHeldLonger,
        boolean winnerTurnedLoser,
        boolean winnerImprovedByHolding,
        boolean winnerDamagedByHolding,
        boolean givebackCapTriggered,
        boolean structureInvalidationTriggered,
        String exitReason
) {
}
