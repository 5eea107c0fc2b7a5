/*
 * Describes one paper automation run: the strategy and laboratory run it belongs to, the research
 * framing used for the report, and the paper signal to record. The compact constructor rejects
 * missing required text, trims the rest, fills derived defaults and freezes the lists, so every
 * accessor returns a non-null value.
 */
package com.quameno.smarttrade.lab.paper;

import com.quameno.smarttrade.core.signal.PaperSignalArtifact;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record PaperAutomationRequest(
        String automationId,
        String strategyId,
        String strategyDescriptorReference,
        String workspaceId,
        String technicalAnalysisDossierId,
        String laboratoryRunId,
        String experimentalEvidenceId,
        Instant requestedAt,
        String researchedSubject,
        String testedHypothesis,
        String researchContext,
        List<String> dataContexts,
        List<String> identifiedRisks,
        String recommendedNextStep,
        PaperSignalArtifact paperSignal,
        List<String> references
) {
    public PaperAutomationRequest {
        strategyId = requireText(strategyId, "strategyId");
        // Relies on strategyId having been checked and trimmed on the line above; with "alpha" and
        // no automationId this yields "alpha-paper-automation".
        automationId = defaultText(automationId, strategyId + "-paper-automation");
        strategyDescriptorReference = defaultText(strategyDescriptorReference, "");
        workspaceId = defaultText(workspaceId, "");
        technicalAnalysisDossierId = defaultText(technicalAnalysisDossierId, "");
        laboratoryRunId = requireText(laboratoryRunId, "laboratoryRunId");
        // Likewise built from the already trimmed laboratoryRunId, so "r7" gives
        // "r7-paper-evidence"; moving these lines above their sources would break the defaults.
        experimentalEvidenceId = defaultText(experimentalEvidenceId, laboratoryRunId + "-paper-evidence");
        requestedAt = Objects.requireNonNull(requestedAt, "requestedAt");
        researchedSubject = requireText(researchedSubject, "researchedSubject");
        testedHypothesis = requireText(testedHypothesis, "testedHypothesis");
        researchContext = defaultText(researchContext, "");
        dataContexts = copyList(dataContexts);
        identifiedRisks = copyList(identifiedRisks);
        recommendedNextStep = defaultText(recommendedNextStep, "Review paper evidence before human approval.");
        paperSignal = Objects.requireNonNull(paperSignal, "paperSignal");
        references = copyList(references);
    }

    /**
     * Rejects null, empty or whitespace-only text with an IllegalArgumentException naming the
     * field, and returns the value trimmed.
     */
    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    /**
     * Null or blank input takes the fallback as given, without trimming it; any other text is
     * trimmed.
     */
    private static String defaultText(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value.trim();
    }

    /**
     * A null list becomes an empty one; List.copyOf gives an unmodifiable snapshot and throws
     * NullPointerException if any element is null.
     */
    private static List<String> copyList(List<String> values) {
        return values == null ? List.of() : List.copyOf(values);
    }
}
