/*
 * Levels of breakout exhaustion; the detector assigns them by the score bands 0–24, 25–44, and 45
 * and up.
 */
package com.quameno.smarttrade.brain.breakout;

public enum BreakoutExhaustionState {
    HEALTHY,
    CAUTION,
    LAST_BREATH
}
