/*
 * The RSI treatments compared in the study; each name() string becomes a key in the report's
 * variant map.
 */
package com.quameno.smarttrade.validation;

public enum SellRsiStructuralStudyVariant {
    SELL_RSI_CURRENT_BASELINE,
    SELL_RSI_DISABLED_SHADOW,
    SELL_RSI_SLOPE_BEARISH,
    SELL_RSI_RELATIVE_WEAKNESS,
    SELL_RSI_OVERBOUGHT_REJECTION,
    SELL_RSI_EXTREME_ONLY_VETO,
    SELL_NO_RSI_STRUCTURE_VWAP_EMA_ONLY
}
