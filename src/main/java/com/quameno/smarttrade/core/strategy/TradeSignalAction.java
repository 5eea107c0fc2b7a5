/*
 * Fixed set of actions a signal producer can hand to execution components.
 */
package com.quameno.smarttrade.core.strategy;

/**
 * Action contract between a strategy/runtime signal producer and execution components.
 */
public enum TradeSignalAction {
    BUY,
    SELL,
    HOLD,
    CLOSE_POSITION
}
