/*
 * Immutable record of one paper order: the requested price, quantity and notional, plus status,
 * mode flags, reason and creation time.
 */
package com.quameno.smarttrade.paper.execution;

import com.quameno.smarttrade.core.strategy.TradeSignalAction;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Objects;

public record PaperOrder(
        String orderId,
        String strategyId,
        String symbol,
        TradeSignalAction action,
        BigDecimal requestedPrice,
        BigDecimal requestedQuantity,
        BigDecimal requestedNotional,
        PaperOrderStatus status,
        boolean simulated,
        boolean live,
        boolean orderSent,
        boolean exchangeAdapterInvoked,
        String reason,
        Instant createdAt
) {

    /**
     * Ids, strategy and symbol must be non-blank and are trimmed, and action, status and createdAt
     * must be non-null. Null amounts become zero and lose trailing zeros. A null reason becomes
     * empty text, and the flags are kept as given.
     */
    public PaperOrder {
        orderId = requireText(orderId, "orderId");
        strategyId = requireText(strategyId, "strategyId");
        symbol = requireText(symbol, "symbol");
        action = Objects.requireNonNull(action, "action");
        requestedPrice = amount(requestedPrice);
        requestedQuantity = amount(requestedQuantity);
        requestedNotional = amount(requestedNotional);
        status = Objects.requireNonNull(status, "status");
        reason = reason == null ? "" : reason.trim();
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
    }

    /**
     * Throws IllegalArgumentException naming the field, so bad input fails at construction.
     */
    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    private static BigDecimal amount(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.stripTrailingZeros();
    }
}
