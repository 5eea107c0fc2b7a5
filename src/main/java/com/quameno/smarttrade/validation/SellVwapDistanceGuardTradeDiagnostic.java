/*
 * One trade-level row for the VWAP guard study. It ties a candle to its window label and split id,
 * with distanceFromVwap, distanceFromVwapAtr and the guard verdict, then the trade's prices, PnL,
 * fees and exit reason.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.time.Instant;

public record SellVwapDistanceGuardTradeDiagnostic(
        String variant,
        int candleIndex,
        Instant timestamp,
        String windowLabel,
        String splitId,
        BigDecimal rsi,
        BigDecimal price,
        BigDecimal vwap,
        BigDecimal distanceFromVwap,
        BigDecimal distanceFromVwapAtr,
        boolean vwapGuardDecision,
        String vwapGuardRejectReason,
        boolean bearishStructureOk,
        BigDecimal volumeRelative,
        BigDecimal mfeAfterCost,
        BigDecimal mfeCostCoverageRatio,
        BigDecimal maeBeforeMfe,
        BigDecimal entryPrice,
        BigDecimal exitPrice,
        BigDecimal netPnl,
        BigDecimal fees,
        String exitReason
) {
}
