/*
 * Lifecycle states a position can be in: open, recovery only, or closed.
 */
package com.quameno.smarttrade.executor.model;

public enum PositionStatus {
    OPEN,
    RECOVERY_ONLY,
    CLOSED
}
