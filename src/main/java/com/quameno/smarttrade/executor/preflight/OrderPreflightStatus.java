/*
 * Outcome of an order preflight; only READY lets LiveExecutionOrchestrator report
 * READY_FOR_MICRO_LIVE.
 */
package com.quameno.smarttrade.executor.preflight;

public enum OrderPreflightStatus {
    READY,
    BLOCKED,
    INCONCLUSIVE
}
