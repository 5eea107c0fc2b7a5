/*
 * Three strategy profiles; replayTimeframe maps them to 5m, 60m and 240m.
 */
package com.quameno.smarttrade.config;

public enum StrategyProfile {
    SCALP_5M,
    DAYTRADE_1H,
    SWING_4H
}
