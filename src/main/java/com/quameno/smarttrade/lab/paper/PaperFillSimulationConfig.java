/*
 * Holds fee and slippage rates plus partial-fill settings, validated on construction so any
 * instance has non-negative rates and either a positive fill cap or none.
 */
package com.quameno.smarttrade.lab.paper;

import java.math.BigDecimal;

/**
 * Configuration for a local paper-only fill simulation.
 *
 * <p>The fee and slippage rates are expressed as decimal fractions. For example, 0.001 means 0.1%.</p>
 */
public record PaperFillSimulationConfig(
        BigDecimal feeRate,
        BigDecimal slippageRate,
        boolean allowPartialFill,
        BigDecimal maxFillQuantity
) {
    /**
     * Written with four decimals but stripped by the constructor, so a config built from this
     * default holds 0.001.
     */
    private static final BigDecimal DEFAULT_FEE_RATE = new BigDecimal("0.0010");
    private static final BigDecimal DEFAULT_SLIPPAGE_RATE = new BigDecimal("0.0005");

    public PaperFillSimulationConfig {
        feeRate = nonNegative(feeRate, DEFAULT_FEE_RATE, "feeRate");
        slippageRate = nonNegative(slippageRate, DEFAULT_SLIPPAGE_RATE, "slippageRate");
        maxFillQuantity = normalizeOptionalPositive(maxFillQuantity, "maxFillQuantity");
    }

    public static PaperFillSimulationConfig defaults() {
        return new PaperFillSimulationConfig(DEFAULT_FEE_RATE, DEFAULT_SLIPPAGE_RATE, false, null);
    }

    /**
     * Null takes the fallback before the sign check; zero is allowed, and a negative value throws
     * IllegalArgumentException naming the field.
     */
    private static BigDecimal nonNegative(BigDecimal value, BigDecimal fallback, String field) {
        BigDecimal candidate = value == null ? fallback : value;
        if (candidate.signum() < 0) {
            throw new IllegalArgumentException(field + " must not be negative");
        }
        return candidate.stripTrailingZeros();
    }

    /**
     * Null means no cap and passes through unchanged; zero or a negative value throws, so a cap
     * that is present is always above zero.
     */
    private static BigDecimal normalizeOptionalPositive(BigDecimal value, String field) {
        if (value == null) {
            return null;
        }
        if (value.signum() <= 0) {
            throw new IllegalArgumentException(field + " must be positive when provided");
        }
        return value.stripTrailingZeros();
    }
}
