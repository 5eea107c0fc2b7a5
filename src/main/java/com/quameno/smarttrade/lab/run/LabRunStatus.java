/*
 * Lifecycle states a lab run reports in progress, summaries and events.
 */
package com.quameno.smarttrade.lab.run;

public enum LabRunStatus {
    PENDING,
    RUNNING,
    COMPLETED,
    FAILED,
    TIMEOUT,
    INTERRUPTED
}
