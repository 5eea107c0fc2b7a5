/*
 * Holds one HTTP reply for the server to write: status code, content type, headers and body text.
 */
package com.quameno.smarttrade.platform.access.http;

import java.util.Map;

public record PlatformHttpResponse(
        int statusCode,
        String contentType,
        Map<String, String> headers,
        String body
) {

    /**
     * Rejects status codes outside 100..599 and blank content types. A null header map or body
     * becomes empty, and the headers are copied into an unmodifiable map.
     */
    public PlatformHttpResponse {
        if (statusCode < 100 || statusCode > 599) {
            throw new IllegalArgumentException("statusCode must be a valid HTTP status");
        }
        if (contentType == null || contentType.isBlank()) {
            throw new IllegalArgumentException("contentType must not be blank");
        }
        headers = headers == null ? Map.of() : Map.copyOf(headers);
        body = body == null ? "" : body;
    }
}
