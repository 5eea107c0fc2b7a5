/*
 * Describes one entry in a public resource's errors list: a code, a required message and resource
 * id, an optional field name and a details map. A static factory builds the common case without
 * field or details.
 */
package com.quameno.smarttrade.platform.access.dto;

import java.util.Map;
import java.util.Objects;

public record PublicAccessError(
    PublicAccessErrorCode code,
    String message,
    String resourceId,
    String field,
    Map<String, String> details
) {

    public PublicAccessError {
        code = Objects.requireNonNull(code, "code must not be null");
        message = PublicDtoSupport.requireText(message, "message");
        resourceId = PublicDtoSupport.requireText(resourceId, "resourceId");
        field = PublicDtoSupport.optionalText(field);
        details = PublicDtoSupport.immutableMap(details);
    }

    public static PublicAccessError of(
        final PublicAccessErrorCode code,
        final String message,
        final String resourceId
    ) {
        // Passes a null field and an empty Map.of() details, so callers supply only the code,
        // message and resourceId. Those three are still validated by the canonical constructor.
        return new PublicAccessError(code, message, resourceId, null, Map.of());
    }
}
