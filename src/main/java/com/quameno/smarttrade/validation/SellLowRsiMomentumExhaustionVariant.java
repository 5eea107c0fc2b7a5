/*
 * Names the study's filter variants. StudyReport.empty walks them in declaration order, so
 * reordering them changes the report's key order.
 */
package com.quameno.smarttrade.validation;

public enum SellLowRsiMomentumExhaustionVariant {
    SELL_LOW_RSI_ALLOW_ALL_BASELINE,
    SELL_LOW_RSI_MOMENTUM_STRUCTURE,
    SELL_LOW_RSI_EXHAUSTION_VETO,
    SELL_LOW_RSI_MOMENTUM_PLUS_EXHAUSTION_VETO,
    SELL_LOW_RSI_VWAP_DISTANCE_GUARD,
    SELL_LOW_RSI_VOLUME_CLIMAX_GUARD
}
