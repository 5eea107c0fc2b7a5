/*
 * Immutable record of one open paper position: side, quantity, entry and mark price, market value,
 * unrealized PnL and last update time.
 */
package com.quameno.smarttrade.paper.execution;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Objects;

public record PaperPosition(
        String positionId,
        String symbol,
        String side,
        BigDecimal quantity,
        BigDecimal averageEntryPrice,
        BigDecimal markPrice,
        BigDecimal marketValue,
        BigDecimal unrealizedPnl,
        Instant updatedAt
) {

    /**
     * Id, symbol and side must be non-blank and are trimmed, and updatedAt must be non-null. Null
     * amounts become zero and every amount loses trailing zeros.
     */
    public PaperPosition {
        positionId = requireText(positionId, "positionId");
        symbol = requireText(symbol, "symbol");
        side = requireText(side, "side");
        quantity = amount(quantity);
        averageEntryPrice = amount(averageEntryPrice);
        markPrice = amount(markPrice);
        marketValue = amount(marketValue);
        unrealizedPnl = amount(unrealizedPnl);
        updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    /**
     * Stripping trailing zeros stores 102.00 as 102, the same form used across the session
     * records.
     */
    private static BigDecimal amount(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.stripTrailingZeros();
    }
}
