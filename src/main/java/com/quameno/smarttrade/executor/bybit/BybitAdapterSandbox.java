/*
 * Sends an executor request through the boundary, the risk guard and the kill switch in that fixed
 * order, appends an audit entry after each step, and never dispatches an order. Each step can stop
 * the run: a boundary rejection means the risk guard and kill switch are never called, and a risk
 * denial skips the kill switch. A stopped run adds a "90-execution-blocked" entry and returns
 * BLOCKED with sandbox status REJECTED. Only a request that passes all three gets the "40"
 * simulated entry and SIMULATED. For steps not yet reached, the entries record the placeholder
 * statuses INCONCLUSIVE and DISABLED.
 */
package com.quameno.smarttrade.executor.bybit;

import com.quameno.smarttrade.executor.audit.SandboxAuditRequest;
import com.quameno.smarttrade.executor.audit.SandboxAuditTrailArtifact;
import com.quameno.smarttrade.executor.audit.SandboxAuditWriter;
import com.quameno.smarttrade.executor.boundary.BybitExecutorBoundary;
import com.quameno.smarttrade.executor.boundary.ExecutorBoundary;
import com.quameno.smarttrade.executor.boundary.ExecutorBoundaryResult;
import com.quameno.smarttrade.executor.boundary.ExecutorBoundaryStatus;
import com.quameno.smarttrade.executor.boundary.ExecutorRequest;
import com.quameno.smarttrade.executor.safety.KillSwitch;
import com.quameno.smarttrade.executor.safety.KillSwitchResult;
import com.quameno.smarttrade.executor.safety.KillSwitchStatus;
import com.quameno.smarttrade.executor.safety.RiskGuard;
import com.quameno.smarttrade.executor.safety.RiskGuardResult;
import com.quameno.smarttrade.executor.safety.RiskGuardStatus;
import com.quameno.smarttrade.executor.sandbox.SandboxExecutionStatus;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;

public class BybitAdapterSandbox {
    private static final String TARGET_EXCHANGE = "BYBIT";
    private static final String EXECUTION_MODE = "SANDBOX";
    private static final String ADAPTER_NAME = "BybitAdapterSandbox";

    private final ExecutorBoundary boundary;
    private final RiskGuard riskGuard;
    private final KillSwitch killSwitch;
    private final SandboxAuditWriter auditWriter;
    private final Clock clock;

    /**
     * Builds the default BybitExecutorBoundary, RiskGuard.allowing, KillSwitch.enabled and a
     * SandboxAuditWriter, all reading the same clock as this adapter.
     */
    public BybitAdapterSandbox(Clock clock) {
        this(
                new BybitExecutorBoundary(clock),
                RiskGuard.allowing(clock),
                KillSwitch.enabled(clock),
                new SandboxAuditWriter(clock),
                clock
        );
    }

    /**
     * All collaborators are required; a null fails here with a NullPointerException naming the
     * parameter.
     */
    public BybitAdapterSandbox(
            ExecutorBoundary boundary,
            RiskGuard riskGuard,
            KillSwitch killSwitch,
            SandboxAuditWriter auditWriter,
            Clock clock
    ) {
        this.boundary = Objects.requireNonNull(boundary, "boundary");
        this.riskGuard = Objects.requireNonNull(riskGuard, "riskGuard");
        this.killSwitch = Objects.requireNonNull(killSwitch, "killSwitch");
        this.auditWriter = Objects.requireNonNull(auditWriter, "auditWriter");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * A null request fails immediately. createdAt is taken once at the start and is used for the
     * result whatever the outcome. For request id "r1", the execution id is
     * "bybit-adapter-sandbox-r1" and the trail id is
     * "bybit-adapter-sandbox-trail-bybit-adapter-sandbox-r1".
     */
    public BybitAdapterSandboxResult execute(ExecutorRequest request) {
        Objects.requireNonNull(request, "request");

        Instant createdAt = Instant.now(clock);
        String executionId = executionId(request);
        String laboratoryRunId = laboratoryRunId(request);
        SandboxAuditTrailArtifact trail = auditWriter.createTrail(
                "bybit-adapter-sandbox-trail-" + executionId,
                executionId,
                request.strategyId()
        );

        // Nothing has been evaluated yet, so the start entry records REJECTED, INCONCLUSIVE and
        // DISABLED as placeholder statuses.
        trail = append(
                trail,
                laboratoryRunId,
                "00-execution-started",
                ExecutorBoundaryStatus.REJECTED,
                RiskGuardStatus.INCONCLUSIVE,
                KillSwitchStatus.DISABLED,
                "EXECUTION_STARTED",
                "Sandbox adapter execution attempt started."
        );

        // The boundary entry is written before the branch, so prepared and rejected outcomes are
        // both audited.
        ExecutorBoundaryResult boundaryResult = boundary.prepare(request);
        trail = append(
                trail,
                laboratoryRunId,
                "10-boundary-evaluated",
                boundaryResult.status(),
                RiskGuardStatus.INCONCLUSIVE,
                KillSwitchStatus.DISABLED,
                boundaryResult.status() == ExecutorBoundaryStatus.PREPARED ? "BOUNDARY_PREPARED" : "BOUNDARY_REJECTED",
                boundaryReason(boundaryResult)
        );

        // Any boundary status other than PREPARED blocks the run, and the risk guard and kill
        // switch are never asked.
        if (boundaryResult.status() != ExecutorBoundaryStatus.PREPARED) {
            trail = append(
                    trail,
                    laboratoryRunId,
                    "90-execution-blocked",
                    boundaryResult.status(),
                    RiskGuardStatus.INCONCLUSIVE,
                    KillSwitchStatus.DISABLED,
                    "EXECUTION_BLOCKED",
                    "Executor Boundary rejected the sandbox adapter request."
            );
            return result(
                    executionId,
                    request,
                    laboratoryRunId,
                    boundaryResult.status(),
                    RiskGuardStatus.INCONCLUSIVE,
                    KillSwitchStatus.DISABLED,
                    BybitAdapterSandboxStatus.BLOCKED,
                    SandboxExecutionStatus.REJECTED,
                    "Executor Boundary rejected the sandbox adapter request.",
                    createdAt,
                    trail
            );
        }

        // A null risk result makes execute throw NullPointerException, and no result is returned
        // for that request.
        RiskGuardResult riskResult = Objects.requireNonNull(riskGuard.evaluate(request), "risk result");
        // The status name becomes part of the label, for example INCONCLUSIVE gives
        // "RISK_GUARD_INCONCLUSIVE".
        trail = append(
                trail,
                laboratoryRunId,
                "20-risk-guard-evaluated",
                boundaryResult.status(),
                riskResult.status(),
                KillSwitchStatus.DISABLED,
                "RISK_GUARD_" + riskResult.status().name(),
                riskResult.reason()
        );

        // The decision to continue comes from allowed(), not from the status that was just logged.
        if (!riskResult.allowed()) {
            trail = append(
                    trail,
                    laboratoryRunId,
                    "90-execution-blocked",
                    boundaryResult.status(),
                    riskResult.status(),
                    KillSwitchStatus.DISABLED,
                    "EXECUTION_BLOCKED",
                    blockReason("Risk Guard", riskResult.reason())
            );
            return result(
                    executionId,
                    request,
                    laboratoryRunId,
                    boundaryResult.status(),
                    riskResult.status(),
                    KillSwitchStatus.DISABLED,
                    BybitAdapterSandboxStatus.BLOCKED,
                    SandboxExecutionStatus.REJECTED,
                    blockReason("Risk Guard", riskResult.reason()),
                    createdAt,
                    trail
            );
        }

        // A null kill-switch result likewise ends execute with NullPointerException.
        KillSwitchResult killResult = Objects.requireNonNull(killSwitch.evaluate(request), "kill switch result");
        trail = append(
                trail,
                laboratoryRunId,
                "30-kill-switch-evaluated",
                boundaryResult.status(),
                riskResult.status(),
                killResult.status(),
                "KILL_SWITCH_" + killResult.status().name(),
                killResult.reason()
        );

        // The run continues only when enabled() is true; any other result blocks it with the kill
        // switch's reason.
        if (!killResult.enabled()) {
            trail = append(
                    trail,
                    laboratoryRunId,
                    "90-execution-blocked",
                    boundaryResult.status(),
                    riskResult.status(),
                    killResult.status(),
                    "EXECUTION_BLOCKED",
                    blockReason("Kill Switch", killResult.reason())
            );
            return result(
                    executionId,
                    request,
                    laboratoryRunId,
                    boundaryResult.status(),
                    riskResult.status(),
                    killResult.status(),
                    BybitAdapterSandboxStatus.BLOCKED,
                    SandboxExecutionStatus.REJECTED,
                    blockReason("Kill Switch", killResult.reason()),
                    createdAt,
                    trail
            );
        }

        // Reached only after all three gates passed, so this entry and the result record the real
        // boundary, risk and kill-switch statuses.
        trail = append(
                trail,
                laboratoryRunId,
                "40-adapter-sandbox-simulated",
                boundaryResult.status(),
                riskResult.status(),
                killResult.status(),
                "EXECUTION_COMPLETED",
                "Sandbox adapter execution simulated without real order dispatch."
        );

        return result(
                executionId,
                request,
                laboratoryRunId,
                boundaryResult.status(),
                riskResult.status(),
                killResult.status(),
                BybitAdapterSandboxStatus.SIMULATED,
                SandboxExecutionStatus.SIMULATED,
                "Bybit Adapter Sandbox simulated execution after Boundary, Risk Guard and Kill Switch.",
                createdAt,
                trail
        );
    }

    /**
     * Each entry takes its timestamp from the clock at the moment it is appended, and records the
     * statuses by their enum names. The entry id is the trail's execution id plus the suffix.
     */
    private SandboxAuditTrailArtifact append(
            SandboxAuditTrailArtifact trail,
            String laboratoryRunId,
            String suffix,
            ExecutorBoundaryStatus boundaryStatus,
            RiskGuardStatus riskStatus,
            KillSwitchStatus killStatus,
            String executionStatus,
            String reason
    ) {
        return auditWriter.appendEntry(
                trail,
                new SandboxAuditRequest(
                        trail.executionId() + "-" + suffix,
                        trail.executionId(),
                        trail.strategyId(),
                        laboratoryRunId,
                        EXECUTION_MODE,
                        TARGET_EXCHANGE,
                        boundaryStatus.name(),
                        riskStatus.name(),
                        killStatus.name(),
                        ADAPTER_NAME,
                        executionStatus,
                        reason,
                        Instant.now(clock),
                        true,
                        false,
                        false,
                        false
                )
        );
    }

    /**
     * The audit trail id is taken from the trail itself. The sandbox, live, order and adapter
     * flags passed here are fixed again by the BybitAdapterSandboxResult constructor.
     */
    private BybitAdapterSandboxResult result(
            String executionId,
            ExecutorRequest request,
            String laboratoryRunId,
            ExecutorBoundaryStatus boundaryStatus,
            RiskGuardStatus riskGuardStatus,
            KillSwitchStatus killSwitchStatus,
            BybitAdapterSandboxStatus adapterStatus,
            SandboxExecutionStatus sandboxExecutionStatus,
            String reason,
            Instant createdAt,
            SandboxAuditTrailArtifact trail
    ) {
        return new BybitAdapterSandboxResult(
                executionId,
                request.strategyId(),
                laboratoryRunId,
                boundaryStatus,
                riskGuardStatus,
                killSwitchStatus,
                adapterStatus,
                sandboxExecutionStatus,
                trail.trailId(),
                reason,
                true,
                false,
                false,
                false,
                createdAt,
                trail
        );
    }

    private String executionId(ExecutorRequest request) {
        return "bybit-adapter-sandbox-" + request.requestId();
    }

    /**
     * Reads "laboratoryRunId" from the request metadata and accepts any object through toString,
     * so a value of 42 becomes "42". A missing or blank value yields an empty string.
     */
    private String laboratoryRunId(ExecutorRequest request) {
        Object value = request.executionConfiguration().metadata().get("laboratoryRunId");
        if (value == null || value.toString().isBlank()) {
            return "";
        }

        return value.toString().trim();
    }

    /**
     * For example, ("Risk Guard", "limit hit") gives "Risk Guard blocked sandbox adapter
     * execution: limit hit", and a null or blank reason ends the text after "execution.".
     */
    private String blockReason(String component, String reason) {
        if (reason == null || reason.isBlank()) {
            return component + " blocked sandbox adapter execution.";
        }

        return component + " blocked sandbox adapter execution: " + reason;
    }

    /**
     * The text depends on whether blockers is empty, not on the status. Blockers are joined with
     * single spaces, so ["a.", "b."] ends in ": a. b.".
     */
    private String boundaryReason(ExecutorBoundaryResult boundaryResult) {
        if (boundaryResult.blockers().isEmpty()) {
            return "Executor Boundary prepared the sandbox adapter request.";
        }

        return "Executor Boundary rejected the sandbox adapter request: "
                + String.join(" ", boundaryResult.blockers());
    }
}
