/*
 * Entry styles that the analyzer's timingMode picks from breakout, pullback and continuation
 * flags.
 */
package com.quameno.smarttrade.brain.context;

public enum EntryTimingMode {
    BREAKOUT_IMMEDIATE,
    BREAKOUT_CLOSE_CONFIRMATION,
    FIRST_PULLBACK_AFTER_BREAKOUT,
    CONTINUATION_AFTER_PULLBACK
}
