/*
 * Immutable borrowing-availability snapshot, built through a Lombok builder, whose single method
 * derives one classification from, in order of precedence, an explicit value, the status text, the
 * truth level and the supported flag.
 */
package com.quameno.smarttrade.executor.model;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * Snapshot of margin borrowing availability.
 * <p>
 * {@code baseClassification} and {@code quoteClassification} hold separate
 * classifications for the base and the quote side.
 */
@Value
@Builder
public class BorrowingStatus {

    boolean supported;
    boolean available;
    boolean confirmed;
    BorrowingStatusClassification classification;
    BorrowingStatusClassification stateClassification;
    BorrowingStatusClassification baseClassification;
    BorrowingStatusClassification quoteClassification;
    String status;
    String source;
    String reason;
    String stateReason;
    String baseReason;
    String quoteReason;
    BigDecimal maxBorrowableBase;
    BigDecimal maxBorrowableQuote;
    TruthLevel truthLevel;
    String rawSourceVersion;
    Map<String, String> fieldAudit;

    /**
     * Resolve the classification considering structural fields and normalized status.
     */
    public BorrowingStatusClassification resolvedClassification() {
        // An explicitly set classification always wins, even over an ERROR status.
        if (classification != null) {
            return classification;
        }
        // Status matching ignores case, and a null status matches none of these checks.
        if ("ERROR".equalsIgnoreCase(status)) {
            return BorrowingStatusClassification.ERROR;
        }
        if ("INCONCLUSIVE".equalsIgnoreCase(status) || "UNKNOWN".equalsIgnoreCase(status)) {
            return BorrowingStatusClassification.INCONCLUSIVE;
        }
        // Only exchange-confirmed data can yield CONFIRMED_ENABLED; for example supported=true
        // with any other or null truth level falls through to INCONCLUSIVE.
        if (truthLevel == TruthLevel.EXCHANGE_CONFIRMED) {
            return supported ? BorrowingStatusClassification.CONFIRMED_ENABLED : BorrowingStatusClassification.CONFIRMED_DISABLED;
        }
        // Unconfirmed unsupported data is still reported as CONFIRMED_DISABLED.
        return supported
                ? BorrowingStatusClassification.INCONCLUSIVE
                : BorrowingStatusClassification.CONFIRMED_DISABLED;
    }
}
