package com.quameno.smarttrade.brain.context;

/**
 * Fixed set of market regime labels that context code can carry.
 */
public enum MarketRegime {
    TRENDING,
    CHOPPY,
    EXPANDING,
    REVERSING,
    UNKNOWN
}
