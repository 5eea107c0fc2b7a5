/*
 * Immutable summary of one Strategy's pre-Live review: its identity and flags, whether any item
 * blocks or needs acknowledgement, and the findings themselves. The constructor turns a null item
 * list into an empty list and otherwise stores an unmodifiable copy.
 */
package com.quameno.smarttrade.readiness;

import com.quameno.smarttrade.data.strategy.StrategyStatus;

import java.util.List;

/**
 * Immutable, read-only review of one Strategy's readiness for a Live decision.
 * This value object carries no execution capability and does not bypass any gate.
 */
public record StrategyPreLiveReview(
        String strategyId,
        boolean legacyMode,
        StrategyStatus status,
        boolean runtimeEnabled,
        boolean liveEnabled,
        String adapter,
        boolean validatedForLive,
        boolean hasBlockingItems,
        boolean requiresAcknowledgement,
        List<PreLiveReadinessItem> items) {
    public StrategyPreLiveReview {
        items = items == null ? List.of() : List.copyOf(items);
    }
}
