/*
 * Four timing grades for a hybrid entry, from EARLY to VERY_LATE.
 */
package com.quameno.smarttrade.validation;

public enum HybridEntryTimingQuality {
    EARLY,
    ACCEPTABLE,
    LATE,
    VERY_LATE
}
