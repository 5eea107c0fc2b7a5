/*
 * Holds a raw expected gross displacement with its calibrated value, the factor between them, the
 * sample count and a method label.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record ExpectedGrossDisplacementCalibration(
        BigDecimal rawExpectedGrossDisplacement,
        BigDecimal calibratedExpectedGrossDisplacement,
        BigDecimal calibrationFactor,
        int calibrationSamples,
        String calibrationMethod) {

    /**
     * The no-calibration case: a null raw value becomes zero, the calibrated value equals raw, the
     * factor is one and the sample count is zero.
     */
    public static ExpectedGrossDisplacementCalibration identity(BigDecimal raw) {
        BigDecimal normalizedRaw = raw == null ? BigDecimal.ZERO : raw;
        return new ExpectedGrossDisplacementCalibration(
                normalizedRaw,
                normalizedRaw,
                BigDecimal.ONE,
                0,
                "UNCALIBRATED_INSUFFICIENT_MATURE_SAMPLES");
    }
}
