/*
 * Possible orchestration outcomes; only READY_FOR_MICRO_LIVE means every gate passed.
 */
package com.quameno.smarttrade.executor.live;

public enum LiveExecutionOrchestratorStatus {
    DISABLED,
    BLOCKED,
    INCONCLUSIVE,
    READY_FOR_MICRO_LIVE
}
