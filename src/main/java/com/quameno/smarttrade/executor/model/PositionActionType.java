/*
 * PositionAction.requiresExecution treats every constant except HOLD, MAINTAIN_NO_ADD,
 * TIGHTEN_STOP and TRAILING_ADJUST as order-placing.
 */
package com.quameno.smarttrade.executor.model;

public enum PositionActionType {
    HOLD,
    MAINTAIN_NO_ADD,
    SCALE_IN,
    REDUCE,
    COVER,
    REVERSE,
    RECOVERY,
    TIGHTEN_STOP,
    TRAILING_ADJUST,
    CLOSE_PARTIAL,
    CLOSE_FULL,
    OPEN
}
