/*
 * One structural scalp signal as StructuralScalpAnalyzer builds it: side, setup, regime, entry
 * location and timing, the pullback and liquidity-sweep classifications, exhaustion flags and
 * blocked reasons, the expected gross move with its cost parts (spread, entry and exit fee,
 * slippage, trailing friction and their total), the expected net move and the net move required
 * for the mode, the remaining expansion, the structural invalidation level, the signal,
 * confirmation and entry candle indexes, the execution mode and whether it may be executed.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.validation.EntryLocationClassifier.EntryLocation;
import com.quameno.smarttrade.validation.EntryTimingAnalyzer.EntryTiming;
import com.quameno.smarttrade.validation.RemainingExpansionAnalyzer.RemainingExpansion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public record StructuralScalpSignal(
        SignalType side,
        StructuralScalpSetupType setupType,
        StructuralScalpRegime regime,
        EntryLocation entryLocation,
        EntryTiming entryTiming,
        PullbackExhaustionClassification pullbackClassification,
        LiquiditySweepAnalyzer.Classification liquiditySweepClassification,
        List<StructuralScalpExhaustionFlag> exhaustionFlags,
        List<String> blockedReasons,
        BigDecimal expectedGrossMove,
        BigDecimal estimatedSpread,
        BigDecimal estimatedEntryFee,
        BigDecimal estimatedExitFee,
        BigDecimal estimatedSlippage,
        BigDecimal estimatedTrailingFriction,
        BigDecimal estimatedCost,
        BigDecimal expectedNetMoveAfterCost,
        BigDecimal minimumNetMoveRequired,
        RemainingExpansion remainingExpansion,
        BigDecimal structuralInvalidationLevel,
        int signalCandleIndex,
        int confirmationCandleIndex,
        int entryCandleIndex,
        ExecutionMode executionMode,
        boolean executable
) {
    /**
     * Returns the same signal with the reason appended to its blocked reasons and executable set
     * to false; the receiver is unchanged.
     */
    public StructuralScalpSignal block(String reason) {
        List<String> reasons = new ArrayList<>(blockedReasons);
        reasons.add(reason);
        return new StructuralScalpSignal(side, setupType, regime, entryLocation, entryTiming,
                pullbackClassification, liquiditySweepClassification, exhaustionFlags, List.copyOf(reasons),
                expectedGrossMove, estimatedSpread, estimatedEntryFee, estimatedExitFee, estimatedSlippage,
                estimatedTrailingFriction, estimatedCost, expectedNetMoveAfterCost, minimumNetMoveRequired,
                remainingExpansion, structuralInvalidationLevel, signalCandleIndex, confirmationCandleIndex,
                entryCandleIndex, executionMode, false);
    }
}
