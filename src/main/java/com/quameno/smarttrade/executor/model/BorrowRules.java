/*
 * Holds one asset's borrow limits and turns requested amounts into sizes that respect a minimum,
 * an optional maximum and an optional step. Public results pass through nonNegative and scale, so
 * null or negative inputs become zero and amounts come back at eight decimal places.
 * quantizeRequest rounds up toward a borrowable size, while clampToExecutable and
 * effectiveMaximumBorrow round down so the cap is never exceeded. isAligned checks an amount
 * against the same three limits.
 */
package com.quameno.smarttrade.executor.model;

import static java.math.BigDecimal.ZERO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
public class BorrowRules {
    String asset;
    BigDecimal minBorrow;
    BigDecimal maxBorrow;
    BigDecimal borrowStep;
    TruthLevel truthLevel;
    String source;
    Map<String, String> fieldAudit;

    /**
     * A null or negative minimum gives zero, so any positive amount passes the minimum checks.
     */
    public BigDecimal effectiveMinimumBorrow() {
        return scale(nonNegative(minBorrow));
    }

    // Maximum rounded down to the step; zero when no usable maximum exists.
    public BigDecimal effectiveMaximumBorrow() {
        BigDecimal max = nonNegative(maxBorrow);
        if (max.compareTo(ZERO) <= 0) {
            return zero();
        }
        if (hasBorrowStep()) {
            max = quantizeDown(max, borrowStep);
        }
        // Example: a maximum of 1.5 with step 1 becomes 1, and a minimum of 2 then makes it
        // unusable, so zero is returned.
        if (max.compareTo(effectiveMinimumBorrow()) < 0) {
            return zero();
        }
        return scale(max);
    }

    // Raises the request to the minimum and rounds it up to the step; the maximum is not applied.
    public BigDecimal quantizeRequest(BigDecimal requestedBorrow) {
        BigDecimal requested = nonNegative(requestedBorrow);
        if (requested.compareTo(ZERO) <= 0) {
            return zero();
        }
        BigDecimal minimum = effectiveMinimumBorrow();
        requested = requested.max(minimum);
        if (hasBorrowStep()) {
            requested = quantizeUp(requested, borrowStep);
        }
        return scale(requested);
    }

    // Caps the request at the maximum and rounds it down to the step; zero if it falls below the minimum.
    public BigDecimal clampToExecutable(BigDecimal requestedBorrow) {
        BigDecimal requested = nonNegative(requestedBorrow);
        if (requested.compareTo(ZERO) <= 0) {
            return zero();
        }
        BigDecimal maximum = effectiveMaximumBorrow();
        // Without a set maximum there is no cap, so only the step and the minimum limit the amount.
        if (hasMaximumBorrow()) {
            requested = requested.min(maximum);
        }
        if (hasBorrowStep()) {
            requested = quantizeDown(requested, borrowStep);
        }
        BigDecimal minimum = effectiveMinimumBorrow();
        if (requested.compareTo(minimum) < 0) {
            return zero();
        }
        return scale(requested);
    }

    public boolean isAligned(BigDecimal amount) {
        BigDecimal value = scale(nonNegative(amount));
        // Zero, null and negative amounts count as aligned, since nothing is borrowed.
        if (value.compareTo(ZERO) <= 0) {
            return true;
        }
        if (value.compareTo(effectiveMinimumBorrow()) < 0) {
            return false;
        }
        BigDecimal maximum = effectiveMaximumBorrow();
        if (hasMaximumBorrow() && value.compareTo(maximum) > 0) {
            return false;
        }
        if (!hasBorrowStep()) {
            return true;
        }
        // Example: 2.5 with step 1 quantizes down to 2, which differs from 2.5, so it is not
        // aligned.
        return quantizeDown(value, borrowStep).compareTo(value) == 0;
    }

    public boolean hasBorrowStep() {
        return borrowStep != null && borrowStep.compareTo(ZERO) > 0;
    }

    private boolean hasMaximumBorrow() {
        return maxBorrow != null && maxBorrow.compareTo(ZERO) > 0;
    }

    private static BigDecimal quantizeDown(BigDecimal amount, BigDecimal step) {
        if (step == null || step.compareTo(ZERO) <= 0) {
            return scale(amount);
        }
        // The quotient is cut to a whole number of steps. Example: 7.3 / 2 gives 3, times 2 is 6.
        // The scale comes from multiply, so callers rescale.
        return amount.divide(step, 0, RoundingMode.DOWN).multiply(step);
    }

    private static BigDecimal quantizeUp(BigDecimal amount, BigDecimal step) {
        if (step == null || step.compareTo(ZERO) <= 0) {
            return scale(amount);
        }
        // Example: 7.3 / 2 rounds up to 4, times 2 is 8.
        return amount.divide(step, 0, RoundingMode.UP).multiply(step);
    }

    private static BigDecimal nonNegative(BigDecimal value) {
        return value == null ? ZERO : value.max(ZERO);
    }

    private static BigDecimal scale(BigDecimal value) {
        return value == null ? zero() : value.setScale(8, RoundingMode.HALF_UP);
    }

    private static BigDecimal zero() {
        return ZERO.setScale(8, RoundingMode.HALF_UP);
    }
}
