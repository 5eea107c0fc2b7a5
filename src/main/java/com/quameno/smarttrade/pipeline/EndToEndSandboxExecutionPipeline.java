/*
 * Runs one trade request through four gated stages in a fixed order: paper automation, readiness
 * evaluation, executor boundary preparation, then sandbox execution. Each stage runs only if the
 * previous one reached its success status (COMPLETED, READY_FOR_CONTINUED_PAPER, PREPARED).
 * Otherwise run returns at once through the matching from…Block method, so later stages are never
 * called. Every exit goes through result, which builds one EndToEndSandboxPipelineResult holding
 * each stage's status and artifact. The four collaborators are fixed at construction and shared by
 * every call to run.
 */
package com.quameno.smarttrade.pipeline;

import com.quameno.smarttrade.executor.boundary.ExecutorBoundary;
import com.quameno.smarttrade.executor.boundary.ExecutorBoundaryResult;
import com.quameno.smarttrade.executor.boundary.ExecutorBoundaryStatus;
import com.quameno.smarttrade.executor.boundary.ExecutorRequest;
import com.quameno.smarttrade.executor.sandbox.BybitExecutorSandbox;
import com.quameno.smarttrade.executor.sandbox.SandboxExecutionResult;
import com.quameno.smarttrade.lab.artifact.ResearchReportArtifact;
import com.quameno.smarttrade.lab.paper.PaperAutomationResult;
import com.quameno.smarttrade.lab.paper.PaperAutomationService;
import com.quameno.smarttrade.lab.paper.PaperAutomationStatus;
import com.quameno.smarttrade.lab.paper.PaperReadinessArtifact;
import com.quameno.smarttrade.lab.paper.PaperReadinessEngine;
import com.quameno.smarttrade.lab.paper.PaperReadinessStatus;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Workflow that chains paper automation, paper readiness, the executor boundary and the sandbox.
 */
public class EndToEndSandboxExecutionPipeline {

    private final PaperAutomationService paperAutomationService;
    private final PaperReadinessEngine paperReadinessEngine;
    private final ExecutorBoundary executorBoundary;
    private final BybitExecutorSandbox bybitExecutorSandbox;

    public EndToEndSandboxExecutionPipeline(
            PaperAutomationService paperAutomationService,
            PaperReadinessEngine paperReadinessEngine,
            ExecutorBoundary executorBoundary,
            BybitExecutorSandbox bybitExecutorSandbox
    ) {
        // Each collaborator is checked here, so a missing dependency fails at construction rather
        // than partway through run.
        this.paperAutomationService = Objects.requireNonNull(paperAutomationService, "paperAutomationService");
        this.paperReadinessEngine = Objects.requireNonNull(paperReadinessEngine, "paperReadinessEngine");
        this.executorBoundary = Objects.requireNonNull(executorBoundary, "executorBoundary");
        this.bybitExecutorSandbox = Objects.requireNonNull(bybitExecutorSandbox, "bybitExecutorSandbox");
    }

    /**
     * Every outcome a stage reports as a status becomes a returned result. Exceptions thrown by a
     * stage are not caught here and reach the caller.
     */
    public EndToEndSandboxPipelineResult run(EndToEndSandboxPipelineRequest request) {
        Objects.requireNonNull(request, "request must not be null");

        PaperAutomationResult automationResult = paperAutomationService.run(request.paperAutomationRequest());
        if (automationResult.status() != PaperAutomationStatus.COMPLETED) {
            return fromAutomationBlock(request, automationResult);
        }

        // Readiness is judged from the automation output (its research report, the whole result
        // and its evidence). It is keyed by the strategy id from the descriptor and the laboratory
        // run id from the automation request.
        PaperReadinessArtifact readinessArtifact = paperReadinessEngine.evaluate(
                request.strategyId(),
                request.laboratoryRunId(),
                automationResult.researchReport(),
                automationResult,
                automationResult.evidence()
        );
        if (readinessArtifact.readinessStatus() != PaperReadinessStatus.READY_FOR_CONTINUED_PAPER) {
            return fromReadinessBlock(request, automationResult, readinessArtifact);
        }

        // The same ExecutorRequest object goes to both the boundary and the sandbox, so the
        // sandbox executes exactly what the boundary prepared.
        ExecutorRequest executorRequest = executorRequest(request);
        ExecutorBoundaryResult boundaryResult = executorBoundary.prepare(executorRequest);
        if (boundaryResult.status() != ExecutorBoundaryStatus.PREPARED) {
            return fromBoundaryBlock(request, automationResult, readinessArtifact, boundaryResult);
        }

        SandboxExecutionResult sandboxExecutionResult = bybitExecutorSandbox.execute(executorRequest);
        return fromSandboxResult(request, automationResult, readinessArtifact, boundaryResult, sandboxExecutionResult);
    }

    /**
     * Derives the executor request id from the pipeline id, e.g. pipelineId "p7" gives
     * "p7-executor-request". The other fields are copied unchanged from the pipeline request.
     */
    private ExecutorRequest executorRequest(EndToEndSandboxPipelineRequest request) {
        return new ExecutorRequest(
                request.pipelineId() + "-executor-request",
                request.strategyDescriptor(),
                request.tradeSignal(),
                request.executionConfiguration(),
                request.requestedAt()
        );
    }

    private EndToEndSandboxPipelineResult fromAutomationBlock(
            EndToEndSandboxPipelineRequest request,
            PaperAutomationResult automationResult
    ) {
        // A STARTED automation run is reported as INCONCLUSIVE. The switch names every
        // PaperAutomationStatus constant, so adding a constant stops this compiling until it is
        // mapped.
        EndToEndSandboxPipelineStatus status = switch (automationResult.status()) {
            case BLOCKED -> EndToEndSandboxPipelineStatus.BLOCKED;
            case FAILED -> EndToEndSandboxPipelineStatus.FAILED;
            case STARTED, INCONCLUSIVE -> EndToEndSandboxPipelineStatus.INCONCLUSIVE;
            case COMPLETED -> EndToEndSandboxPipelineStatus.COMPLETED;
        };
        // Readiness, boundary and sandbox are passed as null because none of them ran. A blank
        // automation reason or next step is replaced by fixed text, and the automation messages
        // are passed on unchanged.
        return result(
                request,
                status,
                automationResult,
                null,
                null,
                null,
                nonBlankOrDefault(automationResult.outcomeReason(), "Paper Automation stopped the sandbox pipeline."),
                nonBlankOrDefault(automationResult.recommendedNextStep(), "Resolve Paper Automation result before continuing to readiness."),
                automationResult.messages()
        );
    }

    private EndToEndSandboxPipelineResult fromReadinessBlock(
            EndToEndSandboxPipelineRequest request,
            PaperAutomationResult automationResult,
            PaperReadinessArtifact readinessArtifact
    ) {
        // BLOCKED and REJECTED readiness both become a BLOCKED pipeline, so the difference
        // survives only in the result's readinessStatus.
        EndToEndSandboxPipelineStatus status = switch (readinessArtifact.readinessStatus()) {
            case READY_FOR_CONTINUED_PAPER -> EndToEndSandboxPipelineStatus.COMPLETED;
            case BLOCKED, REJECTED -> EndToEndSandboxPipelineStatus.BLOCKED;
            case INCONCLUSIVE -> EndToEndSandboxPipelineStatus.INCONCLUSIVE;
        };
        // The reason names the readiness constant, e.g. "Paper Readiness is REJECTED.". The next
        // step is the first required action unless it is missing or blank. Messages are the
        // readiness reasons followed by its blockers.
        return result(
                request,
                status,
                automationResult,
                readinessArtifact,
                null,
                null,
                "Paper Readiness is " + readinessArtifact.readinessStatus() + ".",
                firstOrDefault(readinessArtifact.requiredActions(), "Resolve Paper Readiness before creating ExecutorRequest."),
                combine(readinessArtifact.reasons(), readinessArtifact.blockers())
        );
    }

    private EndToEndSandboxPipelineResult fromBoundaryBlock(
            EndToEndSandboxPipelineRequest request,
            PaperAutomationResult automationResult,
            PaperReadinessArtifact readinessArtifact,
            ExecutorBoundaryResult boundaryResult
    ) {
        // Any boundary status other than PREPARED is reported as BLOCKED, whichever status it is.
        return result(
                request,
                EndToEndSandboxPipelineStatus.BLOCKED,
                automationResult,
                readinessArtifact,
                boundaryResult,
                null,
                "Executor Boundary rejected the sandbox pipeline.",
                "Resolve Executor Boundary blockers before sandbox execution.",
                combine(boundaryResult.reasons(), boundaryResult.blockers())
        );
    }

    private EndToEndSandboxPipelineResult fromSandboxResult(
            EndToEndSandboxPipelineRequest request,
            PaperAutomationResult automationResult,
            PaperReadinessArtifact readinessArtifact,
            ExecutorBoundaryResult boundaryResult,
            SandboxExecutionResult sandboxExecutionResult
    ) {
        EndToEndSandboxPipelineStatus status = switch (sandboxExecutionResult.status()) {
            case SIMULATED -> EndToEndSandboxPipelineStatus.COMPLETED;
            case REJECTED -> EndToEndSandboxPipelineStatus.BLOCKED;
            case FAILED -> EndToEndSandboxPipelineStatus.FAILED;
        };
        // SIMULATED is the only sandbox status that yields COMPLETED. Messages come from the
        // sandbox result's boundaryReasons and boundaryBlockers, not from boundaryResult.
        return result(
                request,
                status,
                automationResult,
                readinessArtifact,
                boundaryResult,
                sandboxExecutionResult,
                sandboxExecutionResult.reason(),
                status == EndToEndSandboxPipelineStatus.COMPLETED
                        ? "Inspect SandboxExecutionResult and prepare operational MVP validation."
                        : "Inspect Bybit Executor Sandbox result before retrying.",
                combine(sandboxExecutionResult.boundaryReasons(), sandboxExecutionResult.boundaryBlockers())
        );
    }

    /**
     * Collects the stage outputs into one result, and each stage argument may be null. A null
     * stage leaves its status null and its identifiers and paths as empty text, while a null
     * automation result is reported as INCONCLUSIVE.
     */
    private EndToEndSandboxPipelineResult result(
            EndToEndSandboxPipelineRequest request,
            EndToEndSandboxPipelineStatus status,
            PaperAutomationResult automationResult,
            PaperReadinessArtifact readinessArtifact,
            ExecutorBoundaryResult boundaryResult,
            SandboxExecutionResult sandboxExecutionResult,
            String outcomeReason,
            String recommendedNextStep,
            List<String> messages
    ) {
        ResearchReportArtifact report = automationResult == null ? null : automationResult.researchReport();
        // The four flags passed here match the values the result constructor forces anyway.
        // Building the result throws IllegalArgumentException if the strategy or laboratory run id
        // is blank.
        return new EndToEndSandboxPipelineResult(
                request.pipelineId(),
                request.strategyId(),
                request.laboratoryRunId(),
                status,
                automationResult == null ? PaperAutomationStatus.INCONCLUSIVE : automationResult.status(),
                report == null ? null : report.operationalStatus(),
                readinessArtifact == null ? null : readinessArtifact.readinessStatus(),
                boundaryResult == null ? null : boundaryResult.status(),
                sandboxExecutionResult == null ? null : sandboxExecutionResult.status(),
                automationResult == null ? "" : automationResult.evidenceId(),
                pathText(automationResult == null ? null : automationResult.evidencePath()),
                pathText(automationResult == null ? null : automationResult.researchReportPath()),
                sandboxExecutionResult == null ? "" : sandboxExecutionResult.executionId(),
                outcomeReason,
                recommendedNextStep,
                true,
                false,
                false,
                false,
                automationResult,
                readinessArtifact,
                boundaryResult,
                sandboxExecutionResult,
                messages
        );
    }

    /**
     * Concatenates in order, keeps duplicates and treats a null list as empty, e.g. ["r1"] and
     * ["b1", "r1"] give ["r1", "b1", "r1"]. The copy is unmodifiable, and List.copyOf throws
     * NullPointerException on a null element.
     */
    private List<String> combine(List<String> first, List<String> second) {
        List<String> values = new ArrayList<>();
        if (first != null) {
            values.addAll(first);
        }
        if (second != null) {
            values.addAll(second);
        }
        return List.copyOf(values);
    }

    /**
     * Only the first entry is tried, so ["", "fix data"] still returns the fallback.
     */
    private String firstOrDefault(List<String> values, String fallback) {
        if (values == null || values.isEmpty() || values.get(0).isBlank()) {
            return fallback;
        }
        return values.get(0);
    }

    /**
     * Whitespace-only text counts as missing, so "  " yields the fallback. Non-blank text is
     * returned untrimmed.
     */
    private String nonBlankOrDefault(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * A null path becomes empty text, so the result's path fields are never null.
     */
    private String pathText(Path path) {
        return path == null ? "" : path.toString();
    }
}
