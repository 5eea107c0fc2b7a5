/*
 * Lists the three trading modes, groups them with predicates, and parses text into a mode.
 */
package com.quameno.smarttrade.config;

import java.util.Locale;

public enum TradingMode {
    SPOT,
    SPOT_MARGIN,
    DERIVATIVES;

    public boolean isSpotLike() {
        return this == SPOT || this == SPOT_MARGIN;
    }

    public boolean isMarginMode() {
        return this == SPOT_MARGIN;
    }

    public boolean isDerivatives() {
        return this == DERIVATIVES;
    }

    /**
     * Returns null for null or blank input. Otherwise it trims and upper-cases with the root
     * locale, so " perps " becomes DERIVATIVES, and any unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    public static TradingMode parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }

        String normalized = raw.trim().toUpperCase(Locale.ROOT);

        // Aliases accepted for the derivatives mode
        if ("LINEAR_PERPS".equals(normalized) || "LINEAR".equals(normalized) || "PERPS".equals(normalized)) {
            return DERIVATIVES;
        }

        return TradingMode.valueOf(normalized);
    }
}
