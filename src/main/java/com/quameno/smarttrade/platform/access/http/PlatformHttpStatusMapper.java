/*
 * Translates a public error code into the HTTP status returned for a failed resource.
 */
package com.quameno.smarttrade.platform.access.http;

import com.quameno.smarttrade.platform.access.dto.PublicAccessErrorCode;

final class PlatformHttpStatusMapper {

    private PlatformHttpStatusMapper() {
    }

    static int statusCode(PublicAccessErrorCode code) {
        // The switch expression must cover every constant, so adding a PublicAccessErrorCode
        // without a case here fails compilation. EMPTY maps to 200, so an empty result is not
        // treated as an HTTP error.
        return switch (code) {
            case NOT_FOUND -> 404;
            case INVALID_QUERY -> 400;
            case UNSUPPORTED_VERSION -> 406;
            case READ_ONLY_VIOLATION -> 405;
            case SOURCE_UNAVAILABLE, ARTIFACT_UNAVAILABLE, INVALID_SOURCE -> 503;
            case INTERNAL_FAILURE, INTERNAL_BOUNDARY_VIOLATION -> 500;
            case EMPTY -> 200;
        };
    }
}
