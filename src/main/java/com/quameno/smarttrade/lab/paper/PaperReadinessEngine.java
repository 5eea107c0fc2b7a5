/*
 * Decides whether a strategy's laboratory run may go on in paper trading. It checks a research
 * report, a paper automation result and experimental evidence in a fixed order, and the first
 * matching verdict becomes the returned PaperReadinessArtifact. evaluate computes the timestamp
 * and reference strings first. It then walks guard clauses: missing inputs, id consistency,
 * rejection, automation status and missing evidence. Every branch goes through artifact, so all
 * results share one shape. The only state is the injected Clock, so one instance can serve many
 * calls.
 */
package com.quameno.smarttrade.lab.paper;

import com.quameno.smarttrade.lab.artifact.EvidenceArtifact;
import com.quameno.smarttrade.lab.artifact.ResearchReportArtifact;
import com.quameno.smarttrade.lab.artifact.ResearchReportStatus;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PaperReadinessEngine {

    /**
     * Sole source of the generatedAt timestamp; a fixed clock makes results repeatable.
     */
    private final Clock clock;

    public PaperReadinessEngine(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * The first failing check wins. A REJECTED report whose automation also FAILED and which lacks
     * evidence returns REJECTED. A passing report with FAILED automation and no evidence returns
     * BLOCKED, not INCONCLUSIVE. Only blank ids throw; every other input problem becomes a status
     * in the returned artifact.
     */
    public PaperReadinessArtifact evaluate(
            String strategyId,
            String laboratoryRunId,
            ResearchReportArtifact report,
            PaperAutomationResult automationResult,
            EvidenceArtifact evidence) {
        // Ids are trimmed before comparison, so " s1 " matches an input whose strategyId is "s1".
        // The later equals checks are still exact and case-sensitive.
        String normalizedStrategyId = requireText(strategyId, "strategyId");
        String normalizedRunId = requireText(laboratoryRunId, "laboratoryRunId");
        // Read once so every branch stamps the same instant.
        Instant generatedAt = Instant.now(clock);
        // Built before any null check because both helpers accept null inputs, so even
        // INCONCLUSIVE results carry whatever references exist.
        String reportReference = reportReference(report);
        List<String> evidenceReferences = evidenceReferences(evidence, automationResult);

        // Checked before anything dereferences report; the automation status falls back to
        // INCONCLUSIVE if that input is missing too.
        if (report == null) {
            return artifact(
                    normalizedStrategyId,
                    normalizedRunId,
                    PaperReadinessStatus.INCONCLUSIVE,
                    List.of("Research Report is missing."),
                    List.of("Research Report is required for Paper Readiness."),
                    List.of("Generate or attach a Research Report before readiness evaluation."),
                    reportReference,
                    evidenceReferences,
                    automationStatus(automationResult),
                    generatedAt);
        }

        // Must precede the id checks below, which call automationResult accessors.
        if (automationResult == null) {
            return artifact(
                    normalizedStrategyId,
                    normalizedRunId,
                    PaperReadinessStatus.INCONCLUSIVE,
                    List.of("Paper Automation Result is missing."),
                    List.of("Paper Automation Result is required for Paper Readiness."),
                    List.of("Run Paper Automation before readiness evaluation."),
                    reportReference,
                    evidenceReferences,
                    PaperAutomationStatus.INCONCLUSIVE,
                    generatedAt);
        }

        // Because && binds tighter than ||, the evidence strategy id is compared only when
        // evidence is present. Absent evidence is handled later as INCONCLUSIVE rather than
        // BLOCKED here.
        if (!normalizedStrategyId.equals(report.strategyId())
                || !normalizedStrategyId.equals(automationResult.strategyId())
                || evidence != null && !normalizedStrategyId.equals(evidence.strategyId())) {
            return artifact(
                    normalizedStrategyId,
                    normalizedRunId,
                    PaperReadinessStatus.BLOCKED,
                    List.of("Input strategy ids are inconsistent."),
                    List.of("Readiness inputs must reference the same strategyId."),
                    List.of("Align Research Report, Paper Automation Result and Evidence strategy ids."),
                    reportReference,
                    evidenceReferences,
                    automationResult.status(),
                    generatedAt);
        }

        // Same pattern as the strategy check, but the evidence side is read through runId rather
        // than laboratoryRunId.
        if (!normalizedRunId.equals(report.laboratoryRunId())
                || !normalizedRunId.equals(automationResult.laboratoryRunId())
                || evidence != null && !normalizedRunId.equals(evidence.runId())) {
            return artifact(
                    normalizedStrategyId,
                    normalizedRunId,
                    PaperReadinessStatus.BLOCKED,
                    List.of("Input Laboratory Run ids are inconsistent."),
                    List.of("Readiness inputs must reference the same laboratoryRunId."),
                    List.of("Align Research Report, Paper Automation Result and Evidence Laboratory Run ids."),
                    reportReference,
                    evidenceReferences,
                    automationResult.status(),
                    generatedAt);
        }

        // A rejected report outranks every automation status, so the verdict is REJECTED even when
        // automation was BLOCKED or FAILED.
        if (report.operationalStatus() == ResearchReportStatus.REJECTED) {
            return artifact(
                    normalizedStrategyId,
                    normalizedRunId,
                    PaperReadinessStatus.REJECTED,
                    List.of("Research Report status is REJECTED."),
                    List.of("Rejected research cannot continue in Paper without revision."),
                    List.of("Revise or retire the strategy before a new paper cycle."),
                    reportReference,
                    evidenceReferences,
                    automationResult.status(),
                    generatedAt);
        }

        // The automation's own reason and next step are passed through when non-blank; the fixed
        // text is used only when they are null or blank.
        if (automationResult.status() == PaperAutomationStatus.BLOCKED) {
            return artifact(
                    normalizedStrategyId,
                    normalizedRunId,
                    PaperReadinessStatus.BLOCKED,
                    List.of("Paper Automation status is BLOCKED."),
                    List.of(nonBlankOrDefault(automationResult.outcomeReason(), "Paper Automation blocked readiness.")),
                    List.of(nonBlankOrDefault(automationResult.recommendedNextStep(), "Resolve Paper Automation blockers before readiness.")),
                    reportReference,
                    evidenceReferences,
                    automationResult.status(),
                    generatedAt);
        }

        // FAILED automation also maps to BLOCKED readiness and differs only in the fallback
        // wording.
        if (automationResult.status() == PaperAutomationStatus.FAILED) {
            return artifact(
                    normalizedStrategyId,
                    normalizedRunId,
                    PaperReadinessStatus.BLOCKED,
                    List.of("Paper Automation status is FAILED."),
                    List.of(nonBlankOrDefault(automationResult.outcomeReason(), "Paper Automation failed before readiness.")),
                    List.of(nonBlankOrDefault(automationResult.recommendedNextStep(), "Inspect Paper Automation failure before readiness.")),
                    reportReference,
                    evidenceReferences,
                    automationResult.status(),
                    generatedAt);
        }

        // Reached only when report and automation both pass, so missing evidence is the last gap
        // and yields INCONCLUSIVE.
        if (evidence == null) {
            return artifact(
                    normalizedStrategyId,
                    normalizedRunId,
                    PaperReadinessStatus.INCONCLUSIVE,
                    List.of("Experimental Evidence is missing."),
                    List.of("Evidence is required before continued Paper readiness."),
                    List.of("Attach or generate Experimental Evidence for the Laboratory Run."),
                    reportReference,
                    evidenceReferences,
                    automationResult.status(),
                    generatedAt);
        }

        // The ready verdict has an empty blockers list and three reasons naming the checks that
        // passed.
        return artifact(
                normalizedStrategyId,
                normalizedRunId,
                PaperReadinessStatus.READY_FOR_CONTINUED_PAPER,
                List.of(
                        "Research Report does not reject the strategy.",
                        "Paper Automation completed without blocking readiness.",
                        "Experimental Evidence is present."),
                List.of(),
                List.of("Continue Paper validation and keep Human Review before any Live step."),
                reportReference,
                evidenceReferences,
                automationResult.status(),
                generatedAt);
    }

    /**
     * Single construction point for every verdict, so the branches differ only in the values they
     * pass. The flag just before generatedAt is always true.
     */
    private PaperReadinessArtifact artifact(
            String strategyId,
            String laboratoryRunId,
            PaperReadinessStatus status,
            List<String> reasons,
            List<String> blockers,
            List<String> requiredActions,
            String reportReference,
            List<String> evidenceReferences,
            PaperAutomationStatus automationStatus,
            Instant generatedAt) {
        return new PaperReadinessArtifact(
                strategyId,
                laboratoryRunId,
                status,
                reasons,
                blockers,
                requiredActions,
                reportReference,
                evidenceReferences,
                automationStatus,
                true,
                generatedAt);
    }

    /**
     * Yields empty text for a missing report; otherwise it prefixes the report id with
     * "researchReport:".
     */
    private String reportReference(ResearchReportArtifact report) {
        if (report == null) {
            return "";
        }
        return "researchReport:" + report.reportId();
    }

    /**
     * Collects up to three references in a fixed order: automation evidence id, automation
     * evidence path, then the evidence artifact's strategy and run. For evidenceId "e1", no path,
     * and evidence for strategy "s1" run "r1", the result is ["paperAutomationEvidence:e1",
     * "evidence:s1/r1"]. List.copyOf makes the result unmodifiable.
     */
    private List<String> evidenceReferences(EvidenceArtifact evidence, PaperAutomationResult automationResult) {
        List<String> references = new ArrayList<>();
        // A blank evidence id adds no entry.
        if (automationResult != null && !automationResult.evidenceId().isBlank()) {
            references.add("paperAutomationEvidence:" + automationResult.evidenceId());
        }
        // The path is added through toString, with no prefix.
        if (automationResult != null && automationResult.evidencePath() != null) {
            references.add(automationResult.evidencePath().toString());
        }
        if (evidence != null) {
            references.add("evidence:" + evidence.strategyId() + "/" + evidence.runId());
        }
        return List.copyOf(references);
    }

    /**
     * Matters only when automationResult is null, which only the report-missing branch can meet;
     * later branches call status() directly.
     */
    private PaperAutomationStatus automationStatus(PaperAutomationResult automationResult) {
        return automationResult == null ? PaperAutomationStatus.INCONCLUSIVE : automationResult.status();
    }

    /**
     * Lets the automation's own text replace the default messages unless it is null or blank.
     */
    private String nonBlankOrDefault(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value;
    }

    /**
     * Rejects null or blank input with an IllegalArgumentException naming the field, and returns
     * the trimmed value.
     */
    private String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }
}
