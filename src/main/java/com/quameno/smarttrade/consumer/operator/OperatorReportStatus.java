/*
 * Outcome of building an operator report; the Markdown writer prints a separate status note for
 * each value.
 */
package com.quameno.smarttrade.consumer.operator;

public enum OperatorReportStatus {
    READY,
    EMPTY,
    INVALID_SOURCE,
    FAILED
}
