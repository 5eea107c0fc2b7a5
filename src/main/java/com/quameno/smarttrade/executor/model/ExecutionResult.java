/*
 * Holds the immutable, builder-made outcome of one execution attempt: trace id, whether an order
 * went out, the order id and status, a message and the time. The skipped and failure factories
 * build the not-executed outcomes.
 */
package com.quameno.smarttrade.executor.model;

import java.time.Instant;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ExecutionResult {
    String traceId;
    boolean executed;
    String orderId;
    OrderStatus status;
    String message;
    Instant timestamp;

    /**
     * Nothing was sent to the exchange: the attempt is not executed and its status is CANCELED.
     */
    public static ExecutionResult skipped(String traceId, String message) {
        return notExecuted(traceId, OrderStatus.CANCELED, message);
    }

    /**
     * The attempt failed or was refused: it is not executed and its status is REJECTED.
     */
    public static ExecutionResult failure(String traceId, String message) {
        return notExecuted(traceId, OrderStatus.REJECTED, message);
    }

    private static ExecutionResult notExecuted(String traceId, OrderStatus status, String message) {
        return ExecutionResult.builder()
                .traceId(traceId)
                .executed(false)
                .status(status)
                .message(message)
                .timestamp(Instant.now())
                .build();
    }
}
