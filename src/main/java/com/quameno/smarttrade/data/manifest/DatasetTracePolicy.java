/*
 * Trace expectations for a dataset; bootstrap declarations use UNKNOWN_COMPATIBLE.
 */
package com.quameno.smarttrade.data.manifest;

public enum DatasetTracePolicy {
    REQUIRED,
    OPTIONAL,
    UNKNOWN_COMPATIBLE,
    NOT_APPLICABLE
}
