/*
 * Labels for exhaustion conditions; no thresholds or logic live here.
 */
package com.quameno.smarttrade.validation;

public enum StructuralScalpExhaustionFlag {
    GIANT_CANDLE,
    RSI_EXTREME,
    VWAP_EXTENSION,
    EMA_EXTENSION,
    VOLUME_CLIMAX,
    LAST_BREATH,
    VERY_LATE_ENTRY,
    OPPOSITE_WICK
}
