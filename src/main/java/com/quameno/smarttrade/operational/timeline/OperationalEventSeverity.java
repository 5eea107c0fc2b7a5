/*
 * Event severity levels, each counted separately by the metrics collector.
 */
package com.quameno.smarttrade.operational.timeline;

public enum OperationalEventSeverity {
    INFO,
    WARNING,
    ERROR,
    CRITICAL
}
