/*
 * Immutable outcome of one BybitAdapterSandbox execution: the per-step statuses, the overall
 * outcome, the reason and the audit trail it produced. The compact constructor validates the ids,
 * normalises the text and forces the mode flags to fixed values.
 */
package com.quameno.smarttrade.executor.bybit;

import com.quameno.smarttrade.executor.audit.SandboxAuditTrailArtifact;
import com.quameno.smarttrade.executor.boundary.ExecutorBoundaryStatus;
import com.quameno.smarttrade.executor.safety.KillSwitchStatus;
import com.quameno.smarttrade.executor.safety.RiskGuardStatus;
import com.quameno.smarttrade.executor.sandbox.SandboxExecutionStatus;

import java.time.Instant;
import java.util.Objects;

public record BybitAdapterSandboxResult(
        String executionId,
        String strategyId,
        String laboratoryRunId,
        ExecutorBoundaryStatus boundaryStatus,
        RiskGuardStatus riskGuardStatus,
        KillSwitchStatus killSwitchStatus,
        BybitAdapterSandboxStatus adapterStatus,
        SandboxExecutionStatus sandboxExecutionStatus,
        String auditTrailId,
        String reason,
        boolean sandbox,
        boolean live,
        boolean orderSent,
        boolean exchangeAdapterInvoked,
        Instant createdAt,
        SandboxAuditTrailArtifact auditTrail
) {
    /**
     * executionId, strategyId and auditTrailId must be non-blank or IllegalArgumentException is
     * thrown. laboratoryRunId and reason become trimmed or empty text, and every status, createdAt
     * and the trail are required.
     */
    public BybitAdapterSandboxResult {
        executionId = requireText(executionId, "executionId");
        strategyId = requireText(strategyId, "strategyId");
        laboratoryRunId = defaultText(laboratoryRunId);
        boundaryStatus = Objects.requireNonNull(boundaryStatus, "boundaryStatus");
        riskGuardStatus = Objects.requireNonNull(riskGuardStatus, "riskGuardStatus");
        killSwitchStatus = Objects.requireNonNull(killSwitchStatus, "killSwitchStatus");
        adapterStatus = Objects.requireNonNull(adapterStatus, "adapterStatus");
        sandboxExecutionStatus = Objects.requireNonNull(sandboxExecutionStatus, "sandboxExecutionStatus");
        auditTrailId = requireText(auditTrailId, "auditTrailId");
        reason = defaultText(reason);
        // These values ignore the arguments, so no instance can ever claim live mode, a sent order
        // or an invoked exchange adapter.
        sandbox = true;
        live = false;
        orderSent = false;
        exchangeAdapterInvoked = false;
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
        auditTrail = Objects.requireNonNull(auditTrail, "auditTrail");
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
