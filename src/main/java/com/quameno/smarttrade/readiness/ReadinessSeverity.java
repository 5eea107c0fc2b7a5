/*
 * Severity of a pre-Live finding: passing, needing acknowledgement, or blocking.
 */
package com.quameno.smarttrade.readiness;

public enum ReadinessSeverity {
    OK,
    WARNING_REQUIRES_ACKNOWLEDGEMENT,
    BLOCKING
}
