/*
 * Records one accepted shadow signal: its id, source candidate, time, side, timeframe, price,
 * strategy label and acceptance reason.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.time.Instant;

public record ShadowSignal(
        String signalId,
        String candidateId,
        Instant timestamp,
        SignalType side,
        String timeframe,
        BigDecimal price,
        String strategy,
        String reason
) {
}
