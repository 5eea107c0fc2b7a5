/*
 * Holds one immutable sandbox audit record: the decision statuses of a single execution, when it
 * occurred, an audit status and four safety flags. The compact constructor trims required text and
 * rejects blank values. laboratoryRunId, adapterName and reason fall back to an empty string
 * instead. Entries are built through from, which copies a SandboxAuditRequest field by field and
 * stamps it RECORDED.
 */
package com.quameno.smarttrade.executor.audit;

import java.time.Instant;
import java.util.Objects;

/**
 * Enregistrement immuable d'une decision sandbox Executor.
 *
 * - no trading execution here
 * - no Bybit Adapter
 * - no Live execution
 * - entries are immutable after creation
 */
public record SandboxAuditEntry(
        String auditId,
        String executionId,
        String strategyId,
        String laboratoryRunId,
        String executionMode,
        String targetExchange,
        String executorBoundaryStatus,
        String riskGuardStatus,
        String killSwitchStatus,
        String adapterName,
        String executionStatus,
        String reason,
        Instant occurredAt,
        SandboxAuditStatus auditStatus,
        boolean simulated,
        boolean live,
        boolean orderSent,
        boolean exchangeAdapterInvoked
) {

    /**
     * Required fields throw IllegalArgumentException when null or blank and are stored trimmed, so
     * " run-1 " becomes "run-1". occurredAt and auditStatus throw NullPointerException when null.
     * The four booleans are stored as given; SandboxAuditTrailArtifact and SandboxAuditWriter
     * check them, not this constructor.
     */
    public SandboxAuditEntry {
        auditId = requireText(auditId, "auditId");
        executionId = requireText(executionId, "executionId");
        strategyId = requireText(strategyId, "strategyId");
        // Optional field: null or whitespace-only input is stored as an empty string rather than
        // null, so readers never need a null check.
        laboratoryRunId = defaultText(laboratoryRunId);
        executionMode = requireText(executionMode, "executionMode");
        targetExchange = requireText(targetExchange, "targetExchange");
        executorBoundaryStatus = requireText(executorBoundaryStatus, "executorBoundaryStatus");
        riskGuardStatus = requireText(riskGuardStatus, "riskGuardStatus");
        killSwitchStatus = requireText(killSwitchStatus, "killSwitchStatus");
        adapterName = defaultText(adapterName);
        executionStatus = requireText(executionStatus, "executionStatus");
        reason = defaultText(reason);
        occurredAt = Objects.requireNonNull(occurredAt, "occurredAt");
        auditStatus = Objects.requireNonNull(auditStatus, "auditStatus");
    }

    /**
     * Package-private, so entries are created inside the audit package. The request has already
     * normalized its text, so trimming here changes nothing. Every entry made here gets RECORDED;
     * this method never sets REJECTED.
     */
    static SandboxAuditEntry from(SandboxAuditRequest request) {
        Objects.requireNonNull(request, "request");
        return new SandboxAuditEntry(
                request.auditId(),
                request.executionId(),
                request.strategyId(),
                request.laboratoryRunId(),
                request.executionMode(),
                request.targetExchange(),
                request.executorBoundaryStatus(),
                request.riskGuardStatus(),
                request.killSwitchStatus(),
                request.adapterName(),
                request.executionStatus(),
                request.reason(),
                request.occurredAt(),
                SandboxAuditStatus.RECORDED,
                request.simulated(),
                request.live(),
                request.orderSent(),
                request.exchangeAdapterInvoked()
        );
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
