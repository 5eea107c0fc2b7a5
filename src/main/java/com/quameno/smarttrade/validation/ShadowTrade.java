/*
 * Holds the full outcome of one simulated paper trade: links to its signal and candidate, entry
 * and exit times and prices, size, gross, fee and net PnL, fee ratio, excursion measures, bars
 * held, exit reason and cost warning flags.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

public record ShadowTrade(
        String tradeId,
        String signalId,
        String candidateId,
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
        BigDecimal mfeCapturePercent,
        long barsHeld,
        String exitReason,
        List<String> costWarningFlags
) {
}
