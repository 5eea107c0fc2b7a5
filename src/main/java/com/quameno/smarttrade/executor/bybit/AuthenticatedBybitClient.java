/*
 * Runs a credential and connectivity check for a configured client without placing orders, and
 * writes each step to a sandbox audit trail. dryRun validates the ids, opens a trail and then
 * always appends four entries in the same order: start, authentication, connectivity and final. A
 * non-SANDBOX environment or missing credentials ends the run early with skipped or failed entries
 * and a blocked final entry. Otherwise the injected probe decides the outcome, after
 * runConnectivityProbe has normalised it. Each append hands the writer the latest trail it
 * returned, so every step must reassign trail before the next one.
 */
package com.quameno.smarttrade.executor.bybit;

import com.quameno.smarttrade.executor.audit.SandboxAuditRequest;
import com.quameno.smarttrade.executor.audit.SandboxAuditTrailArtifact;
import com.quameno.smarttrade.executor.audit.SandboxAuditWriter;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;

public class AuthenticatedBybitClient {
    /**
     * Fixed labels copied into every audit request that append builds, so all entries of one
     * dry-run trail carry the same mode, exchange, component and guard statuses.
     */
    private static final String EXECUTION_MODE = "SANDBOX";
    private static final String TARGET_EXCHANGE = "BYBIT";
    private static final String COMPONENT_NAME = "AuthenticatedBybitClientDryRun";
    private static final String BOUNDARY_STATUS = "DRY_RUN_ONLY";
    private static final String RISK_GUARD_STATUS = "NOT_APPLICABLE_DRY_RUN";
    private static final String KILL_SWITCH_STATUS = "ENABLED";

    private final BybitClientConfiguration configuration;
    private final SandboxAuditWriter auditWriter;
    private final Clock clock;
    private final SafeConnectivityProbe connectivityProbe;

    /**
     * Uses the system UTC clock, a fresh audit writer and the passing probe, so a SANDBOX
     * configuration with both credentials always ends as PASSED.
     */
    public AuthenticatedBybitClient(BybitClientConfiguration configuration) {
        this(configuration, new SandboxAuditWriter(), Clock.systemUTC(), SafeConnectivityProbe.passing());
    }

    /**
     * Every collaborator is required; a null argument fails here with a NullPointerException
     * naming the parameter, not later during a dry run.
     */
    public AuthenticatedBybitClient(
            BybitClientConfiguration configuration,
            SandboxAuditWriter auditWriter,
            Clock clock,
            SafeConnectivityProbe connectivityProbe
    ) {
        this.configuration = Objects.requireNonNull(configuration, "configuration");
        this.auditWriter = Objects.requireNonNull(auditWriter, "auditWriter");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.connectivityProbe = Objects.requireNonNull(connectivityProbe, "connectivityProbe");
    }

    /**
     * The execution and strategy ids must be non-blank or IllegalArgumentException is thrown
     * before any trail exists. laboratoryRunId is optional and becomes an empty string when null
     * or blank. All three are trimmed.
     */
    public BybitDryRunResult dryRun(
            String executionId,
            String strategyId,
            String laboratoryRunId
    ) {
        String safeExecutionId = requireText(executionId, "executionId");
        String safeStrategyId = requireText(strategyId, "strategyId");
        String safeLaboratoryRunId = defaultText(laboratoryRunId);

        // For example, an execution id of " abc " is trimmed to "abc", which gives the trail id
        // "bybit-dry-run-trail-abc" and entry ids such as "abc-00-dry-run-started".
        SandboxAuditTrailArtifact trail = auditWriter.createTrail(
                "bybit-dry-run-trail-" + safeExecutionId,
                safeExecutionId,
                safeStrategyId
        );

        // The start entry uses this instant, while every later entry reads the clock again, so
        // each step carries its own timestamp.
        Instant startedAt = Instant.now(clock);
        trail = append(
                trail,
                safeLaboratoryRunId,
                "00-dry-run-started",
                "EXECUTION_STARTED",
                startedAt
        );

        // The environment is checked before the credentials, so a LIVE configuration with no
        // credentials reports UNSAFE_ENVIRONMENT rather than MISSING_CREDENTIALS. The probe is
        // never called on this path.
        if (configuration.environment() != BybitEnvironment.SANDBOX) {
            trail = append(
                    trail,
                    safeLaboratoryRunId,
                    "10-authentication",
                    "AUTHENTICATION_SKIPPED",
                    Instant.now(clock)
            );
            trail = append(
                    trail,
                    safeLaboratoryRunId,
                    "20-connectivity",
                    "CONNECTIVITY_SKIPPED",
                    Instant.now(clock)
            );
            trail = append(
                    trail,
                    safeLaboratoryRunId,
                    "30-dry-run-final",
                    "EXECUTION_BLOCKED",
                    Instant.now(clock)
            );

            return result(
                    false,
                    false,
                    BybitDryRunStatus.UNSAFE_ENVIRONMENT,
                    "Dry-run requires SANDBOX environment.",
                    trail
            );
        }

        // present() needs both the key and the secret, so a configuration holding only one of them
        // is treated as missing, and the probe is again not called.
        if (!configuration.credentials().present()) {
            trail = append(
                    trail,
                    safeLaboratoryRunId,
                    "10-authentication",
                    "AUTHENTICATION_FAILED",
                    Instant.now(clock)
            );
            trail = append(
                    trail,
                    safeLaboratoryRunId,
                    "20-connectivity",
                    "CONNECTIVITY_SKIPPED",
                    Instant.now(clock)
            );
            trail = append(
                    trail,
                    safeLaboratoryRunId,
                    "30-dry-run-final",
                    "EXECUTION_BLOCKED",
                    Instant.now(clock)
            );

            return result(
                    false,
                    false,
                    BybitDryRunStatus.MISSING_CREDENTIALS,
                    "Bybit dry-run credentials are missing.",
                    trail
            );
        }

        // Reached only for SANDBOX with both credentials, so the probe never sees an unsafe
        // environment or empty credentials.
        ConnectivityDiagnostic diagnostic = runConnectivityProbe();

        // The authentication and connectivity entries follow the diagnostic's flags, while the
        // final entry follows its status. runConnectivityProbe guarantees that PASSED implies both
        // flags are true.
        trail = append(
                trail,
                safeLaboratoryRunId,
                "10-authentication",
                diagnostic.authenticated() ? "AUTHENTICATION_SUCCEEDED" : "AUTHENTICATION_FAILED",
                Instant.now(clock)
        );
        trail = append(
                trail,
                safeLaboratoryRunId,
                "20-connectivity",
                diagnostic.connected() ? "CONNECTIVITY_SUCCEEDED" : "CONNECTIVITY_FAILED",
                Instant.now(clock)
        );
        trail = append(
                trail,
                safeLaboratoryRunId,
                "30-dry-run-final",
                diagnostic.status() == BybitDryRunStatus.PASSED ? "EXECUTION_COMPLETED" : "EXECUTION_BLOCKED",
                Instant.now(clock)
        );

        // The probe's message reaches the caller only through sanitize in result.
        return result(
                diagnostic.authenticated(),
                diagnostic.connected(),
                diagnostic.status(),
                diagnostic.message(),
                trail
        );
    }

    /**
     * Turns any probe outcome into a consistent diagnostic. A non-PASSED diagnostic is returned
     * unchanged. PASSED is kept only when both flags are set, so (true, false, PASSED) becomes
     * (false, false, CONNECTIVITY_FAILED). A null return fails requireNonNull inside the try block
     * and, like any other RuntimeException, becomes FAILED.
     */
    private ConnectivityDiagnostic runConnectivityProbe() {
        try {
            ConnectivityDiagnostic diagnostic = Objects.requireNonNull(
                    connectivityProbe.check(configuration),
                    "connectivity diagnostic"
            );

            if (diagnostic.status() != BybitDryRunStatus.PASSED) {
                return diagnostic;
            }

            if (diagnostic.authenticated() && diagnostic.connected()) {
                return diagnostic;
            }

            // A PASSED status without both authentication and connectivity is not trusted.
            return new ConnectivityDiagnostic(
                    false,
                    false,
                    BybitDryRunStatus.CONNECTIVITY_FAILED,
                    "Bybit dry-run connectivity did not complete."
            );
        } catch (RuntimeException exception) {
            // The exception and its message are discarded and a fixed text is returned, so nothing
            // the probe put in an exception can reach the result.
            return new ConnectivityDiagnostic(
                    false,
                    false,
                    BybitDryRunStatus.FAILED,
                    "Bybit dry-run connectivity probe failed without exposing credentials."
            );
        }
    }

    /**
     * The entry id is the trail's execution id plus the suffix, for example "abc-20-connectivity".
     * The step's status is supplied as both the status and the reason fields, and the caller
     * chooses the timestamp.
     */
    private SandboxAuditTrailArtifact append(
            SandboxAuditTrailArtifact trail,
            String laboratoryRunId,
            String auditSuffix,
            String executionStatus,
            Instant occurredAt
    ) {
        return auditWriter.appendEntry(
                trail,
                new SandboxAuditRequest(
                        trail.executionId() + "-" + auditSuffix,
                        trail.executionId(),
                        trail.strategyId(),
                        laboratoryRunId,
                        EXECUTION_MODE,
                        TARGET_EXCHANGE,
                        BOUNDARY_STATUS,
                        RISK_GUARD_STATUS,
                        KILL_SWITCH_STATUS,
                        COMPONENT_NAME,
                        executionStatus,
                        executionStatus,
                        occurredAt,
                        true,
                        false,
                        false,
                        false
                )
        );
    }

    /**
     * The execution, order, live, sandbox and adapter flags passed here are replaced by fixed
     * values in BybitDryRunResult's constructor. The timestamp is the completion time, not
     * startedAt.
     */
    private BybitDryRunResult result(
            boolean authenticated,
            boolean connected,
            BybitDryRunStatus status,
            String message,
            SandboxAuditTrailArtifact trail
    ) {
        return new BybitDryRunResult(
                configuration.environment(),
                authenticated,
                connected,
                false,
                false,
                false,
                configuration.environment() == BybitEnvironment.SANDBOX,
                false,
                Instant.now(clock),
                sanitize(message),
                status,
                trail
        );
    }

    /**
     * Masks every occurrence of the API key and secret in the message, then trims it. A blank
     * credential is skipped because replacing an empty string would insert the mask between every
     * character. For example, key "K1" turns "bad K1" into "bad ********".
     */
    private String sanitize(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        String sanitized = value;

        if (!configuration.credentials().apiKey().isBlank()) {
            sanitized = sanitized.replace(configuration.credentials().apiKey(), "********");
        }

        if (!configuration.credentials().apiSecret().isBlank()) {
            sanitized = sanitized.replace(configuration.credentials().apiSecret(), "********");
        }

        return sanitized.trim();
    }

    /**
     * Rejects null or blank input with IllegalArgumentException naming the field, and returns the
     * trimmed value otherwise.
     */
    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }

        return value.trim();
    }

    /**
     * Null or blank input becomes an empty string; any other value is trimmed.
     */
    private static String defaultText(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        return value.trim();
    }

    /**
     * A probe may return null or throw a RuntimeException; runConnectivityProbe maps both cases to
     * FAILED instead of propagating them.
     */
    @FunctionalInterface
    public interface SafeConnectivityProbe {
        ConnectivityDiagnostic check(BybitClientConfiguration configuration);

        /**
         * Ignores the configuration and always reports authenticated, connected and PASSED.
         */
        static SafeConnectivityProbe passing() {
            return configuration -> new ConnectivityDiagnostic(
                    true,
                    true,
                    BybitDryRunStatus.PASSED,
                    "Bybit sandbox dry-run connectivity validated."
            );
        }
    }

    public record ConnectivityDiagnostic(
            boolean authenticated,
            boolean connected,
            BybitDryRunStatus status,
            String message
    ) {
        /**
         * status is required. message is normalised to trimmed text or an empty string, so later
         * code never sees null.
         */
        public ConnectivityDiagnostic {
            status = Objects.requireNonNull(status, "status");
            message = defaultText(message);
        }
    }
}
