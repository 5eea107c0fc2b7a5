/*
 * Rule under which a position is closed, carried in PositionAction.closePolicy.
 */
package com.quameno.smarttrade.executor.model;

public enum PositionClosePolicy {
    HARD_STOP_LOSS,
    HARD_TAKE_PROFIT,
    TRAILING_STOP,
    AI_CLOSE,
    MANUAL_CLOSE,
    LIABILITY_RECOVERY_ONLY
}
