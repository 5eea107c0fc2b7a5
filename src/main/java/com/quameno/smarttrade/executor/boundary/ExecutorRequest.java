/*
 * Bundles what an executor boundary needs to judge one request: an id, the strategy descriptor,
 * the trade signal, the execution configuration and the request time. The constructor only checks
 * that each part is present and trims the id. Consistency between descriptor, signal and
 * configuration is left to the boundary, which reports it as blockers.
 */
package com.quameno.smarttrade.executor.boundary;

import com.quameno.smarttrade.core.strategy.TradeSignal;
import com.quameno.smarttrade.data.strategy.StrategyDescriptor;

import java.time.Instant;
import java.util.Objects;

/**
 * Requete d'entree stable vers la future couche executor.
 *
 * Cette requete n'est jamais transmise a un adapter, broker ou service live.
 *
 * - no trading execution here
 * - no Bybit Adapter
 * - no Live execution
 */
public record ExecutorRequest(
        String requestId,
        StrategyDescriptor strategyDescriptor,
        TradeSignal tradeSignal,
        ExecutionConfiguration executionConfiguration,
        Instant requestedAt
) {

    public ExecutorRequest {
        requestId = requireText(requestId, "requestId");
        strategyDescriptor = Objects.requireNonNull(strategyDescriptor, "strategyDescriptor must not be null");
        tradeSignal = Objects.requireNonNull(tradeSignal, "tradeSignal must not be null");
        executionConfiguration = Objects.requireNonNull(executionConfiguration, "executionConfiguration must not be null");
        requestedAt = Objects.requireNonNull(requestedAt, "requestedAt must not be null");
    }

    /**
     * Taken from the descriptor, not the trade signal; the signal's strategy id may differ until
     * BybitExecutorBoundary compares the two.
     */
    public String strategyId() {
        return strategyDescriptor.id();
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }

        return value.trim();
    }
}
