/*
 * Input to ResearchReportGenerator: the ids a report is filed under, the research framing
 * (subject, hypothesis, context, data contexts), the evidence sources and observed metrics, the
 * identified risks, the operational status, a conclusion, the next step and references. The
 * constructor requires reportId, strategyId, laboratoryRunId, generatedAt and operationalStatus,
 * trims text, turns other nulls into "" and freezes the lists and the metrics map.
 */
package com.quameno.smarttrade.lab.artifact;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record ResearchReportRequest(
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
        List<String> references
) {
    public ResearchReportRequest {
        reportId = requireText(reportId, "reportId");
        strategyId = requireText(strategyId, "strategyId");
        workspaceId = text(workspaceId);
        technicalAnalysisDossierId = text(technicalAnalysisDossierId);
        laboratoryRunId = requireText(laboratoryRunId, "laboratoryRunId");
        experimentalEvidenceId = text(experimentalEvidenceId);
        laboratoryRunIds = copyList(laboratoryRunIds);
        experimentalEvidenceIds = copyList(experimentalEvidenceIds);
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt");
        researchedSubject = text(researchedSubject);
        testedHypothesis = text(testedHypothesis);
        researchContext = text(researchContext);
        dataContexts = copyList(dataContexts);
        evidenceSources = copyList(evidenceSources);
        observedMetrics = observedMetrics == null || observedMetrics.isEmpty()
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(observedMetrics));
        identifiedRisks = copyList(identifiedRisks);
        operationalStatus = Objects.requireNonNull(operationalStatus, "operationalStatus");
        conclusion = text(conclusion);
        recommendedNextStep = text(recommendedNextStep);
        references = copyList(references);
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    private static String text(String value) {
        return value == null ? "" : value.trim();
    }

    private static List<String> copyList(List<String> values) {
        return values == null ? List.of() : List.copyOf(values);
    }
}
