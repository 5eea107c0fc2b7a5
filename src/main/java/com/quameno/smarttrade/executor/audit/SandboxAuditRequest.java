/*
 * Carries the decisions one sandbox execution went through (executor boundary, risk guard, kill
 * switch, execution status) into the audit writer. It has the same fields as SandboxAuditEntry
 * except the audit status and applies the same normalization. A request that constructs
 * successfully therefore also passes the entry constructor. The safety flags are not checked here;
 * SandboxAuditWriter.appendEntry rejects requests whose flags are not sandbox-safe.
 */
package com.quameno.smarttrade.executor.audit;

import java.time.Instant;
import java.util.Objects;

/**
 * Demande posee avant audit sandbox.
 *
 * La demande restitue les decisions prises par le Strategy Laboratory,
 * le Executor Boundary, le RiskGuard et le KillSwitch. Elle ne reconstruit
 * rien depuis l'adaptateur, invente des ordres ou active le live execution.
 *
 * - no trading execution here
 * - no Bybit Adapter
 * - no Live execution
 */
public record SandboxAuditRequest(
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
        boolean simulated,
        boolean live,
        boolean orderSent,
        boolean exchangeAdapterInvoked
) {

    /**
     * Blank or null required text throws IllegalArgumentException. laboratoryRunId, adapterName
     * and reason become an empty string when blank, and all kept text is trimmed.
     */
    public SandboxAuditRequest {
        auditId = requireText(auditId, "auditId");
        executionId = requireText(executionId, "executionId");
        strategyId = requireText(strategyId, "strategyId");
        laboratoryRunId = defaultText(laboratoryRunId);
        executionMode = requireText(executionMode, "executionMode");
        targetExchange = requireText(targetExchange, "targetExchange");
        executorBoundaryStatus = requireText(executorBoundaryStatus, "executorBoundaryStatus");
        riskGuardStatus = requireText(riskGuardStatus, "riskGuardStatus");
        killSwitchStatus = requireText(killSwitchStatus, "killSwitchStatus");
        adapterName = defaultText(adapterName);
        executionStatus = requireText(executionStatus, "executionStatus");
        reason = defaultText(reason);
        // occurredAt is the time of the audited decision and is copied unchanged onto the entry;
        // the trail orders its entries by it.
        occurredAt = Objects.requireNonNull(occurredAt, "occurredAt");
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
