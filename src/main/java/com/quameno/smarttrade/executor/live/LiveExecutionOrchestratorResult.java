/*
 * Outcome of LiveExecutionOrchestrator.orchestrate: the ids, the preflight status when the
 * preflight gate was reached (else null), whether the feature flag was enabled, the orchestration
 * status and its reason. readyForMicroLive is true only for READY_FOR_MICRO_LIVE; live, orderSent
 * and exchangeAdapterInvoked are always false, since orchestration sends nothing.
 */
package com.quameno.smarttrade.executor.live;

import com.quameno.smarttrade.executor.preflight.OrderPreflightStatus;

import java.time.Instant;

public record LiveExecutionOrchestratorResult(
        String orchestrationId,
        String executionId,
        String strategyId,
        OrderPreflightStatus preflightStatus,
        boolean featureFlagEnabled,
        LiveExecutionOrchestratorStatus status,
        String reason,
        boolean readyForMicroLive,
        boolean live,
        boolean orderSent,
        boolean exchangeAdapterInvoked,
        Instant evaluatedAt
) {
}
