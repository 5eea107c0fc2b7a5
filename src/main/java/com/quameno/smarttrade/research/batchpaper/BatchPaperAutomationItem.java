/*
 * Immutable record of one version's paper outcome. Only researchVersionId and the status are
 * mandatory. Every other text field is trimmed, and null or blank becomes an empty string, so
 * readers never see null there.
 */
package com.quameno.smarttrade.research.batchpaper;

import com.quameno.smarttrade.lab.paper.PaperAutomationStatus;

import java.util.Objects;

/**
 * BatchPaperAutomationItem registra el resultado de Paper Automation para una Research Version.
 * No promete rentabilidad ni habilita broker execution.
 */
public record BatchPaperAutomationItem(
        String researchVersionId,
        String versionLabel,
        String strategyId,
        String laboratoryRunId,
        PaperAutomationStatus paperAutomationStatus,
        String evidenceRef,
        String reportRef,
        String readinessRef,
        String outcomeReason,
        String recommendedNextStep
) {

    public BatchPaperAutomationItem {
        researchVersionId = requireText(researchVersionId, "researchVersionId");
        // The engine relies on this defaulting when it passes empty strings, or ids from a result
        // that may be null.
        versionLabel = defaultText(versionLabel, "");
        strategyId = defaultText(strategyId, "");
        laboratoryRunId = defaultText(laboratoryRunId, "");
        paperAutomationStatus = Objects.requireNonNull(paperAutomationStatus, "paperAutomationStatus");
        evidenceRef = defaultText(evidenceRef, "");
        reportRef = defaultText(reportRef, "");
        readinessRef = defaultText(readinessRef, "");
        outcomeReason = defaultText(outcomeReason, "");
        recommendedNextStep = defaultText(recommendedNextStep, "");
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    /**
     * Unlike requireText, a blank value is replaced by the fallback instead of throwing. A
     * non-blank value is trimmed, so " run-1 " becomes "run-1".
     */
    private static String defaultText(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value.trim();
    }
}
