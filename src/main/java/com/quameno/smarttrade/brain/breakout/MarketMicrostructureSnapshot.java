/*
 * Holds the microstructure ratios for one signal candle; its compact constructor normalises every
 * field, so each instance keeps the same ranges whoever builds it.
 */
package com.quameno.smarttrade.brain.breakout;

import java.math.BigDecimal;
import java.util.List;

public record MarketMicrostructureSnapshot(
        BigDecimal signalPrice,
        BigDecimal volumeRatio,
        BigDecimal rangeExpansionRatio,
        BigDecimal directionalBodyRatio,
        BigDecimal directionalCloseLocation,
        BigDecimal directionalWickRatio,
        BigDecimal spreadPct,
        BigDecimal orderBookImbalance,
        int lookbackSamples,
        boolean orderBookAvailable,
        List<String> warnings) {

    public MarketMicrostructureSnapshot {
        signalPrice = BreakoutMath.nonNegative(signalPrice);
        volumeRatio = BreakoutMath.nonNegative(volumeRatio);
        rangeExpansionRatio = BreakoutMath.nonNegative(rangeExpansionRatio);
        // Body ratio and close location go through unit, unlike the unbounded ratios around them,
        // since both are fractions of the candle range.
        directionalBodyRatio = BreakoutMath.unit(directionalBodyRatio);
        directionalCloseLocation = BreakoutMath.unit(directionalCloseLocation);
        directionalWickRatio = BreakoutMath.nonNegative(directionalWickRatio);
        spreadPct = BreakoutMath.nonNegative(spreadPct);
        // Imbalance is held in -1..1, the range bookMetrics produces.
        orderBookImbalance = BreakoutMath.clamp(BreakoutMath.value(orderBookImbalance),
                BigDecimal.ONE.negate(), BigDecimal.ONE);
        lookbackSamples = Math.max(0, lookbackSamples);
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // reach the snapshot; null becomes an empty list.
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
    }
}
