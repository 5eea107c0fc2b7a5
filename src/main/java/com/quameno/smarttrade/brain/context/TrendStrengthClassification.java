/*
 * Trend score bands from weakest to strongest, assigned by score thresholds.
 */
package com.quameno.smarttrade.brain.context;

public enum TrendStrengthClassification {
    DEAD,
    WEAK,
    TRANSITIONAL,
    STRONG,
    EXPLOSIVE
}
