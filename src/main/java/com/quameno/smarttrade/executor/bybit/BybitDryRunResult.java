/*
 * Outcome of AuthenticatedBybitClient.dryRun: the authentication and connectivity flags, the
 * status, the masked message and the audit trail. The compact constructor makes the record
 * describe sandbox-only, non-executing activity whatever the caller passes.
 */
package com.quameno.smarttrade.executor.bybit;

import com.quameno.smarttrade.executor.audit.SandboxAuditTrailArtifact;

import java.time.Instant;
import java.util.Objects;

public record BybitDryRunResult(
        BybitEnvironment environment,
        boolean authenticated,
        boolean connected,
        boolean executionAllowed,
        boolean orderSent,
        boolean live,
        boolean sandbox,
        boolean exchangeAdapterInvoked,
        Instant timestamp,
        String diagnosticMessage,
        BybitDryRunStatus status,
        SandboxAuditTrailArtifact auditTrail
) {
    /**
     * executionAllowed, orderSent, live, sandbox and exchangeAdapterInvoked are overwritten with
     * fixed values. The environment, timestamp, status and trail are required, and the message
     * becomes trimmed or empty.
     */
    public BybitDryRunResult {
        environment = Objects.requireNonNull(environment, "environment");
        executionAllowed = false;
        orderSent = false;
        live = false;
        sandbox = true;
        exchangeAdapterInvoked = false;
        timestamp = Objects.requireNonNull(timestamp, "timestamp");
        diagnosticMessage = defaultText(diagnosticMessage);
        status = Objects.requireNonNull(status, "status");
        auditTrail = Objects.requireNonNull(auditTrail, "auditTrail");
    }

    private static String defaultText(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        return value.trim();
    }
}
