/*
 * Holds one sequenced log entry; ids, side and PnL fields are null when the event type has none,
 * and the two flags record executor or order activity.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.time.Instant;

public record ShadowTradeEvent(
        long sequence,
        Instant timestamp,
        String eventType,
        String candidateId,
        String signalId,
        String tradeId,
        SignalType side,
        BigDecimal price,
        String reason,
        BigDecimal netPnl,
        BigDecimal feeRatio,
        boolean executorTouched,
        boolean orderSent
) {
}
