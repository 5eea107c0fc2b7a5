/*
 * Input to LiveExecutionOrchestrator.orchestrate: the ids of the orchestration and execution, the
 * strategy, and the three gates it reads in order (feature flag, emergency stop result, order
 * preflight). Both ids are trimmed and must not be blank; strategyId becomes empty text when null
 * or blank; any gate may be null, which the orchestrator reports as INCONCLUSIVE.
 */
package com.quameno.smarttrade.executor.live;

import com.quameno.smarttrade.executor.preflight.OrderPreflightArtifact;

public record LiveExecutionOrchestratorRequest(
        String orchestrationId,
        String executionId,
        String strategyId,
        LiveExecutionFeatureFlag featureFlag,
        EmergencyStopResult emergencyStopResult,
        OrderPreflightArtifact preflightArtifact
) {

    public LiveExecutionOrchestratorRequest {
        orchestrationId = requireText(orchestrationId, "orchestrationId");
        executionId = requireText(executionId, "executionId");
        strategyId = strategyId == null || strategyId.isBlank() ? "" : strategyId.trim();
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }
}
