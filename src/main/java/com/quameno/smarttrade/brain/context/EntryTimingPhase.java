/*
 * Breakout stages derived from breakout age, expansion age and the latest candle's shape.
 */
package com.quameno.smarttrade.brain.context;

public enum EntryTimingPhase {
    PRE_BREAKOUT,
    BREAKOUT_CONFIRMATION,
    EARLY_EXPANSION,
    MID_EXPANSION,
    LATE_EXPANSION,
    EXHAUSTION,
    NO_SETUP
}
