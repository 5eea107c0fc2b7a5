/*
 * Carries one shadow trade's full record: entry and exit time and price, side, size, gross, fee
 * and net PnL, excursion and cost-coverage measures, entry-time indicator readings, the exit
 * reason, bars held and cost warning flags.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

/**
 * The record has no compact constructor, so components are stored exactly as passed, including
 * nulls and the caller's list reference.
 */
public record SellVwapGuardForwardPaperShadowTradeDiagnostic(
        String tradeId,
        Instant entryTimestamp,
        Instant exitTimestamp,
        BigDecimal entryPrice,
        BigDecimal exitPrice,
        SignalType side,
        BigDecimal size,
        BigDecimal grossPnl,
        BigDecimal fees,
        BigDecimal netPnl,
        BigDecimal feeRatio,
        BigDecimal mfe,
        BigDecimal mae,
        BigDecimal mfeAfterCost,
        BigDecimal mfeCostCoverageRatio,
        BigDecimal distanceFromVwapAtrAtEntry,
        BigDecimal rsiAtEntry,
        BigDecimal volumeRelativeAtEntry,
        String exitReason,
        long barsHeld,
        List<String> costWarningFlags
) {
}
