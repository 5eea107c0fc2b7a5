/*
 * Reports whether a coin can be borrowed, given a trace id. The six-argument overload lets
 * implementations use symbol, side, quantity and price, but by default it drops them and calls the
 * two-argument method.
 */
package com.quameno.smarttrade.risk;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;

public interface BorrowReadinessProvider {

    BorrowReadinessResult getBorrowReadiness(String coin, String traceId);

    default BorrowReadinessResult getBorrowReadiness(
            String coin,
            String traceId,
            String symbol,
            SignalType side,
            BigDecimal requestedQty,
            BigDecimal referencePrice
    ) {
        return getBorrowReadiness(coin, traceId);
    }
}
