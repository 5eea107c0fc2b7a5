/*
 * Holds three capture-efficiency ratios, each a net move divided by an available move, at scale 8.
 * expected fills only the expected ratio and sets the others to zero. withOutcome returns a copy
 * that keeps that ratio and adds the realized and protected ones, so building a full score takes
 * two steps.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.math.RoundingMode;

public record CaptureEfficiencyScore(
        BigDecimal expectedCaptureEfficiencyScore,
        BigDecimal realizedCaptureEfficiencyScore,
        BigDecimal protectedCaptureEfficiencyScore
) {
    private static final int SCALE = 8;

    public static CaptureEfficiencyScore expected(BigDecimal expectedNetMove, BigDecimal availableMove) {
        return new CaptureEfficiencyScore(ratio(expectedNetMove, availableMove), zero(), zero());
    }

    public CaptureEfficiencyScore withOutcome(BigDecimal realisticallyCapturableNetMove,
                                              BigDecimal realizedAvailableMove,
                                              BigDecimal protectedNetProfit) {
        return new CaptureEfficiencyScore(
                expectedCaptureEfficiencyScore,
                ratio(realisticallyCapturableNetMove, realizedAvailableMove),
                ratio(protectedNetProfit, realizedAvailableMove)
        );
    }

    /**
     * A null or zero denominator yields zero instead of throwing; otherwise 3 over 4 gives
     * 0.75000000.
     */
    private static BigDecimal ratio(BigDecimal numerator, BigDecimal denominator) {
        return denominator == null || denominator.compareTo(BigDecimal.ZERO) == 0
                ? zero()
                : numerator.divide(denominator, SCALE, RoundingMode.HALF_UP);
    }

    private static BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }
}
