/*
 * Lists the states of a leftover asset or debt; the enum holds no rules for moving between them.
 */
package com.quameno.smarttrade.executor.model;

/**
 * State of a leftover asset or debt that could not be closed or repaid normally.
 */
public enum DustDebtState {
    NONE,
    DUST_ASSET_OPEN,
    DUST_DEBT_OPEN,
    MANUAL_REPAY_REQUIRED,
    WAITING_BALANCE_TOPUP,
    REPAY_TIME_BLOCKED,
    PARTIAL_REPAY_DONE
}
