/*
 * API key and secret, read from a map of environment variables and stored as trimmed text. A
 * missing value is stored as an empty string.
 */
package com.quameno.smarttrade.executor.bybit;

import java.util.Map;

public record BybitCredentials(
        String apiKey,
        String apiSecret
) {
    public static final String API_KEY_ENV = "SMARTTRADE_BYBIT_API_KEY";
    public static final String API_SECRET_ENV = "SMARTTRADE_BYBIT_API_SECRET";

    public BybitCredentials {
        apiKey = defaultText(apiKey);
        apiSecret = defaultText(apiSecret);
    }

    /**
     * A null map is treated as empty, so absent variables give blank fields instead of failing.
     */
    public static BybitCredentials fromEnvironment(Map<String, String> environment) {
        Map<String, String> env = environment == null ? Map.of() : environment;

        return new BybitCredentials(
                env.get(API_KEY_ENV),
                env.get(API_SECRET_ENV)
        );
    }

    public static BybitCredentials fromSystemEnvironment() {
        return fromEnvironment(System.getenv());
    }

    /**
     * True only when both values are non-blank.
     */
    public boolean present() {
        return !apiKey.isBlank() && !apiSecret.isBlank();
    }

    /**
     * Masks both values so that printing or logging the record never shows the credentials.
     */
    @Override
    public String toString() {
        return "BybitCredentials[apiKey=********,apiSecret=********]";
    }

    private static String defaultText(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        return value.trim();
    }
}
