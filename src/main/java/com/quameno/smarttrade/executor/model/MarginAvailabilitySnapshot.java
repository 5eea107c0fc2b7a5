/*
 * Immutable snapshot of margin and borrowing availability, with per-scope classifications, reasons
 * and a field audit map; Lombok generates getters, a copying builder and Jackson deserialization
 * through that builder, while resolvedClassification derives a classification when none was set.
 */
package com.quameno.smarttrade.executor.model;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Builder(toBuilder = true)
@Jacksonized
@Value
public class MarginAvailabilitySnapshot {
    boolean marginEnabled;
    boolean borrowingAvailable;
    BigDecimal maxBorrowableBase;
    BigDecimal maxBorrowableQuote;
    BorrowingStatusClassification classification;
    BorrowingStatusClassification stateClassification;
    BorrowingStatusClassification baseClassification;
    BorrowingStatusClassification quoteClassification;
    TruthLevel truthLevel;
    String rawSourceVersion;
    String reason;
    String stateReason;
    String baseReason;
    String quoteReason;
    Map<String, String> fieldAudit;

    public BorrowingStatusClassification resolvedClassification() {
        if (classification != null) {
            return classification;
        }
        // Only exchange-confirmed truth yields a confirmed state, picked by marginEnabled;
        // confirmed with marginEnabled false gives CONFIRMED_DISABLED.
        if (truthLevel == TruthLevel.EXCHANGE_CONFIRMED) {
            return marginEnabled
                    ? BorrowingStatusClassification.CONFIRMED_ENABLED
                    : BorrowingStatusClassification.CONFIRMED_DISABLED;
        }
        if (truthLevel == TruthLevel.UNKNOWN) {
            return BorrowingStatusClassification.ERROR;
        }
        // Every other truth level, including a null one, ends here.
        return BorrowingStatusClassification.INCONCLUSIVE;
    }
}
