/*
 * The six guard configurations compared out of sample; each name() keys the inner maps of the
 * window grid.
 */
package com.quameno.smarttrade.validation;

public enum SellVwapDistanceGuardOutOfSampleVariant {
    SELL_5M_CURRENT_BLOCKED_BASELINE,
    SELL_5M_RSI_DISABLED_NO_GUARD,
    SELL_5M_VWAP_DISTANCE_GUARD,
    SELL_5M_VWAP_DISTANCE_GUARD_MICRO_PROBE_25,
    SELL_5M_VWAP_DISTANCE_GUARD_MICRO_PROBE_33,
    SELL_5M_VWAP_DISTANCE_GUARD_STRICT
}
