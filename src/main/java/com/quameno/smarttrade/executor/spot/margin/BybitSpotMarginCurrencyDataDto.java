/*
 * Immutable record of one currency's spot margin borrowing limits and flags, filled through a
 * builder; the flexible and fixed borrow flags combine into one manual-borrowable check.
 */
package com.quameno.smarttrade.executor.spot.margin;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class BybitSpotMarginCurrencyDataDto {
    String currency;
    boolean flexibleManualBorrowable;
    boolean fixedManualBorrowable;
    BigDecimal minBorrowAmount;
    BigDecimal maxBorrowAmount;
    BigDecimal borrowStep;
    String rawSourceVersion;
    Map<String, String> fieldAudit;

    /**
     * True when either flexible or fixed manual borrowing is allowed.
     */
    public boolean isManualBorrowable() {
        return flexibleManualBorrowable || fixedManualBorrowable;
    }
}
