/*
 * Regime labels that the shadow audit groups and compares candidates by.
 */
package com.quameno.smarttrade.validation;

public enum MarketRegimeLabel {
    DEAD_MARKET,
    CHOPPY,
    COMPRESSED,
    EXPANSION_BURST,
    TREND_EXPANSION,
    MEAN_REVERSION,
    VOLATILITY_COLLAPSE,
    UNKNOWN
}
