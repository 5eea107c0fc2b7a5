/*
 * Drives one paper automation cycle: it checks the request against its paper signal, hands the
 * signal to the paper runtime for recording, and on success writes an evidence artifact and then a
 * research report that points at that evidence. Each path ends in a PaperAutomationResult: BLOCKED
 * when validation fails before the runtime is touched, FAILED or INCONCLUSIVE when the runtime
 * does not record the signal, and COMPLETED otherwise. The injected clock supplies every
 * timestamp, so a fixed clock gives repeatable results.
 */
package com.quameno.smarttrade.lab.paper;

import com.quameno.smarttrade.core.signal.PaperRuntime;
import com.quameno.smarttrade.core.signal.PaperRuntimeArtifact;
import com.quameno.smarttrade.core.signal.PaperRuntimeStatus;
import com.quameno.smarttrade.core.signal.PaperSignalMode;
import com.quameno.smarttrade.lab.artifact.EvidenceArtifact;
import com.quameno.smarttrade.lab.artifact.LabArtifactWriter;
import com.quameno.smarttrade.lab.artifact.ResearchReportArtifact;
import com.quameno.smarttrade.lab.artifact.ResearchReportGenerator;
import com.quameno.smarttrade.lab.artifact.ResearchReportRequest;
import com.quameno.smarttrade.lab.artifact.ResearchReportStatus;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PaperAutomationService {

    private final PaperRuntime paperRuntime;
    private final LabArtifactWriter artifactWriter;
    private final ResearchReportGenerator reportGenerator;
    private final Clock clock;

    public PaperAutomationService(
            PaperRuntime paperRuntime,
            LabArtifactWriter artifactWriter,
            ResearchReportGenerator reportGenerator,
            Clock clock
    ) {
        this.paperRuntime = Objects.requireNonNull(paperRuntime, "paperRuntime");
        this.artifactWriter = Objects.requireNonNull(artifactWriter, "artifactWriter");
        this.reportGenerator = Objects.requireNonNull(reportGenerator, "reportGenerator");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Checks run in a fixed order and stop at the first problem: strategy mismatch, then non-PAPER
     * mode, then a runtime status other than RECORDED. Exceptions from the runtime, the writer or
     * the report generator are not caught here and reach the caller instead of a result.
     */
    public PaperAutomationResult run(PaperAutomationRequest request) {
        Objects.requireNonNull(request, "request");
        Instant startedAt = Instant.now(clock);
        // String.equals is exact and case-sensitive, so ids that differ only in case block the
        // run.
        if (!request.strategyId().equals(request.paperSignal().strategyId())) {
            return blocked(
                    request,
                    startedAt,
                    "Paper Automation strategyId must match the PaperSignalArtifact strategyId.",
                    "Align request strategyId and PaperSignalArtifact strategyId before retrying."
            );
        }

        // Reached only with matching strategies; any mode other than PAPER is blocked before the
        // runtime sees the signal.
        if (request.paperSignal().mode() != PaperSignalMode.PAPER) {
            return blocked(
                    request,
                    startedAt,
                    "Paper Automation accepts only PAPER signal artifacts. Received: " + request.paperSignal().mode(),
                    "Submit a PaperSignalArtifact in PAPER mode before running Paper Automation."
            );
        }

        // The only call that hands the signal on; both blocked paths return before it, so a
        // blocked run records nothing.
        PaperRuntimeArtifact runtimeArtifact = paperRuntime.record(request.paperSignal());
        if (runtimeArtifact.runtimeStatus() != PaperRuntimeStatus.RECORDED) {
            return failedOrInconclusive(
                    request,
                    startedAt,
                    runtimeArtifact,
                    "Paper Runtime did not record the signal artifact: " + runtimeArtifact.rejectionReason()
            );
        }

        // One completion instant is shared by the evidence, the report and the result's endedAt,
        // keeping the three consistent.
        Instant completedAt = Instant.now(clock);
        EvidenceArtifact evidence = evidenceFrom(request, runtimeArtifact, completedAt);
        // Evidence is written first because the report built on the next line lists the returned
        // evidence path among its sources.
        Path evidencePath = artifactWriter.writeEvidence(evidence);
        ResearchReportArtifact researchReport = reportFrom(request, runtimeArtifact, evidencePath, completedAt);
        Path researchReportPath = artifactWriter.writeResearchReport(researchReport);

        // paperStatus here is always "RECORDED", since every other runtime status returned above.
        return new PaperAutomationResult(
                request.automationId(),
                request.strategyId(),
                request.laboratoryRunId(),
                PaperAutomationStatus.COMPLETED,
                runtimeArtifact.runtimeStatus().name(),
                request.experimentalEvidenceId(),
                startedAt,
                completedAt,
                runtimeArtifact,
                evidence,
                researchReport,
                evidencePath,
                researchReportPath,
                "Paper automation completed without live execution.",
                request.recommendedNextStep(),
                false,
                false,
                false,
                false,
                List.of("Paper automation completed without live execution.")
        );
    }

    /**
     * Used before the runtime runs, so paperStatus is "NOT_STARTED" and every artifact and path is
     * null; the message serves both as outcome reason and as the single message entry.
     */
    private PaperAutomationResult blocked(PaperAutomationRequest request, Instant startedAt, String message, String recommendedNextStep) {
        return new PaperAutomationResult(
                request.automationId(),
                request.strategyId(),
                request.laboratoryRunId(),
                PaperAutomationStatus.BLOCKED,
                "NOT_STARTED",
                request.experimentalEvidenceId(),
                startedAt,
                Instant.now(clock),
                null,
                null,
                null,
                null,
                null,
                message,
                recommendedNextStep,
                false,
                false,
                false,
                false,
                List.of(message)
        );
    }

    private PaperAutomationResult failedOrInconclusive(
            PaperAutomationRequest request,
            Instant startedAt,
            PaperRuntimeArtifact runtimeArtifact,
            String message
    ) {
        // REJECTED and FAILED map to FAILED, RECORDED to COMPLETED, and every other runtime status
        // to INCONCLUSIVE; the runtime artifact is kept in the result, but no evidence or report
        // is written.
        PaperAutomationStatus status = switch (runtimeArtifact.runtimeStatus()) {
            case REJECTED, FAILED -> PaperAutomationStatus.FAILED;
            case RECORDED -> PaperAutomationStatus.COMPLETED;
            default -> PaperAutomationStatus.INCONCLUSIVE;
        };
        return new PaperAutomationResult(
                request.automationId(),
                request.strategyId(),
                request.laboratoryRunId(),
                status,
                runtimeArtifact.runtimeStatus().name(),
                request.experimentalEvidenceId(),
                startedAt,
                Instant.now(clock),
                runtimeArtifact,
                null,
                null,
                null,
                null,
                message,
                "Inspect Paper Runtime status and rejection reason before retrying.",
                false,
                false,
                false,
                false,
                List.of(message)
        );
    }

    /**
     * Carries the request's identified risks and the combined reference list, with a fixed summary
     * naming the recorded signal id.
     */
    private EvidenceArtifact evidenceFrom(PaperAutomationRequest request, PaperRuntimeArtifact runtimeArtifact, Instant generatedAt) {
        return new EvidenceArtifact(
                request.strategyId(),
                request.laboratoryRunId(),
                generatedAt,
                "PAPER_AUTOMATION_RUNTIME_RECORDED",
                "Paper Automation recorded a Paper Runtime artifact for signal " + runtimeArtifact.signalId() + ".",
                List.of("Paper Runtime accepted the signal artifact in PAPER mode."),
                List.of(),
                request.identifiedRisks(),
                "Update Research Report and require Human Review before approval.",
                references(request, runtimeArtifact)
        );
    }

    private ResearchReportArtifact reportFrom(
            PaperAutomationRequest request,
            PaperRuntimeArtifact runtimeArtifact,
            Path evidencePath,
            Instant generatedAt
    ) {
        // The report id joins strategy and run ids, so "alpha" and "r7" give
        // "alpha-r7-paper-automation-report"; the run and evidence ids are passed both on their
        // own and as one-element lists, and the status is always READY_FOR_MORE_RESEARCH.
        return reportGenerator.generate(new ResearchReportRequest(
                request.strategyId() + "-" + request.laboratoryRunId() + "-paper-automation-report",
                request.strategyId(),
                request.workspaceId(),
                request.technicalAnalysisDossierId(),
                request.laboratoryRunId(),
                request.experimentalEvidenceId(),
                List.of(request.laboratoryRunId()),
                List.of(request.experimentalEvidenceId()),
                generatedAt,
                request.researchedSubject(),
                request.testedHypothesis(),
                request.researchContext(),
                request.dataContexts(),
                List.of(evidencePath.toString()),
                observedMetrics(runtimeArtifact),
                request.identifiedRisks(),
                ResearchReportStatus.READY_FOR_MORE_RESEARCH,
                "Paper Automation completed a local paper cycle and produced Experimental Evidence.",
                request.recommendedNextStep(),
                references(request, runtimeArtifact)
        ));
    }

    /**
     * Insertion-ordered so the metrics keep this order; the automation status is always COMPLETED
     * because this is built only on the success path, and the four guard flags are always false.
     */
    private Map<String, Object> observedMetrics(PaperRuntimeArtifact runtimeArtifact) {
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("paperAutomationStatus", PaperAutomationStatus.COMPLETED.name());
        metrics.put("paperRuntimeStatus", runtimeArtifact.runtimeStatus().name());
        metrics.put("paperSignalMode", runtimeArtifact.mode().name());
        metrics.put("paperSignalAction", runtimeArtifact.action().name());
        metrics.put("liveExecutionAllowed", false);
        metrics.put("exchangeConnected", false);
        metrics.put("strategyModified", false);
        metrics.put("approvalAutomatic", false);
        return metrics;
    }

    /**
     * Order is request references, then the strategy descriptor reference if non-blank, then the
     * signal and runtime tags: ["doc"], descriptor "desc" and signal "s1" give ["doc", "desc",
     * "paperSignal:s1", "paperRuntime:s1"]. Duplicates are kept and the list returned is
     * unmodifiable.
     */
    private List<String> references(PaperAutomationRequest request, PaperRuntimeArtifact runtimeArtifact) {
        List<String> references = new ArrayList<>(request.references());
        // The request defaults this field to an empty string, so isBlank is never called on null.
        if (!request.strategyDescriptorReference().isBlank()) {
            references.add(request.strategyDescriptorReference());
        }
        references.add("paperSignal:" + runtimeArtifact.signalId());
        references.add("paperRuntime:" + runtimeArtifact.signalId());
        return List.copyOf(references);
    }
}
