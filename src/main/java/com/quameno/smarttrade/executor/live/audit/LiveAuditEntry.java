/*
 * Holds one immutable, validated audit record of a live-execution decision. Its constructor
 * requires a non-blank identifier set and event type and trims them. It also redacts
 * sensitive-looking reasons and rejects any entry that claims to be live, to have sent an order or
 * to have invoked the exchange adapter. Entries are normally built from a LiveAuditRequest through
 * from, which always stamps them RECORDED.
 */
package com.quameno.smarttrade.executor.live.audit;

import com.quameno.smarttrade.executor.live.EmergencyStopState;
import com.quameno.smarttrade.executor.live.LiveExecutionOrchestratorStatus;
import com.quameno.smarttrade.executor.preflight.OrderPreflightStatus;

import java.time.Instant;
import java.util.Locale;
import java.util.Objects;

public record LiveAuditEntry(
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
        String reason,
        LiveAuditStatus auditStatus
) {

    /**
     * The preflight, orchestrator and emergency stop status fields may be null. Only the
     * identifiers, event type, time and audit status are required.
     */
    public LiveAuditEntry {
        auditId = requireText(auditId, "auditId");
        executionId = requireText(executionId, "executionId");
        strategyId = requireText(strategyId, "strategyId");
        eventType = requireText(eventType, "eventType");
        occurredAt = Objects.requireNonNull(occurredAt, "occurredAt");
        reason = sanitizeReason(reason);
        auditStatus = Objects.requireNonNull(auditStatus, "auditStatus");

        // Any of the three activity flags set to true aborts construction, so every existing entry
        // has all three false.
        if (live) {
            throw new IllegalArgumentException("live audit entry must not be live in MVP");
        }
        if (orderSent) {
            throw new IllegalArgumentException("live audit entry must not send orders");
        }
        if (exchangeAdapterInvoked) {
            throw new IllegalArgumentException("live audit entry must not invoke exchange adapter");
        }

        live = false;
        orderSent = false;
        exchangeAdapterInvoked = false;
    }

    /**
     * Package-level factory used by LiveAuditWriter; it copies every request field and adds the
     * RECORDED status. The request has already trimmed its texts, so trimming them again here
     * changes nothing.
     */
    static LiveAuditEntry from(LiveAuditRequest request) {
        Objects.requireNonNull(request, "request");
        return new LiveAuditEntry(
                request.auditId(),
                request.executionId(),
                request.strategyId(),
                request.eventType(),
                request.preflightStatus(),
                request.orchestratorStatus(),
                request.emergencyStopState(),
                request.featureFlagEnabled(),
                request.humanReviewConfirmed(),
                request.live(),
                request.orderSent(),
                request.exchangeAdapterInvoked(),
                request.occurredAt(),
                request.reason(),
                LiveAuditStatus.RECORDED
        );
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    /**
     * Blank reasons become empty. The check is a case-insensitive substring match, so "Invalid
     * API_KEY" lowers to "invalid api_key" and the whole reason is replaced. Any word containing a
     * keyword, such as "tokens", is replaced the same way.
     */
    private static String sanitizeReason(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String trimmed = value.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.contains("secret")
                || lower.contains("credential")
                || lower.contains("password")
                || lower.contains("apikey")
                || lower.contains("api_key")
                || lower.contains("api-key")
                || lower.contains("token")) {
            return "REDACTED_SENSITIVE_DIAGNOSTIC";
        }
        return trimmed;
    }
}
