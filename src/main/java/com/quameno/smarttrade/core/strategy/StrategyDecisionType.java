/*
 * Possible outcomes of an adapter evaluation; the signal mapper turns every one except ERROR into
 * a trade signal action.
 */
package com.quameno.smarttrade.core.strategy;

public enum StrategyDecisionType {
    OBSERVE_ONLY,
    NO_TRADE,
    OPEN_LONG,
    OPEN_SHORT,
    CLOSE_POSITION,
    ERROR
}
