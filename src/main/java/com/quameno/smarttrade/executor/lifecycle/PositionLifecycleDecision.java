/*
 * Immutable decision for one position, pairing an action with confidence, fraction, stop loss and
 * reason; Lombok generates getters, equality and a builder, and hold() gives the default outcome.
 */
package com.quameno.smarttrade.executor.lifecycle;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public final class PositionLifecycleDecision {

    private final PositionLifecycleAction action;
    private final BigDecimal confidence;
    private final BigDecimal recommendedFraction;
    private final BigDecimal updatedStopLoss;
    private final String reason;

    public static PositionLifecycleDecision hold(String reason) {
        // Leaves updatedStopLoss null; the fraction is zero at scale 2, so it reads 0.00, matching
        // the 0.50 confidence.
        return PositionLifecycleDecision.builder()
                .action(PositionLifecycleAction.HOLD)
                .confidence(new BigDecimal("0.50"))
                .recommendedFraction(BigDecimal.ZERO.setScale(2))
                .reason(reason)
                .build();
    }
}
