/*
 * Direction a breakout is judged in; NONE makes exhaustion detection return a clear result.
 */
package com.quameno.smarttrade.brain.breakout;

public enum BreakoutDirection {
    BULLISH,
    BEARISH,
    NONE
}
