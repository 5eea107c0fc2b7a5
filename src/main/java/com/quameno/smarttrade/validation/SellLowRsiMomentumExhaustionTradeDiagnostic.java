/*
 * One row per candle evaluated under one variant. It records RSI and its bucket, price against
 * VWAP both raw and in ATR units, EMA, volume, candle shape and structure readings, and the
 * exhaustion and momentum flags. It also holds the variant's decision with its reject reason, and
 * the net PnL and exit reason if accepted.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

public record SellLowRsiMomentumExhaustionTradeDiagnostic(
        String variant,
        int candleIndex,
        Instant timestamp,
        BigDecimal rsi,
        String rsiBucket,
        BigDecimal price,
        BigDecimal vwap,
        BigDecimal distanceFromVwap,
        BigDecimal distanceFromVwapAtr,
        String emaAlignment,
        BigDecimal emaAcceleration,
        BigDecimal volumeRelative,
        BigDecimal candleBodySize,
        BigDecimal lowerWickSize,
        BigDecimal lowerWickToBodyRatio,
        boolean bearishStructureOk,
        boolean returnedToRange,
        BigDecimal maeBeforeMfe,
        BigDecimal mfeAfterCost,
        BigDecimal mfeCostCoverageRatio,
        List<String> exhaustionFlags,
        List<String> momentumFlags,
        boolean variantDecision,
        String variantRejectReason,
        BigDecimal netPnlIfAccepted,
        String exitReasonIfAccepted
) {
}
