/*
 * Immutable order description handed to execution; toBuilder lets callers copy a request and
 * change only selected fields.
 */
package com.quameno.smarttrade.executor.model;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
public class OrderRequest {
    String marketUnit;
    String traceId;
    String symbol;
    SignalType side;
    BigDecimal quantity;
    BigDecimal price;
    BigDecimal triggerPrice;
    BigDecimal stopLoss;
    BigDecimal takeProfit;
    /**
     * Order type, filter and time in force are plain strings, so nothing here restricts their
     * values.
     */
    String orderType;
    String orderFilter;
    String timeInForce;
    String clientOrderId;
    boolean marginBorrowEnabled;
    ExecutableOrderPlan executableOrderPlan;
}
