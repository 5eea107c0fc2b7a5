/*
 * Builds a ResearchReportArtifact from a ResearchReportRequest. The run and evidence id lists are
 * completed with the request's own run and evidence ids (first, without blanks or repeats), the
 * references lose repeats, and the report text is rendered as Markdown with one section per part
 * of the request: subject, hypothesis, context, data, evidence, observed metrics, risks, status,
 * conclusion, next step and references. Empty sections print "-". Nothing is written here; the
 * caller stores the artifact through LabArtifactWriter.
 */
package com.quameno.smarttrade.lab.artifact;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ResearchReportGenerator {

    public ResearchReportArtifact generate(ResearchReportRequest request) {
        Objects.requireNonNull(request, "request");
        List<String> laboratoryRunIds = distinct(request.laboratoryRunId(), request.laboratoryRunIds());
        List<String> evidenceIds = distinct(request.experimentalEvidenceId(), request.experimentalEvidenceIds());
        List<String> references = distinct("", request.references());
        return new ResearchReportArtifact(
                request.reportId(),
                request.strategyId(),
                request.workspaceId(),
                request.technicalAnalysisDossierId(),
                request.laboratoryRunId(),
                request.experimentalEvidenceId(),
                laboratoryRunIds,
                evidenceIds,
                request.generatedAt(),
                request.researchedSubject(),
                request.testedHypothesis(),
                request.researchContext(),
                request.dataContexts(),
                request.evidenceSources(),
                request.observedMetrics(),
                request.identifiedRisks(),
                request.operationalStatus(),
                request.conclusion(),
                request.recommendedNextStep(),
                references,
                render(request, laboratoryRunIds, evidenceIds, references),
                true,
                false
        );
    }

    private String render(ResearchReportRequest request,
                          List<String> laboratoryRunIds,
                          List<String> evidenceIds,
                          List<String> references) {
        String line = System.lineSeparator();
        StringBuilder out = new StringBuilder();
        out.append("# Research Report ").append(request.reportId()).append(line).append(line);
        out.append("- strategyId: ").append(request.strategyId()).append(line);
        out.append("- laboratoryRuns: ").append(joined(laboratoryRunIds)).append(line);
        out.append("- experimentalEvidence: ").append(joined(evidenceIds)).append(line);
        out.append("- generatedAt: ").append(request.generatedAt()).append(line);
        out.append("- operationalStatus: ").append(request.operationalStatus().name()).append(line);
        section(out, "Researched subject", request.researchedSubject());
        section(out, "Tested hypothesis", request.testedHypothesis());
        section(out, "Research context", request.researchContext());
        list(out, "Data contexts", request.dataContexts());
        list(out, "Evidence sources", request.evidenceSources());
        List<String> metrics = new ArrayList<>();
        for (Map.Entry<String, Object> metric : request.observedMetrics().entrySet()) {
            metrics.add(metric.getKey() + ": " + metric.getValue());
        }
        list(out, "Observed metrics", metrics);
        list(out, "Identified risks", request.identifiedRisks());
        section(out, "Conclusion", request.conclusion());
        section(out, "Recommended next step", request.recommendedNextStep());
        list(out, "References", references);
        out.append(line).append("Human review is required. Live execution is not allowed.").append(line);
        return out.toString();
    }

    private void section(StringBuilder out, String title, String text) {
        String line = System.lineSeparator();
        out.append(line).append("## ").append(title).append(line).append(line);
        out.append(text.isBlank() ? "-" : text).append(line);
    }

    private void list(StringBuilder out, String title, List<String> items) {
        String line = System.lineSeparator();
        out.append(line).append("## ").append(title).append(line).append(line);
        if (items.isEmpty()) {
            out.append("-").append(line);
        }
        items.forEach(item -> out.append("- ").append(item).append(line));
    }

    /**
     * The leading id comes first when non-blank, then the list in its order; blanks and repeats
     * are dropped, so "r1" with [r1, r2] gives [r1, r2].
     */
    private List<String> distinct(String leading, List<String> values) {
        Set<String> result = new LinkedHashSet<>();
        if (!leading.isBlank()) {
            result.add(leading);
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                result.add(value.trim());
            }
        }
        return List.copyOf(result);
    }

    private String joined(List<String> values) {
        return values.isEmpty() ? "-" : String.join(", ", values);
    }
}
