/*
 * Immutable Lombok value holding the outcome of a borrow readiness check for one coin. It carries
 * a status and a ready flag, details of a failing endpoint call, and borrow limits. toBuilder
 * copies a result so that some fields can be changed.
 */
package com.quameno.smarttrade.risk;

import com.quameno.smarttrade.executor.model.BorrowRules;
import com.quameno.smarttrade.executor.model.SpotBorrowCheckResult;
import com.quameno.smarttrade.executor.model.TruthLevel;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
public class BorrowReadinessResult {
    String coin;
    BorrowReadinessStatus status;
    /**
     * Stored apart from status; nothing in this class keeps the two consistent.
     */
    boolean ready;
    String reason;
    String failingEndpoint;
    /**
     * Boxed so that absent HTTP or return codes can be null.
     */
    Integer httpStatusCode;
    Integer retCode;
    String retMsg;
    BigDecimal maxBorrowable;
    BorrowRules borrowRules;
    BigDecimal maxTradeQty;
    BigDecimal maxTradeAmount;
    String borrowCheckSourceVersion;
    SpotBorrowCheckResult borrowCheckResult;
    TruthLevel truthLevel;
}
