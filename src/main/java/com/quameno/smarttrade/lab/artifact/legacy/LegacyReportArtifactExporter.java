/*
 * Turns one legacy JSON report into a validation artifact and an evidence artifact and writes both
 * to disk. The report is parsed into a tree. The metrics extractor pulls scenario, metrics,
 * warnings and decision from it, and the finding extractor derives status, evidence level and
 * findings from those metrics. Both artifacts carry the caller's strategy and run ids and one
 * shared timestamp, and the result returns them with the paths the writer produced.
 */
package com.quameno.smarttrade.lab.artifact.legacy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.quameno.smarttrade.lab.artifact.EvidenceArtifact;
import com.quameno.smarttrade.lab.artifact.LabArtifactWriter;
import com.quameno.smarttrade.lab.artifact.ValidationArtifact;

import java.time.Instant;
import java.util.Objects;

/**
 * Export explicite legacy report -> validation/evidence JSON.
 */
public class LegacyReportArtifactExporter {

    private final ObjectMapper objectMapper;
    private final LegacyReportMetricsExtractor metricsExtractor;
    private final LegacyReportFindingExtractor findingExtractor;

    /**
     * The default mapper writes Instant values as ISO-8601 text rather than numeric timestamps,
     * because date timestamps are disabled.
     */
    public LegacyReportArtifactExporter() {
        this(new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS));
    }

    /**
     * The same mapper reads reports and is handed to the writer, so its settings also shape the
     * output files.
     */
    public LegacyReportArtifactExporter(ObjectMapper objectMapper) {
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
        this.metricsExtractor = new LegacyReportMetricsExtractor();
        this.findingExtractor = new LegacyReportFindingExtractor();
    }

    public LegacyReportExportResult export(LegacyReportReference reference) throws Exception {
        Objects.requireNonNull(reference, "reference");
        // No existence check precedes the read, so a missing or malformed report fails here with
        // the mapper's exception and nothing is written.
        JsonNode report = objectMapper.readTree(reference.sourceReportPath().toFile());
        LegacyReportMetricsExtractor.LegacyReportMetrics metrics =
                metricsExtractor.extract(report, reference.sourceReportPath());
        LegacyReportFindingExtractor.LegacyReportFindings findings = findingExtractor.extract(metrics);

        // One instant is captured and shared so both artifacts carry identical generation times.
        Instant generatedAt = Instant.now();
        ValidationArtifact validation = new ValidationArtifact(
                reference.strategyId(),
                metrics.scenario(),
                reference.runId(),
                generatedAt,
                findings.validationStatus(),
                metrics.sourceReportPath(),
                metrics.metrics(),
                metrics.warnings(),
                metrics.decision()
        );
        EvidenceArtifact evidence = new EvidenceArtifact(
                reference.strategyId(),
                reference.runId(),
                generatedAt,
                findings.evidenceLevel(),
                findings.summary(),
                findings.positiveFindings(),
                findings.negativeFindings(),
                findings.risks(),
                findings.recommendedNextAction(),
                reference.existingReferencePaths()
        );

        // Only the validation and evidence roots come from the reference; the strategies directory
        // is fixed and relative to the working directory.
        LabArtifactWriter writer = new LabArtifactWriter(
                reference.validationRoot(),
                reference.evidenceRoot(),
                java.nio.file.Path.of("data/strategies"),
                objectMapper
        );
        // Validation is written before evidence, so if the evidence write throws, the validation
        // file is already on disk.
        java.nio.file.Path validationPath = writer.writeValidation(validation);
        java.nio.file.Path evidencePath = writer.writeEvidence(evidence);
        return new LegacyReportExportResult(validation, evidence, validationPath, evidencePath);
    }

    public record LegacyReportExportResult(ValidationArtifact validation,
                                           EvidenceArtifact evidence,
                                           java.nio.file.Path validationPath,
                                           java.nio.file.Path evidencePath) {
    }
}
