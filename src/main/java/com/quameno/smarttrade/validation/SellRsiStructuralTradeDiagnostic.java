/*
 * Per-candle, per-variant diagnostic row for the RSI study. It pairs the RSI reading, its previous
 * value, slope and bucket with the current rule's verdict and the variant's own decision and
 * reject reason.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.time.Instant;

/**
 * variant holds the enum name as a String, not the enum constant.
 */
public record SellRsiStructuralTradeDiagnostic(
        String variant,
        int candleIndex,
        Instant timestamp,
        SignalType side,
        BigDecimal price,
        BigDecimal rsi,
        BigDecimal rsiPrevious,
        BigDecimal rsiSlope,
        String rsiBucket,
        boolean currentSellRsiOk,
        boolean variantDecision,
        String variantRejectReason,
        String structuralContext,
        String vwapAlignment,
        String emaAlignment,
        BigDecimal volumeRelative,
        BigDecimal mfeAfterCost,
        BigDecimal mfeCostCoverageRatio,
        BigDecimal netPnlIfForced,
        String exitReasonIfForced
) {
}
