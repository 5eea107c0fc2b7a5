/*
 * Carries one order's result in normalized form; Lombok makes it immutable with getters, and
 * toBuilder copies an instance with chosen fields changed.
 */
package com.quameno.smarttrade.executor.model;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

/**
 * Immutable normalized order response.
 */
@Value
@Builder(toBuilder = true)
public class OrderResponse {
    String orderId;
    String clientOrderId;
    String symbol;
    String side;
    OrderStatus status;
    BigDecimal executedQty;
    BigDecimal averagePrice;
    BigDecimal execFee;
    String feeCurrency;
    String rawStatus;

    /**
     * Boxed Long, so it stays null when the builder never sets it.
     */
    Long executedAtEpochMillis;
}
