/*
 * Three outcomes of a sync: ok, corrected or failed.
 */
package com.quameno.smarttrade.executor.model;

public enum SyncOutcome {
    SYNC_OK,
    SYNC_CORRECTED,
    SYNC_FAILED
}
