/*
 * Entry timing variants that move-capture samples are tagged and grouped by.
 */
package com.quameno.smarttrade.validation;

public enum StructuralScalpEntryVariant {
    CONFIRMED,
    EARLY_ONE_CANDLE,
    PRE_CONFIRMATION_RETEST_PROBE,
    FAST_EXPANSION_RETEST_SHADOW
}
