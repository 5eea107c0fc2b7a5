/*
 * Carries the JSON body for a failure the HTTP adapter reports itself: access version, resource
 * id, timestamp, status and the error list.
 */
package com.quameno.smarttrade.platform.access.http;

import com.quameno.smarttrade.platform.access.dto.PublicAccessError;
import com.quameno.smarttrade.platform.access.dto.PublicResourceStatus;

import java.time.Instant;
import java.util.List;

public record PlatformHttpErrorResponse(
        String accessVersion,
        String resourceId,
        Instant generatedAt,
        PublicResourceStatus status,
        List<PublicAccessError> errors
) {

    public PlatformHttpErrorResponse {
        // A null error list becomes empty, and any other list is copied into an unmodifiable one,
        // so later changes by the caller do not reach the response.
        errors = errors == null ? List.of() : List.copyOf(errors);
    }
}
