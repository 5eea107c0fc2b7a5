/*
 * Carries a caller's description of one audit event to LiveAuditWriter, normalising its text but
 * leaving its flags unjudged.
 */
package com.quameno.smarttrade.executor.live.audit;

import com.quameno.smarttrade.executor.live.EmergencyStopState;
import com.quameno.smarttrade.executor.live.LiveExecutionOrchestratorStatus;
import com.quameno.smarttrade.executor.preflight.OrderPreflightStatus;

import java.time.Instant;
import java.util.Objects;

public record LiveAuditRequest(
        String auditId,
        String executionId,
        String strategyId,
        String eventType,
        OrderPreflightStatus preflightStatus,
        LiveExecutionOrchestratorStatus orchestratorStatus,
        EmergencyStopState emergencyStopState,
        boolean featureFlagEnabled,
        boolean humanReviewConfirmed,
        boolean live,
        boolean orderSent,
        boolean exchangeAdapterInvoked,
        Instant occurredAt,
        String reason
) {

    /**
     * Identifiers and event type must be non-blank and are trimmed, occurredAt is required, and a
     * missing or blank reason becomes empty. Status fields may be null. The live, orderSent and
     * exchangeAdapterInvoked flags are kept as given; LiveAuditWriter and LiveAuditEntry reject
     * them when true.
     */
    public LiveAuditRequest {
        auditId = requireText(auditId, "auditId");
        executionId = requireText(executionId, "executionId");
        strategyId = requireText(strategyId, "strategyId");
        eventType = requireText(eventType, "eventType");
        occurredAt = Objects.requireNonNull(occurredAt, "occurredAt");
        reason = defaultText(reason);
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    private static String defaultText(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.trim();
    }
}
