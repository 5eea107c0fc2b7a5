/*
 * Immutable value object that pairs a decimal amount with a base or quote unit and an asset code,
 * built through a builder that Jackson can also use for deserialization. Comparison first checks
 * that the asset and the unit match, and throws if they don't. Step normalization never changes
 * this object; it returns a copy with the rounded amount.
 */
package com.quameno.smarttrade.executor.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@Value
@Builder(toBuilder = true)
public class Quantity {
    BigDecimal value;
    QuantityUnit unit;
    String asset;

    /**
     * The zero amount has scale 8, the minimum scale that step rounding produces.
     */
    public static Quantity zero(QuantityUnit unit, String asset) {
        return Quantity.builder()
                .value(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .unit(unit)
                .asset(asset)
                .build();
    }

    /**
     * A null value becomes unscaled zero, so its scale is 0, unlike the value from zero().
     */
    public static Quantity of(BigDecimal value, QuantityUnit unit, String asset) {
        return Quantity.builder()
                .value(value == null ? BigDecimal.ZERO : value)
                .unit(unit)
                .asset(asset)
                .build();
    }

    public boolean isBase() {
        return unit == QuantityUnit.BASE;
    }

    public boolean isQuote() {
        return unit == QuantityUnit.QUOTE;
    }

    /**
     * Asset codes are compared ignoring case; a null other, or a null asset on either side, counts
     * as a mismatch and throws.
     */
    public void requireSameAsset(Quantity other) {
        if (other == null || asset == null || other.asset == null || !asset.equalsIgnoreCase(other.asset)) {
            throw new IllegalArgumentException("Quantity asset mismatch: " + asset + " vs " + (other == null ? null : other.asset));
        }
    }

    public void requireSameUnit(Quantity other) {
        if (other == null || unit != other.unit) {
            throw new IllegalArgumentException("Quantity unit mismatch: " + unit + " vs " + (other == null ? null : other.unit));
        }
    }

    /**
     * Throws before comparing if the asset or unit differs; BigDecimal.compareTo ignores scale, so
     * 1.0 and 1.00 compare equal.
     */
    public int compareToSameUnit(Quantity other) {
        requireSameAsset(other);
        requireSameUnit(other);
        return amount().compareTo(other.amount());
    }

    /**
     * Rounds down, so a non-negative amount is never increased.
     */
    public Quantity normalizeToStep(BigDecimal step) {
        return normalizeDownToStep(step);
    }

    public Quantity normalizeUpToStep(BigDecimal step) {
        return toBuilder().value(round(step, RoundingMode.UP)).build();
    }

    public Quantity normalizeDownToStep(BigDecimal step) {
        return toBuilder().value(round(step, RoundingMode.DOWN)).build();
    }

    public BigDecimal amount() {
        return value == null ? BigDecimal.ZERO : value;
    }

    // Rounds the non-negative amount to a whole number of steps, or to 8 decimals when no valid step is given.
    private BigDecimal round(BigDecimal step, RoundingMode mode) {
        BigDecimal amount = amount().max(BigDecimal.ZERO);
        // A zero step would make the division throw, so a null, zero or negative step only sets
        // the scale to 8 decimals.
        if (step == null || step.compareTo(BigDecimal.ZERO) <= 0) {
            return amount.setScale(8, mode == RoundingMode.UP ? RoundingMode.UP : RoundingMode.DOWN);
        }

        // Example: amount 1.23456 with step 0.01 gives 123 steps when rounding DOWN or 124 when
        // rounding UP, which become 1.23000000 or 1.24000000 after scaling.
        BigDecimal steps = amount.divide(step, 0, mode);
        return steps.multiply(step).setScale(Math.max(8, step.scale()), mode == RoundingMode.UP ? RoundingMode.HALF_UP : RoundingMode.DOWN);
    }
}
