/*
 * Holds one pipeline run's outcome: the overall status, each stage's status and artifact (null
 * where a stage did not run), identifiers, paths and messages. The constructor normalises input,
 * so text fields are never null and the messages list is immutable. It also forces the
 * sandbox-only flags to true, false, false, false.
 */
package com.quameno.smarttrade.pipeline;

import com.quameno.smarttrade.executor.boundary.ExecutorBoundaryResult;
import com.quameno.smarttrade.executor.boundary.ExecutorBoundaryStatus;
import com.quameno.smarttrade.executor.sandbox.SandboxExecutionResult;
import com.quameno.smarttrade.executor.sandbox.SandboxExecutionStatus;
import com.quameno.smarttrade.lab.artifact.ResearchReportStatus;
import com.quameno.smarttrade.lab.paper.PaperAutomationResult;
import com.quameno.smarttrade.lab.paper.PaperAutomationStatus;
import com.quameno.smarttrade.lab.paper.PaperReadinessArtifact;
import com.quameno.smarttrade.lab.paper.PaperReadinessStatus;

import java.util.List;
import java.util.Objects;

/**
 * Final result for the sandbox-only end-to-end pipeline.
 */
public record EndToEndSandboxPipelineResult(
        String pipelineId,
        String strategyId,
        String laboratoryRunId,
        EndToEndSandboxPipelineStatus status,
        PaperAutomationStatus paperAutomationStatus,
        ResearchReportStatus researchReportStatus,
        PaperReadinessStatus readinessStatus,
        ExecutorBoundaryStatus boundaryStatus,
        SandboxExecutionStatus sandboxStatus,
        String evidenceId,
        String evidencePath,
        String reportPath,
        String executionId,
        String outcomeReason,
        String recommendedNextStep,
        boolean sandbox,
        boolean live,
        boolean orderSent,
        boolean exchangeAdapterInvoked,
        PaperAutomationResult paperAutomationResult,
        PaperReadinessArtifact paperReadinessArtifact,
        ExecutorBoundaryResult boundaryResult,
        SandboxExecutionResult sandboxExecutionResult,
        List<String> messages
) {

    public EndToEndSandboxPipelineResult {
        // A blank strategyId or laboratoryRunId throws IllegalArgumentException here, when the
        // pipeline builds the result after its stages have already run.
        pipelineId = requireText(pipelineId, "pipelineId");
        strategyId = requireText(strategyId, "strategyId");
        laboratoryRunId = requireText(laboratoryRunId, "laboratoryRunId");
        status = Objects.requireNonNull(status, "status must not be null");
        // Only this stage status gets a default. The later stage statuses and researchReportStatus
        // stay null when absent.
        paperAutomationStatus = paperAutomationStatus == null ? PaperAutomationStatus.INCONCLUSIVE : paperAutomationStatus;
        // Optional text is trimmed and null becomes empty, so readers can test isEmpty instead of
        // checking for null.
        evidenceId = defaultText(evidenceId);
        evidencePath = defaultText(evidencePath);
        reportPath = defaultText(reportPath);
        executionId = defaultText(executionId);
        outcomeReason = defaultText(outcomeReason);
        recommendedNextStep = defaultText(recommendedNextStep);
        // These four values are forced whatever the caller passed, so no result can claim a live
        // run, a sent order or an exchange adapter call.
        sandbox = true;
        live = false;
        orderSent = false;
        exchangeAdapterInvoked = false;
        // Copied into an immutable list, so later changes to the caller's list do not show here.
        messages = messages == null ? List.of() : List.copyOf(messages);
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    private static String defaultText(String value) {
        return value == null ? "" : value.trim();
    }
}
