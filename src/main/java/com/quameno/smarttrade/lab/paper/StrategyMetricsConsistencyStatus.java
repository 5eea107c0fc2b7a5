/*
 * Consistency labels for strategy metrics, copied into each comparison ranking item.
 */
package com.quameno.smarttrade.lab.paper;

public enum StrategyMetricsConsistencyStatus {
    INSUFFICIENT_DATA,
    CONSISTENT,
    MIXED,
    WEAK
}
