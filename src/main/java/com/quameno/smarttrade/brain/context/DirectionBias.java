/*
 * Three-valued bias: bullish, bearish or neutral.
 */
package com.quameno.smarttrade.brain.context;

public enum DirectionBias {
    BULLISH,
    BEARISH,
    NEUTRAL
}
