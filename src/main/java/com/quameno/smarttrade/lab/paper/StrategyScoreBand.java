/*
 * Score bands, ordered from no evidence through weakest to strongest.
 */
package com.quameno.smarttrade.lab.paper;

public enum StrategyScoreBand {
    INSUFFICIENT_DATA,
    WEAK,
    MODERATE,
    STRONG
}
