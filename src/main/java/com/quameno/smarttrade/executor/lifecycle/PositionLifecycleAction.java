/*
 * Lists position lifecycle actions, from starter and adds through trail, close and hold.
 */
package com.quameno.smarttrade.executor.lifecycle;

public enum PositionLifecycleAction {
    STARTER,
    PROTECTED,
    ADD_1,
    ADD_2,
    BREAKEVEN,
    REDUCE,
    TRAIL,
    CLOSE,
    HOLD
}
