/*
 * Holds the environment, base URL and credentials that AuthenticatedBybitClient checks before
 * probing. The constructor requires an environment and credentials and trims the URL, which must
 * not be blank.
 */
package com.quameno.smarttrade.executor.bybit;

import java.util.Objects;

public record BybitClientConfiguration(
        BybitEnvironment environment,
        String baseUrl,
        BybitCredentials credentials
) {
    public BybitClientConfiguration {
        environment = Objects.requireNonNull(environment, "environment");
        baseUrl = requireText(baseUrl, "baseUrl");
        credentials = Objects.requireNonNull(credentials, "credentials");
    }

    /**
     * Fixes the environment to SANDBOX with a built-in base URL, so callers supply only the
     * credentials, which must not be null.
     */
    public static BybitClientConfiguration sandbox(BybitCredentials credentials) {
        return new BybitClientConfiguration(
                BybitEnvironment.SANDBOX,
                "https://api-testnet.bybit.com",
                credentials
        );
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }

        return value.trim();
    }
}
