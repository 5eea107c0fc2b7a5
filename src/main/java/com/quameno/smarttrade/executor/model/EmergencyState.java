/*
 * Lists the stages of an emergency close; the enum itself enforces no order between the stages.
 */
package com.quameno.smarttrade.executor.model;

/**
 * Stage of an emergency close.
 */
public enum EmergencyState {
    NONE,
    EMERGENCY_CLOSE_STARTED,
    RETRY_WITHOUT_BUFFER,
    SYNC_STATE,
    PARTIAL_MAX,
    BORROW_EMERGENCY,
    PAUSE_NEW_ENTRIES,
    CRITICAL_UNCLOSABLE_POSITION,
    DUST_OR_RESIDUAL_RECOVERY
}
