/*
 * Immutable roll-up of move-capture samples per setup type and entry variant, with sample counts,
 * the net-capturable rate, averages of estimated and realized moves, ratios and errors, and a
 * suggested calibration factor.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record MoveCaptureAuditSummary(
        StructuralScalpSetupType setupType,
        StructuralScalpEntryVariant entryVariant,
        long samples,
        long netCapturableSamples,
        BigDecimal netCapturableRate,
        BigDecimal avgEstimatedAvailableMove,
        BigDecimal avgEstimatedCapturableMove,
        BigDecimal avgRealizedAvailableMove,
        BigDecimal avgRealizedCapturableGrossMove,
        BigDecimal avgRealisticallyCapturableNetMove,
        BigDecimal avgAvailableToCapturableRatio,
        BigDecimal avgCapturableEstimateError,
        BigDecimal suggestedCalibrationFactor
) {
}
