/*
 * Immutable outcome of one sandbox execution, whose compact constructor validates and normalizes
 * every argument. Required text fields are trimmed and rejected when null or blank, and the
 * sandbox, live, exchangeAdapterInvoked and orderSent flags are overwritten so that no instance
 * can ever claim a live run or a sent order.
 */
package com.quameno.smarttrade.executor.sandbox;

import com.quameno.smarttrade.core.strategy.TradeSignalAction;
import com.quameno.smarttrade.executor.boundary.ExecutorBoundaryStatus;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record SandboxExecutionResult(
        String executionId,
        String requestId,
        String strategyId,
        String signalReference,
        String exchange,
        boolean sandbox,
        boolean live,
        SandboxExecutionStatus status,
        String reason,
        Instant createdAt,
        Instant executedAt,
        TradeSignalAction side,
        String symbol,
        BigDecimal quantity,
        BigDecimal notional,
        BigDecimal price,
        String executionMode,
        ExecutorBoundaryStatus boundaryStatus,
        List<String> boundaryReasons,
        List<String> boundaryBlockers,
        boolean exchangeAdapterInvoked,
        boolean orderSent) {

    /**
     * Quantity, notional and price are not checked and may be null; every other non-list field is
     * required.
     */
    public SandboxExecutionResult {
        executionId = requireText(executionId, "executionId");
        requestId = requireText(requestId, "requestId");
        strategyId = requireText(strategyId, "strategyId");
        signalReference = requireText(signalReference, "signalReference");
        exchange = requireText(exchange, "exchange");
        // Caller-supplied flag values are ignored here: sandbox is always true, live always false.
        sandbox = true;
        live = false;
        status = Objects.requireNonNull(status, "status must not be null");
        reason = requireText(reason, "reason");
        createdAt = Objects.requireNonNull(createdAt, "createdAt must not be null");
        executedAt = Objects.requireNonNull(executedAt, "executedAt must not be null");
        side = Objects.requireNonNull(side, "side must not be null");
        symbol = requireText(symbol, "symbol");
        executionMode = requireText(executionMode, "executionMode");
        boundaryStatus = Objects.requireNonNull(boundaryStatus, "boundaryStatus must not be null");
        // A null list becomes empty and a non-null list is replaced by an unmodifiable copy, so
        // later changes to the caller's list do not reach the record.
        boundaryReasons = boundaryReasons == null ? List.of() : List.copyOf(boundaryReasons);
        boundaryBlockers = boundaryBlockers == null ? List.of() : List.copyOf(boundaryBlockers);
        exchangeAdapterInvoked = false;
        orderSent = false;
    }

    /**
     * Returns the trimmed value, e.g. " BTCUSDT " becomes "BTCUSDT"; null or whitespace-only input
     * throws IllegalArgumentException naming the field.
     */
    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }
}
