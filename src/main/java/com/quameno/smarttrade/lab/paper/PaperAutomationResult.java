/*
 * Reports the outcome of one paper automation run, whether completed, blocked or failed. The
 * constructor requires the identifiers, status and both timestamps, defaults optional text and
 * freezes the message list. The artifact and path components may be null, as they are whenever no
 * evidence was written.
 */
package com.quameno.smarttrade.lab.paper;

import com.quameno.smarttrade.core.signal.PaperRuntimeArtifact;
import com.quameno.smarttrade.lab.artifact.EvidenceArtifact;
import com.quameno.smarttrade.lab.artifact.ResearchReportArtifact;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record PaperAutomationResult(
        String automationId,
        String strategyId,
        String laboratoryRunId,
        PaperAutomationStatus status,
        String paperStatus,
        String evidenceId,
        Instant startedAt,
        Instant endedAt,
        PaperRuntimeArtifact runtimeArtifact,
        EvidenceArtifact evidence,
        ResearchReportArtifact researchReport,
        Path evidencePath,
        Path researchReportPath,
        String outcomeReason,
        String recommendedNextStep,
        boolean liveExecutionAllowed,
        boolean exchangeConnected,
        boolean strategyModified,
        boolean approvalAutomatic,
        List<String> messages
) {
    public PaperAutomationResult {
        automationId = requireText(automationId, "automationId");
        strategyId = requireText(strategyId, "strategyId");
        laboratoryRunId = requireText(laboratoryRunId, "laboratoryRunId");
        status = Objects.requireNonNull(status, "status");
        // An absent runtime status is shown as "UNKNOWN", and absent evidence id, reason and next
        // step become empty strings.
        paperStatus = defaultText(paperStatus, "UNKNOWN");
        evidenceId = defaultText(evidenceId, "");
        startedAt = Objects.requireNonNull(startedAt, "startedAt");
        endedAt = Objects.requireNonNull(endedAt, "endedAt");
        outcomeReason = defaultText(outcomeReason, "");
        recommendedNextStep = defaultText(recommendedNextStep, "");
        // These four flags are forced to false whatever the caller passes, so a result can never
        // claim live execution, an exchange connection, a strategy change or automatic approval.
        liveExecutionAllowed = false;
        exchangeConnected = false;
        strategyModified = false;
        approvalAutomatic = false;
        // Null becomes an empty list; otherwise an unmodifiable copy, which rejects null elements.
        messages = messages == null ? List.of() : List.copyOf(messages);
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    private static String defaultText(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value.trim();
    }
}
