/*
 * Immutable signal a strategy hands to execution components: the strategy, symbol and timeframe,
 * the action with its reason text and code, the time it was produced, and free metadata.
 */
package com.quameno.smarttrade.core.strategy;

import java.time.Instant;
import java.util.Map;

public record TradeSignal(
        String strategyId,
        String symbol,
        String timeframe,
        TradeSignalAction action,
        String reason,
        String reasonCode,
        Instant timestamp,
        Map<String, Object> metadata
) {
}
