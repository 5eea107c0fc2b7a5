/*
 * Stages of a margin operation, from borrowing through order submission and fill to repayment and
 * completion, plus orphan-liability, recovery and failure states that branch off the main path.
 */
package com.quameno.smarttrade.executor.model;

public enum MarginOperationStep {
    INIT,
    BORROW_REQUESTED,
    BORROW_CONFIRMED,
    ORDER_SUBMITTED,
    ORDER_PENDING_CONFIRMATION,
    ORDER_PARTIALLY_FILLED,
    ORDER_FILLED,
    ORPHAN_LIABILITY,
    LIABILITY_RECOVERED,
    REPAY_REQUESTED,
    REPAY_PARTIALLY_CONFIRMED,
    REPAY_CONFIRMED,
    REPAY_COOLDOWN_PENDING,
    COMPLETED,
    RECOVERY_SUPERSEDED_BY_LIVE_STATE,
    RECOVERY_WAITING_REPAY,
    RECOVERY_IN_PROGRESS,
    RECOVERY_RESOLVED,
    FAILED_RECOVERABLE,
    FAILED_MANUAL_INTERVENTION
}
