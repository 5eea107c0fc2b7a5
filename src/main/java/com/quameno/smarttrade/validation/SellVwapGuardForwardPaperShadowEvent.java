/*
 * One logged event of the forward paper shadow run, numbered by sequence and tied to a candidate
 * and trade, with side, price, reason, PnL, fee ratio and the executorTouched and orderSent flags.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.time.Instant;

public record SellVwapGuardForwardPaperShadowEvent(
        long sequence,
        Instant timestamp,
        String eventType,
        String candidateId,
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
