/*
 * Immutable record of one move-capture audit sample. It holds the setup, entry variant and side,
 * and the candle indices of signal, confirmation and entry. It also holds the entry price and
 * round-trip cost, estimated and realized available and capturable moves, their ratio and estimate
 * error, two flags and free-form notes.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.List;

public record MoveCaptureAuditSample(
        StructuralScalpSetupType setupType,
        StructuralScalpEntryVariant entryVariant,
        SignalType side,
        int signalCandleIndex,
        int confirmationCandleIndex,
        int entryCandleIndex,
        BigDecimal entryPrice,
        BigDecimal estimatedRoundTripCost,
        BigDecimal estimatedAvailableMove,
        BigDecimal estimatedCapturableMove,
        BigDecimal realizedAvailableMove,
        BigDecimal realizedCapturableGrossMove,
        BigDecimal realisticallyCapturableNetMove,
        BigDecimal availableToCapturableRatio,
        BigDecimal capturableEstimateError,
        boolean netCapturable,
        boolean counterfactualOnly,
        List<String> notes
) {
}
