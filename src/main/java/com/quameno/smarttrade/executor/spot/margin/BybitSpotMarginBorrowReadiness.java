/*
 * Lombok makes this an immutable value with getters and a builder. It bundles a borrow-readiness
 * verdict for one coin with error details and the Bybit state snapshots behind that verdict.
 */
package com.quameno.smarttrade.executor.spot.margin;

import com.quameno.smarttrade.executor.model.BorrowRules;
import com.quameno.smarttrade.executor.model.TruthLevel;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class BybitSpotMarginBorrowReadiness {
    String coin;
    BybitSpotMarginBorrowReadinessStatus status;
    boolean ready;
    String reason;
    String failingEndpoint;
    /**
     * These boxed integers stay null when the builder does not set them.
     */
    Integer httpStatusCode;
    Integer retCode;
    String retMsg;
    BigDecimal maxBorrowable;
    BorrowRules borrowRules;
    TruthLevel truthLevel;

    BybitSpotMarginStateDto spotMarginStatus;
    BybitSpotMarginCurrencyDataDto currencyCapability;
    BybitSpotMarginCoinStateDto coinState;
    Map<String, String> fieldAudit;
}
