/*
 * Categories a margin recovery check can assign to an outstanding liability.
 */
package com.quameno.smarttrade.executor.model;

public enum MarginRecoveryClassification {
    CLEAR,
    REAL_DEBT,
    DUST_EXPOSURE,
    TEMP_SYNC_DIVERGENCE,
    REPAY_COOLDOWN,
    WAITING_FOR_REPAY_BALANCE
}
