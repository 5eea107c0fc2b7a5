/*
 * Turns the evidence summaries returned by an EvidenceSummaryReader into a single operator report
 * artifact. build queries the reader and returns one of three results: an EMPTY placeholder when
 * nothing comes back, an INVALID_SOURCE placeholder when every entry is null, or a READY report
 * copied from the summary with the latest generatedAt. The report's own timestamp comes from the
 * injected Clock, and the report id is built from that timestamp plus the source artifact id. This
 * service never produces FAILED.
 */
package com.quameno.smarttrade.consumer.operator;

import com.quameno.smarttrade.core.signal.PaperEvidenceTrace;
import com.quameno.smarttrade.data.paper.EvidenceSummaryArtifact;
import com.quameno.smarttrade.data.paper.EvidenceSummaryQuery;
import com.quameno.smarttrade.data.paper.EvidenceSummaryReader;

import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class OperatorReportService {

    private static final String SUMMARY_TITLE = "Paper/Shadow Evidence Summary";

    private final EvidenceSummaryReader reader;
    /**
     * Defaults to system UTC time; a fixed Clock makes generatedAt and reportId reproducible.
     */
    private final Clock clock;

    public OperatorReportService(EvidenceSummaryReader reader) {
        this(reader, Clock.systemUTC());
    }

    public OperatorReportService(EvidenceSummaryReader reader, Clock clock) {
        this.reader = Objects.requireNonNull(reader, "reader must not be null");
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
    }

    public OperatorReportArtifact build() {
        return build(EvidenceSummaryQuery.all());
    }

    /**
     * A null query is replaced by all() before reading, and that effective query is the one stored
     * on the artifact. The rendered filters therefore match what was actually sent to the reader.
     */
    public OperatorReportArtifact build(EvidenceSummaryQuery query) {
        EvidenceSummaryQuery effectiveQuery = query == null ? EvidenceSummaryQuery.all() : query;
        List<EvidenceSummaryArtifact> summaries = reader.query(effectiveQuery);
        if (summaries == null || summaries.isEmpty()) {
            return empty(effectiveQuery);
        }

        EvidenceSummaryArtifact selected = mostRecent(summaries);
        // Reached only when the list is non-empty but contains nothing except null entries.
        if (selected == null) {
            return invalidSource(effectiveQuery, "NO_VALID_SOURCE_ARTIFACT");
        }
        return map(selected, effectiveQuery);
    }

    /**
     * Scans the list once and skips null entries. Because isAfter is strict, when two entries
     * share the same generatedAt the earlier one in the list is kept. Returns null when the list
     * has no non-null element.
     */
    private EvidenceSummaryArtifact mostRecent(List<EvidenceSummaryArtifact> summaries) {
        EvidenceSummaryArtifact selected = null;
        for (EvidenceSummaryArtifact candidate : summaries) {
            if (candidate == null) {
                continue;
            }
            if (selected == null || candidate.generatedAt().isAfter(selected.generatedAt())) {
                selected = candidate;
            }
        }
        return selected;
    }

    private OperatorReportArtifact map(EvidenceSummaryArtifact source, EvidenceSummaryQuery query) {
        // The report time is taken now, separately from the source's generatedAt, which is carried
        // through as sourceGeneratedAt.
        Instant generatedAt = Instant.now(clock);
        return new OperatorReportArtifact(
                "operator-report.v1",
                reportId(generatedAt, source.artifactId()),
                generatedAt,
                source.artifactId(),
                source.schemaVersion(),
                source.generatedAt(),
                query,
                OperatorReportStatus.READY,
                SUMMARY_TITLE,
                source.totalSignals(),
                source.totalRuntimeArtifacts(),
                source.acceptedCount(),
                source.rejectedCount(),
                source.failedCount(),
                source.recordedCount(),
                source.countByStrategyId(),
                source.countBySymbol(),
                source.countByAction(),
                source.countByMode(),
                source.countByStatus(),
                source.firstSeenAt(),
                source.lastSeenAt(),
                source.rejectionReasons(),
                sourceMetadata(source),
                source.trace());
    }

    /**
     * All counts are zero and all maps are empty, so the writer prints placeholder rows. The
     * "reason" metadata entry is what the writer shows in its Status table.
     */
    private OperatorReportArtifact empty(EvidenceSummaryQuery query) {
        Instant generatedAt = Instant.now(clock);
        return new OperatorReportArtifact(
                "operator-report.v1",
                reportId(generatedAt, "empty"),
                generatedAt,
                null,
                null,
                null,
                query,
                OperatorReportStatus.EMPTY,
                SUMMARY_TITLE,
                0,
                0,
                0,
                0,
                0,
                0,
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                null,
                null,
                Map.of(),
                Map.of("reason", "NO_EVIDENCE_SUMMARY"),
                PaperEvidenceTrace.unknown(null));
    }

    /**
     * Has the same shape as empty() and differs only in status, id suffix, and the reason passed
     * in by the caller.
     */
    private OperatorReportArtifact invalidSource(EvidenceSummaryQuery query, String reason) {
        Instant generatedAt = Instant.now(clock);
        return new OperatorReportArtifact(
                "operator-report.v1",
                reportId(generatedAt, "invalid-source"),
                generatedAt,
                null,
                null,
                null,
                query,
                OperatorReportStatus.INVALID_SOURCE,
                SUMMARY_TITLE,
                0,
                0,
                0,
                0,
                0,
                0,
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                null,
                null,
                Map.of(),
                Map.of("reason", reason),
                PaperEvidenceTrace.unknown(null));
    }

    /**
     * The "source" marker is inserted first, so a "source" key in the summary's own metadata
     * overwrites it.
     */
    private Map<String, Object> sourceMetadata(EvidenceSummaryArtifact source) {
        LinkedHashMap<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("source", "EvidenceSummaryArtifact");
        metadata.putAll(source.metadata());
        return metadata;
    }

    /**
     * Removes every non-alphanumeric character from the ISO instant text, so dashes, colons and
     * dots vanish while T and Z remain. The source part keeps letters, digits and hyphens, so
     * "run/42_a" becomes "run42a" and the id reads "operator-report-<stamp>-run42a". A null or
     * blank source becomes "unknown", but a source made only of removed characters leaves an empty
     * last part.
     */
    private String reportId(Instant generatedAt, String source) {
        String generated = generatedAt.toString().replaceAll("[^0-9A-Za-z]", "");
        String sourcePart = source == null || source.isBlank()
                ? "unknown"
                : source.replaceAll("[^0-9A-Za-z-]", "");
        return "operator-report-" + generated + "-" + sourcePart;
    }
}
