/*
 * Outcome of a consensus: buy, sell, neutral or conflict.
 */
package com.quameno.smarttrade.brain.context;

public enum ConsensusDirection {
    BUY,
    SELL,
    NEUTRAL,
    CONFLICT
}
