/*
 * Grades how late an entry is. A distance from the mean above 1.80 ATR or a candle-to-ATR ratio
 * above 2.00 is VERY_LATE; above 1.15 or 1.50 is LATE. Otherwise retest, support-edge and
 * resistance-edge locations are EARLY and everything else is ACCEPTABLE, so the stretch checks
 * always override location.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public class EntryTimingAnalyzer {

    public enum EntryTiming {
        EARLY,
        ACCEPTABLE,
        LATE,
        VERY_LATE
    }

    public EntryTiming classify(
            StructuralScalpContext context,
            EntryLocationClassifier.EntryLocation location,
            BigDecimal candleAtrRatio
    ) {
        if (context.distanceFromMeanAtr().compareTo(new BigDecimal("1.80")) > 0
                || candleAtrRatio.compareTo(new BigDecimal("2.00")) > 0) {
            return EntryTiming.VERY_LATE;
        }
        if (context.distanceFromMeanAtr().compareTo(new BigDecimal("1.15")) > 0
                || candleAtrRatio.compareTo(new BigDecimal("1.50")) > 0) {
            return EntryTiming.LATE;
        }
        if (location == EntryLocationClassifier.EntryLocation.RETEST_ZONE
                || location == EntryLocationClassifier.EntryLocation.SUPPORT_EDGE
                || location == EntryLocationClassifier.EntryLocation.RESISTANCE_EDGE) {
            return EntryTiming.EARLY;
        }
        return EntryTiming.ACCEPTABLE;
    }
}
