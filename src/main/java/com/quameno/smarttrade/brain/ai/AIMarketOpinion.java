/*
 * Stances a reply may take; parse accepts exact names only.
 */
package com.quameno.smarttrade.brain.ai;

public enum AIMarketOpinion {
    OPEN_BUY,
    OPEN_SELL,
    WAIT,
    REDUCE,
    CLOSE,
    NO_TRADE
}
