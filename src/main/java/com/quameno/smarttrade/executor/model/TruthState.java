/*
 * The verdict on a position's truth: flat, a normal position, a liability-backed short, debt or
 * dust-debt recovery, a desync needing reconciliation, a critical unclosable position, or unknown.
 */
package com.quameno.smarttrade.executor.model;

public enum TruthState {
    FLAT_CLEAR,
    NORMAL_POSITION,
    LIABILITY_BACKED_SHORT,
    LIABILITY_ONLY_RECOVERY,
    DUST_DEBT_RECOVERY,
    DESYNC_REQUIRES_RECONCILIATION,
    CRITICAL_UNCLOSABLE_POSITION,
    UNKNOWN
}
