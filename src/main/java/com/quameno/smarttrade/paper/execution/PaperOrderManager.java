/*
 * Creates a single paper order that is already FILLED, deriving its quantity from requested
 * notional and price.
 */
package com.quameno.smarttrade.paper.execution;

import com.quameno.smarttrade.core.strategy.TradeSignalAction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;

public final class PaperOrderManager {

    private static final int QUANTITY_SCALE = 8;

    public PaperOrder createFilledPaperOrder(
            String sessionId,
            String strategyId,
            String symbol,
            TradeSignalAction action,
            BigDecimal requestedPrice,
            BigDecimal requestedNotional,
            Instant createdAt
    ) {
        // Quantity is notional ÷ price, rounded HALF_UP to 8 decimals. Notional 10 at price 3
        // gives 3.33333333, and 100 at 100 gives 1. A zero price throws ArithmeticException.
        BigDecimal quantity = requestedNotional
                .divide(requestedPrice, QUANTITY_SCALE, RoundingMode.HALF_UP)
                .stripTrailingZeros();
        // The id ends in a fixed 000001, so ids stay distinct only while a session has one order.
        return new PaperOrder(
                "paper-order-" + sessionId + "-000001",
                strategyId,
                symbol,
                action,
                requestedPrice,
                quantity,
                requestedNotional,
                PaperOrderStatus.FILLED,
                true,
                false,
                false,
                false,
                "Paper order created for local simulated execution only.",
                createdAt
        );
    }
}
