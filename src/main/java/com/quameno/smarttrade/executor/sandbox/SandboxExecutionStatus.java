/*
 * Outcomes a sandbox run can report: simulated, rejected by the boundary, or failed on an
 * exception.
 */
package com.quameno.smarttrade.executor.sandbox;

public enum SandboxExecutionStatus {
    SIMULATED,
    REJECTED,
    FAILED
}
