/*
 * Immutable snapshot of one pre-confirmation probe evaluation. It holds the setup identity, the
 * pass and authorization flags, prices and distances, and cost shortfalls from the economic
 * analysis. It also holds realized-outcome fields, blocked reasons and the candle indices
 * involved. withOutcome is the only way to record realized results: it returns a copy in which
 * just the outcome fields and the capture efficiency score differ.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.List;

/**
 * When PreConfirmationRetestProbePolicy creates this, realizedAvailableMove and
 * realisticallyCapturableNetMove are zero, both time fields are -1 and costDominatedProbe is
 * false. signalCandleIndex and confirmationCandleIndex both equal the trigger index, and
 * entryCandleIndex is the next candle.
 */
public record PreConfirmationRetestProbeDiagnostic(
        StructuralScalpSetupType setupType,
        SignalType side,
        StructuralScalpRegime regime,
        EntryLocationClassifier.EntryLocation entryLocation,
        boolean operationalConfirmationPassed,
        boolean economicConfirmationPassed,
        boolean shadowProbeAuthorized,
        BigDecimal probeFraction,
        BigDecimal defendedLevel,
        BigDecimal intendedEntryPrice,
        BigDecimal invalidationDistance,
        BigDecimal maxProbeStopDistance,
        LiquiditySweepAnalyzer.Classification liquiditySweepClassification,
        RemainingExpansionAnalyzer.RemainingExpansion remainingExpansion,
        BigDecimal estimatedRoundTripCost,
        BigDecimal expectedCapturableNetMoveAfterCost,
        BigDecimal shortfallToCost1x,
        BigDecimal shortfallToCost12x,
        BigDecimal shortfallToCost15x,
        CaptureEfficiencyScore captureEfficiencyScore,
        BigDecimal realizedAvailableMove,
        BigDecimal realisticallyCapturableNetMove,
        int timeToInvalidationCandles,
        int timeToCostPaidCandles,
        boolean costDominatedProbe,
        List<String> blockedReasons,
        int setupOriginCandleIndex,
        int signalCandleIndex,
        int confirmationCandleIndex,
        int entryCandleIndex) {
    /**
     * Returns a new instance and leaves this one unchanged. captureEfficiencyScore must be
     * non-null, because its withOutcome is called unconditionally.
     */
    public PreConfirmationRetestProbeDiagnostic withOutcome(
            BigDecimal availableMove,
            BigDecimal capturableNetMove,
            int timeToInvalidation,
            int timeToCostPaid,
            boolean costDominated) {
        // The blockedReasons list is passed by reference, so the copy shares the same list
        // instance. The score is rebuilt with the capturable move before the available move, which
        // is the reverse of this method's parameter order.
        return new PreConfirmationRetestProbeDiagnostic(
                setupType,
                side,
                regime,
                entryLocation,
                operationalConfirmationPassed,
                economicConfirmationPassed,
                shadowProbeAuthorized,
                probeFraction,
                defendedLevel,
                intendedEntryPrice,
                invalidationDistance,
                maxProbeStopDistance,
                liquiditySweepClassification,
                remainingExpansion,
                estimatedRoundTripCost,
                expectedCapturableNetMoveAfterCost,
                shortfallToCost1x,
                shortfallToCost12x,
                shortfallToCost15x,
                captureEfficiencyScore.withOutcome(capturableNetMove, availableMove, BigDecimal.ZERO),
                availableMove,
                capturableNetMove,
                timeToInvalidation,
                timeToCostPaid,
                costDominated,
                blockedReasons,
                setupOriginCandleIndex,
                signalCandleIndex,
                confirmationCandleIndex,
                entryCandleIndex);
    }
}
