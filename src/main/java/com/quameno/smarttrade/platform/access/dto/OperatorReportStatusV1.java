/*
 * Report states held in OperatorReportResourceV1.reportStatus, which must not be null.
 */
package com.quameno.smarttrade.platform.access.dto;

public enum OperatorReportStatusV1 {
    READY,
    EMPTY,
    INVALID_SOURCE,
    FAILED
}
