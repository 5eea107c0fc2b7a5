/*
 * Writes one pipeline result to disk as a run directory under runs/<pipelineId>, holding a text
 * summary and five pretty-printed JSON files. It then copies the summary and pipeline-result.json
 * into a shared latest directory that every run overwrites. persist drives the whole flow, and the
 * payload helpers put in a NOT_AVAILABLE placeholder when a stage produced nothing, so every run
 * directory always holds the same six files. Afterwards it derives seven timeline events from the
 * result's statuses, passes them through the timeline, metrics and alert engines in that order,
 * and writes their output under intelligence/latest. The returned OperationalRunDirectory lists
 * every path written.
 */
package com.quameno.smarttrade.pipeline;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.operational.alert.OperationalAlertArtifact;
import com.quameno.smarttrade.operational.alert.OperationalAlertEngine;
import com.quameno.smarttrade.operational.alert.OperationalAlertRequest;
import com.quameno.smarttrade.operational.metrics.OperationalMetricsArtifact;
import com.quameno.smarttrade.operational.metrics.OperationalMetricsCollector;
import com.quameno.smarttrade.operational.metrics.OperationalMetricsRequest;
import com.quameno.smarttrade.operational.timeline.OperationalEvent;
import com.quameno.smarttrade.operational.timeline.OperationalEventCategory;
import com.quameno.smarttrade.operational.timeline.OperationalEventSeverity;
import com.quameno.smarttrade.operational.timeline.OperationalTimelineArtifact;
import com.quameno.smarttrade.operational.timeline.OperationalTimelineEngine;
import com.quameno.smarttrade.operational.timeline.OperationalTimelineRequest;
import com.quameno.smarttrade.operational.timeline.OperationalTimelineScope;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class OperationalArtifactStore {

    /**
     * All output paths, meaning runs/, latest/ and intelligence/latest/, are resolved from this
     * root.
     */
    private final Path operationalRoot;
    private final ObjectMapper objectMapper;
    private final OperationalRunSummaryWriter summaryWriter;

    public OperationalArtifactStore(Path operationalRoot, ObjectMapper objectMapper) {
        this(operationalRoot, objectMapper, new OperationalRunSummaryWriter());
    }

    /**
     * Package-private so that a different summary writer can be supplied; the public constructor
     * passes a new OperationalRunSummaryWriter.
     */
    OperationalArtifactStore(Path operationalRoot,
                             ObjectMapper objectMapper,
                             OperationalRunSummaryWriter summaryWriter) {
        this.operationalRoot = Objects.requireNonNull(operationalRoot, "operationalRoot");
        // The mapper is copied before modules are registered, so the caller's instance is left
        // unchanged; findAndRegisterModules adds any Jackson modules found on the classpath.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper").copy().findAndRegisterModules();
        this.summaryWriter = Objects.requireNonNull(summaryWriter, "summaryWriter");
    }

    /**
     * Symbol and timeframe are not read from the result; they only feed the summary text and the
     * pipeline snapshot. The pipeline id becomes the run directory name, so persisting a second
     * result with the same id overwrites that run's files. Any IOException propagates and stops
     * the remaining steps.
     */
    public OperationalRunDirectory persist(EndToEndSandboxPipelineResult result,
                                           String symbol,
                                           String timeframe) throws IOException {
        Objects.requireNonNull(result, "result");
        String runId = result.pipelineId();
        Path runPath = operationalRoot.resolve("runs").resolve(runId);
        Path latestPath = operationalRoot.resolve("latest");
        // createDirectories succeeds when the directory already exists, so later runs reuse runs/
        // and latest/.
        Files.createDirectories(runPath);
        Files.createDirectories(latestPath);
        Path summaryPath = runPath.resolve("summary.txt");
        Path pipelineResultPath = runPath.resolve("pipeline-result.json");
        Path evidencePath = runPath.resolve("evidence.json");
        Path researchReportPath = runPath.resolve("research-report.json");
        Path paperReadinessPath = runPath.resolve("paper-readiness.json");
        Path sandboxExecutionPath = runPath.resolve("sandbox-execution.json");
        Path latestSummaryPath = latestPath.resolve("summary.txt");
        Path latestPipelineResultPath = latestPath.resolve("pipeline-result.json");

        // All per-run files are written before anything is copied to latest, so if one of these
        // writes throws, latest still holds the previous run's summary and pipeline result.
        Files.writeString(summaryPath, summaryWriter.summary(result, symbol, timeframe));
        writeJson(pipelineResultPath, pipelineSnapshot(result, symbol, timeframe, runPath));
        writeJson(evidencePath, evidencePayload(result));
        writeJson(researchReportPath, researchReportPayload(result));
        writeJson(paperReadinessPath, paperReadinessPayload(result));
        writeJson(sandboxExecutionPath, sandboxExecutionPayload(result));
        // REPLACE_EXISTING is needed because latest is shared across runs; without it the second
        // persist would throw FileAlreadyExistsException.
        Files.copy(summaryPath, latestSummaryPath, StandardCopyOption.REPLACE_EXISTING);
        Files.copy(pipelineResultPath, latestPipelineResultPath, StandardCopyOption.REPLACE_EXISTING);
        // This runs last, so the run and latest files already exist if building or writing the
        // intelligence artifacts throws.
        persistOperationalIntelligence(result);

        return new OperationalRunDirectory(
                runId,
                runPath,
                summaryPath,
                pipelineResultPath,
                evidencePath,
                researchReportPath,
                paperReadinessPath,
                sandboxExecutionPath,
                latestPath,
                latestSummaryPath,
                latestPipelineResultPath
        );
    }

    /**
     * The default pretty printer indents each JSON file; writeValue creates the file or truncates
     * an existing one.
     */
    private void writeJson(Path path, Object value) throws IOException {
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(path.toFile(), value);
    }

    /**
     * Each engine consumes the previous one's output: metrics are collected from the timeline, and
     * alerts are evaluated from both, so the three calls must stay in this order. These files live
     * only under intelligence/latest and are overwritten on every persist, with no per-run copy.
     */
    private void persistOperationalIntelligence(EndToEndSandboxPipelineResult result) throws IOException {
        Path latestIntelligencePath = operationalRoot.resolve("intelligence").resolve("latest");
        Files.createDirectories(latestIntelligencePath);

        OperationalTimelineArtifact timeline = new OperationalTimelineEngine().build(
                new OperationalTimelineRequest(
                        "operational-timeline-" + result.pipelineId(),
                        OperationalTimelineScope.PIPELINE_RUN,
                        result.strategyId(),
                        result.pipelineId(),
                        operationalEvents(result)
                )
        );
        OperationalMetricsArtifact metrics = new OperationalMetricsCollector().collect(
                new OperationalMetricsRequest("operational-metrics-" + result.pipelineId(), timeline)
        );
        List<OperationalAlertArtifact> alerts = new OperationalAlertEngine().evaluate(
                new OperationalAlertRequest(timeline, metrics)
        );

        writeJson(latestIntelligencePath.resolve("timeline.json"), timeline);
        writeJson(latestIntelligencePath.resolve("metrics.json"), metrics);
        writeJson(latestIntelligencePath.resolve("alerts.json"), alerts);
    }

    /**
     * All seven events share one Instant.now() base spaced one second apart, so their order is
     * fixed even on a coarse clock; with a base of 12:00:00, pipeline-started is at 12:00:00 and
     * pipeline-finished at 12:00:06. The timestamps record when persist ran, not when each stage
     * ran. Optional statuses go through name(), so a null research status gives the event type
     * "RESEARCH_REPORT_" and WARNING severity.
     */
    private List<OperationalEvent> operationalEvents(EndToEndSandboxPipelineResult result) {
        Instant base = Instant.now();
        return List.of(
                event(result, "pipeline-started", "PIPELINE_STARTED", OperationalEventCategory.PIPELINE,
                        OperationalEventSeverity.INFO, base, result.pipelineId(), "Operational pipeline run started."),
                event(result, "paper-automation", "PAPER_AUTOMATION_" + result.paperAutomationStatus().name(),
                        OperationalEventCategory.PAPER, severityForStatus(result.paperAutomationStatus()),
                        base.plusSeconds(1), result.evidenceId(), "Paper Automation status: " + result.paperAutomationStatus().name()),
                event(result, "research-report", "RESEARCH_REPORT_" + name(result.researchReportStatus()),
                        OperationalEventCategory.RESEARCH, severityForStatus(result.researchReportStatus()),
                        base.plusSeconds(2), result.reportPath(), "Research Report status: " + name(result.researchReportStatus())),
                event(result, "paper-readiness", "PAPER_READINESS_" + name(result.readinessStatus()),
                        OperationalEventCategory.VALIDATION, severityForStatus(result.readinessStatus()),
                        base.plusSeconds(3), result.laboratoryRunId(), "Paper Readiness status: " + name(result.readinessStatus())),
                event(result, "executor-boundary", "EXECUTOR_BOUNDARY_" + name(result.boundaryStatus()),
                        OperationalEventCategory.SANDBOX, severityForStatus(result.boundaryStatus()),
                        base.plusSeconds(4), result.executionId(), "Executor Boundary status: " + name(result.boundaryStatus())),
                event(result, "sandbox-execution", "SANDBOX_EXECUTION_" + name(result.sandboxStatus()),
                        OperationalEventCategory.SANDBOX, severityForStatus(result.sandboxStatus()),
                        base.plusSeconds(5), result.executionId(), "Sandbox Execution status: " + name(result.sandboxStatus())),
                event(result, "pipeline-finished", "PIPELINE_" + result.status().name(), OperationalEventCategory.PIPELINE,
                        severityForPipeline(result.status()), base.plusSeconds(6), result.pipelineId(),
                        "Operational pipeline finished with status: " + result.status().name())
        );
    }

    /**
     * Event ids take the form operational-event-<pipelineId>-<suffix>, so with pipeline id p1 the
     * paper step becomes operational-event-p1-paper-automation; each event passes a different
     * suffix, which keeps ids unique within one run. The source field is always the fixed string
     * OperationalArtifactStore.
     */
    private OperationalEvent event(EndToEndSandboxPipelineResult result,
                                   String suffix,
                                   String eventType,
                                   OperationalEventCategory category,
                                   OperationalEventSeverity severity,
                                   Instant occurredAt,
                                   String relatedArtifactId,
                                   String message) {
        return new OperationalEvent(
                "operational-event-" + result.pipelineId() + "-" + suffix,
                eventType,
                category,
                occurredAt,
                "OperationalArtifactStore",
                relatedArtifactId,
                result.pipelineId(),
                result.strategyId(),
                severity,
                message
        );
    }

    /**
     * The switch expression has no default, so it must name every EndToEndSandboxPipelineStatus
     * constant; adding a constant without a case here stops compilation.
     */
    private OperationalEventSeverity severityForPipeline(EndToEndSandboxPipelineStatus status) {
        return switch (status) {
            case COMPLETED -> OperationalEventSeverity.INFO;
            case BLOCKED, INCONCLUSIVE -> OperationalEventSeverity.WARNING;
            case FAILED -> OperationalEventSeverity.ERROR;
        };
    }

    /**
     * Classifies by substring of the constant name, because the stage statuses come from different
     * enum types. Null maps to WARNING. FAILED and REJECTED are checked first, so a name
     * containing both FAILED and BLOCKED yields ERROR; a name matching none of the words yields
     * INFO.
     */
    private OperationalEventSeverity severityForStatus(Enum<?> value) {
        if (value == null) {
            return OperationalEventSeverity.WARNING;
        }
        String status = value.name();
        if (status.contains("FAILED") || status.contains("REJECTED")) {
            return OperationalEventSeverity.ERROR;
        }
        if (status.contains("BLOCKED") || status.contains("INCONCLUSIVE") || status.contains("CANCELLED")) {
            return OperationalEventSeverity.WARNING;
        }
        return OperationalEventSeverity.INFO;
    }

    /**
     * A LinkedHashMap keeps the JSON keys in this insertion order. runPath is stored as the string
     * resolved from the root, and OperationalPipelineInspector reads it back to find the run's
     * other files. Optional stage statuses are stored as empty strings when null, via name().
     */
    private Map<String, Object> pipelineSnapshot(EndToEndSandboxPipelineResult result,
                                                 String symbol,
                                                 String timeframe,
                                                 Path runPath) {
        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("runId", result.pipelineId());
        snapshot.put("runPath", runPath.toString());
        snapshot.put("strategyId", result.strategyId());
        snapshot.put("laboratoryRunId", result.laboratoryRunId());
        snapshot.put("symbol", symbol);
        snapshot.put("timeframe", timeframe);
        snapshot.put("pipelineStatus", result.status().name());
        snapshot.put("paperAutomationStatus", result.paperAutomationStatus().name());
        snapshot.put("researchReportStatus", name(result.researchReportStatus()));
        snapshot.put("readinessStatus", name(result.readinessStatus()));
        snapshot.put("boundaryStatus", name(result.boundaryStatus()));
        snapshot.put("sandboxStatus", name(result.sandboxStatus()));
        snapshot.put("evidenceId", result.evidenceId());
        snapshot.put("evidencePath", result.evidencePath());
        snapshot.put("reportPath", result.reportPath());
        snapshot.put("executionId", result.executionId());
        snapshot.put("outcomeReason", result.outcomeReason());
        snapshot.put("recommendedNextStep", result.recommendedNextStep());
        snapshot.put("sandbox", result.sandbox());
        snapshot.put("live", result.live());
        snapshot.put("orderSent", result.orderSent());
        snapshot.put("exchangeAdapterInvoked", result.exchangeAdapterInvoked());
        snapshot.put("messages", result.messages());
        return snapshot;
    }

    /**
     * Falls back to the placeholder when either the paper automation result or its evidence is
     * null, so evidence.json is written on every run.
     */
    private Object evidencePayload(EndToEndSandboxPipelineResult result) {
        if (result.paperAutomationResult() != null && result.paperAutomationResult().evidence() != null) {
            return result.paperAutomationResult().evidence();
        }
        return unavailable(result, "Experimental Evidence was not produced by this run.");
    }

    /**
     * Uses the same null chain as evidencePayload, but checks the research report.
     */
    private Object researchReportPayload(EndToEndSandboxPipelineResult result) {
        if (result.paperAutomationResult() != null && result.paperAutomationResult().researchReport() != null) {
            return result.paperAutomationResult().researchReport();
        }
        return unavailable(result, "Research Report was not produced by this run.");
    }

    /**
     * Serializes whatever artifact object the result holds, so the file's JSON shape comes from
     * that type and not from this class.
     */
    private Object paperReadinessPayload(EndToEndSandboxPipelineResult result) {
        if (result.paperReadinessArtifact() != null) {
            return result.paperReadinessArtifact();
        }
        return unavailable(result, "Paper Readiness was not produced by this run.");
    }

    private Object sandboxExecutionPayload(EndToEndSandboxPipelineResult result) {
        if (result.sandboxExecutionResult() != null) {
            return result.sandboxExecutionResult();
        }
        return unavailable(result, "Sandbox Execution Result was not produced by this run.");
    }

    /**
     * Placeholder written in place of a missing stage artifact; the fixed status NOT_AVAILABLE
     * tells it apart from a real artifact, and reason names the absent stage.
     */
    private Map<String, Object> unavailable(EndToEndSandboxPipelineResult result, String reason) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("runId", result.pipelineId());
        value.put("strategyId", result.strategyId());
        value.put("status", "NOT_AVAILABLE");
        value.put("reason", reason);
        return value;
    }

    /**
     * Maps null to an empty string so optional statuses never throw here; non-null enums pass
     * through as their constant name.
     */
    private String name(Enum<?> value) {
        return value == null ? "" : value.name();
    }
}
