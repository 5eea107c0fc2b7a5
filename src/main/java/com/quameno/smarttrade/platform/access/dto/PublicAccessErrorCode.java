/*
 * Error codes a PublicAccessError carries in its required code component. The declaration order
 * fixes ordinal() and values().
 */
package com.quameno.smarttrade.platform.access.dto;

public enum PublicAccessErrorCode {
    NOT_FOUND,
    EMPTY,
    INVALID_QUERY,
    UNSUPPORTED_VERSION,
    SOURCE_UNAVAILABLE,
    INVALID_SOURCE,
    ARTIFACT_UNAVAILABLE,
    INTERNAL_FAILURE,
    INTERNAL_BOUNDARY_VIOLATION,
    READ_ONLY_VIOLATION
}
