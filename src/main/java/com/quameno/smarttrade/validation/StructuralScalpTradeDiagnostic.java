/*
 * Per-setup diagnostic of a structural scalp replay, for executed trades and blocked setups
 * alike: trace id (null when blocked), setup, side, regime, location and timing, gross and net
 * PnL, the realised reward in stop-distance multiples, the blocked reasons, the expected net move
 * and remaining expansion, whether cost dominated the trade and the profit the stop protected,
 * the sweep, pullback and exhaustion readings, the legs opened, candles held, candles to the
 * first profit lock, and the signal, confirmation, entry and exit candle indexes.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.validation.EntryLocationClassifier.EntryLocation;
import com.quameno.smarttrade.validation.EntryTimingAnalyzer.EntryTiming;
import com.quameno.smarttrade.validation.RemainingExpansionAnalyzer.RemainingExpansion;

import java.math.BigDecimal;
import java.util.List;

public record StructuralScalpTradeDiagnostic(
        String traceId,
        StructuralScalpSetupType setupType,
        SignalType side,
        StructuralScalpRegime regime,
        EntryLocation entryLocation,
        EntryTiming entryTiming,
        BigDecimal grossPnl,
        BigDecimal netPnl,
        BigDecimal rrRealized,
        List<String> blockedReasons,
        BigDecimal expectedNetMoveAfterCost,
        RemainingExpansion remainingExpansion,
        boolean costDominatedTrade,
        BigDecimal protectedProfit,
        LiquiditySweepAnalyzer.Classification liquiditySweepClassification,
        PullbackExhaustionClassification pullbackClassification,
        List<StructuralScalpExhaustionFlag> exhaustionFlags,
        List<String> positionLegs,
        long candlesHeld,
        int timeToBreakevenCandles,
        int signalCandleIndex,
        int confirmationCandleIndex,
        int entryCandleIndex,
        int exitCandleIndex
) {
}
