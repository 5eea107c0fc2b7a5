/*
 * Immutable research report for one strategy and laboratory run, as ResearchReportGenerator builds
 * it and LabArtifactWriter stores it: the ids, the research framing, evidence sources, observed
 * metrics, risks, operational status, conclusion and next step, the rendered report text, and the
 * review flags. The values come normalized from the request; the constructor only requires the
 * ids, generatedAt and operationalStatus, and fixes humanReviewRequired to true and
 * liveExecutionAllowed to false.
 */
package com.quameno.smarttrade.lab.artifact;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record ResearchReportArtifact(
        String reportId,
        String strategyId,
        String workspaceId,
        String technicalAnalysisDossierId,
        String laboratoryRunId,
        String experimentalEvidenceId,
        List<String> laboratoryRunIds,
        List<String> experimentalEvidenceIds,
        Instant generatedAt,
        String researchedSubject,
        String testedHypothesis,
        String researchContext,
        List<String> dataContexts,
        List<String> evidenceSources,
        Map<String, Object> observedMetrics,
        List<String> identifiedRisks,
        ResearchReportStatus operationalStatus,
        String conclusion,
        String recommendedNextStep,
        List<String> references,
        String content,
        boolean humanReviewRequired,
        boolean liveExecutionAllowed
) {
    public ResearchReportArtifact {
        Objects.requireNonNull(reportId, "reportId");
        Objects.requireNonNull(strategyId, "strategyId");
        Objects.requireNonNull(laboratoryRunId, "laboratoryRunId");
        Objects.requireNonNull(generatedAt, "generatedAt");
        Objects.requireNonNull(operationalStatus, "operationalStatus");
        // A research report never approves anything: a human must review it, and it never allows
        // live execution, whatever the caller passes.
        humanReviewRequired = true;
        liveExecutionAllowed = false;
    }
}
