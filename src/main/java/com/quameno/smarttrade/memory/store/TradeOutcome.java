/*
 * Trade result. OPEN marks trades that the snapshot totals and loss streak skip.
 */
package com.quameno.smarttrade.memory.store;

public enum TradeOutcome {
    OPEN,
    WIN,
    LOSS,
    BREAKEVEN
}
