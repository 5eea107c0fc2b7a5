/*
 * Renders an EvidenceHealthArtifact as Markdown and can save it to disk. toMarkdown builds the
 * document in a fixed section order: operator summary, status, source, evidence window, totals,
 * findings, rejection reasons, trace, filters, metadata, then fixed notices. Each key/value table
 * is sorted by key, so the same artifact yields the same text on a given platform; line endings
 * follow System.lineSeparator. Values pass through value() for null and Instant handling and
 * through escape() to keep table rows intact. write only adds directory creation and file output
 * around toMarkdown.
 */
package com.quameno.smarttrade.consumer.evidencehealth;

import com.quameno.smarttrade.data.paper.EvidenceSummaryQuery;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Writes Evidence Health artifacts as deterministic local Markdown diagnostics.
 */
public class EvidenceHealthMarkdownWriter {

    public static final Path DEFAULT_OUTPUT = Path.of("data/reports/evidence-health/evidence-health.md");

    /**
     * Always targets DEFAULT_OUTPUT, which is relative and so resolves against the working
     * directory.
     */
    public Path write(EvidenceHealthArtifact artifact) {
        return write(artifact, DEFAULT_OUTPUT);
    }

    /**
     * Creates missing parent directories first; a bare file name has no parent and is written to
     * the working directory. Files.writeString replaces an existing file. I/O failures become
     * IllegalStateException, so callers only see an unchecked error.
     */
    public Path write(EvidenceHealthArtifact artifact, Path output) {
        Objects.requireNonNull(output, "output must not be null");
        try {
            Path parent = output.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(output, toMarkdown(artifact), StandardCharsets.UTF_8);
            return output;
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to write evidence health markdown to " + output, exception);
        }
    }

    public String toMarkdown(EvidenceHealthArtifact artifact) {
        Objects.requireNonNull(artifact, "artifact must not be null");

        StringBuilder markdown = new StringBuilder();
        markdown.append("# Evidence Health").append(System.lineSeparator()).append(System.lineSeparator());
        markdown.append("Diagnostic view of the official Paper/Shadow evidence summary.")
                .append(System.lineSeparator())
                .append(System.lineSeparator());

        appendOperatorSummary(markdown, artifact);

        // Map.of has no defined iteration order, so these tables rely on appendTable sorting their
        // keys. Map.of also rejects null values, which is why nullable fields pass through value()
        // first. schemaVersion, artifactId and status are guaranteed non-null by the record
        // constructor. sourceReason reads the "reason" metadata entry.
        appendTable(markdown, "Diagnostic Status", Map.of(
                "schemaVersion", artifact.schemaVersion(),
                "artifactId", artifact.artifactId(),
                "generatedAt", value(artifact.generatedAt()),
                "status", artifact.status().name(),
                "diagnosticMeaning", diagnosticMeaning(artifact.status()),
                "sourceReason", value(artifact.metadata().get("reason"))
        ));
        appendTable(markdown, "Source", Map.of(
                "sourceArtifactId", value(artifact.sourceArtifactId()),
                "sourceSchemaVersion", value(artifact.sourceSchemaVersion()),
                "sourceGeneratedAt", value(artifact.sourceGeneratedAt())
        ));
        appendTable(markdown, "Evidence Window", Map.of(
                "firstSeenAt", value(artifact.firstSeenAt()),
                "lastSeenAt", value(artifact.lastSeenAt())
        ));
        // Counts go in as boxed longs and are rendered by value() through String.valueOf.
        appendTable(markdown, "Totals", Map.of(
                "totalSignals", artifact.totalSignals(),
                "totalRuntimeArtifacts", artifact.totalRuntimeArtifacts(),
                "acceptedCount", artifact.acceptedCount(),
                "rejectedCount", artifact.rejectedCount(),
                "failedCount", artifact.failedCount(),
                "recordedCount", artifact.recordedCount()
        ));
        appendFindings(markdown, artifact);
        appendCounts(markdown, "Rejection Reasons", artifact.rejectionReasons());
        // Trace fields are not wrapped in value(). This Map.of therefore requires non-null runId,
        // origin and strategyId, and sourceType() must be non-null for name().
        appendTable(markdown, "Trace", Map.of(
                "runId", artifact.trace().runId(),
                "sourceType", artifact.trace().sourceType().name(),
                "origin", artifact.trace().origin(),
                "strategyId", artifact.trace().strategyId()
        ));
        appendAppliedFilters(markdown, artifact.query());
        appendMetadata(markdown, artifact.metadata());
        // These last two sections are static text, identical for every artifact.
        appendUnavailableMetrics(markdown);
        appendOperationalBoundaries(markdown);

        return markdown.toString();
    }

    private void appendOperatorSummary(StringBuilder markdown, EvidenceHealthArtifact artifact) {
        // Falls back to all() for a null query, although the record constructor already guarantees
        // a non-null query.
        EvidenceSummaryQuery query = artifact.query() == null ? EvidenceSummaryQuery.all() : artifact.query();
        markdown.append("## Operator Summary").append(System.lineSeparator()).append(System.lineSeparator());
        markdown.append("**").append(artifact.status().name()).append("** - ")
                .append(diagnosticMeaning(artifact.status()))
                .append(System.lineSeparator())
                .append(System.lineSeparator());
        markdown.append("Diagnostic only: no trading recommendation, strategy approval, or operational authorization.")
                .append(System.lineSeparator())
                .append(System.lineSeparator());

        // Unlike appendTable, this table keeps its rows in the order written below, which is the
        // order an operator reads them.
        markdown.append("| Check | Value |").append(System.lineSeparator());
        markdown.append("| --- | --- |").append(System.lineSeparator());
        appendSummaryRow(markdown, "Source artifact", value(artifact.sourceArtifactId()));
        appendSummaryRow(markdown, "Query scope", focused(query) ? "FOCUSED" : "UNFILTERED");
        appendSummaryRow(markdown, "Trace source type", artifact.trace().sourceType().name());
        appendSummaryRow(markdown, "Trace strategy", artifact.trace().strategyId());
        appendSummaryRow(markdown, "Evidence from", value(artifact.firstSeenAt()));
        appendSummaryRow(markdown, "Evidence to", value(artifact.lastSeenAt()));
        appendSummaryRow(markdown, "Signals", String.valueOf(artifact.totalSignals()));
        appendSummaryRow(markdown, "Runtime artifacts", String.valueOf(artifact.totalRuntimeArtifacts()));
        appendSummaryRow(markdown, "Failures", String.valueOf(artifact.failedCount()));
        appendSummaryRow(markdown, "Rejections", String.valueOf(artifact.rejectedCount()));
        markdown.append(System.lineSeparator());
    }

    private void appendSummaryRow(StringBuilder markdown, String check, String value) {
        markdown.append("| ").append(escape(check))
                .append(" | `").append(escape(value)).append("` |")
                .append(System.lineSeparator());
    }

    /**
     * An exhaustive switch over the enum with no default. Adding an EvidenceHealthStatus constant
     * stops this compiling until a meaning is added here.
     */
    private String diagnosticMeaning(EvidenceHealthStatus status) {
        return switch (status) {
            case HEALTHY -> "Evidence is available with no recorded failures or rejections.";
            case EMPTY -> "No evidence was available for the applied query.";
            case WARNING -> "Evidence is available, but rejections require operator attention.";
            case DEGRADED -> "Evidence is available, but recorded failures indicate degraded health.";
            case UNKNOWN -> "Evidence health could not be determined from the available source contract.";
        };
    }

    private void appendAppliedFilters(StringBuilder markdown, EvidenceSummaryQuery query) {
        EvidenceSummaryQuery effectiveQuery = query == null ? EvidenceSummaryQuery.all() : query;
        appendTable(markdown, "Applied Filters", Map.of(
                "scope", focused(effectiveQuery) ? "FOCUSED" : "UNFILTERED",
                "runId", value(effectiveQuery.runId()),
                "sourceType", effectiveQuery.sourceType() == null ? "not available" : effectiveQuery.sourceType().name(),
                "origin", value(effectiveQuery.origin()),
                "strategyId", value(effectiveQuery.strategyId())
        ));
    }

    /**
     * A query counts as FOCUSED when any of these four fields is set. No other query fields are
     * checked, so a query narrowed only by them still shows UNFILTERED.
     */
    private boolean focused(EvidenceSummaryQuery query) {
        return query.runId() != null
                || query.sourceType() != null
                || query.origin() != null
                || query.strategyId() != null;
    }

    /**
     * Rows are sorted by key, and every value goes through value() and escape(). For example, null
     * renders as `not available` and an Instant as its ISO-8601 text. The trailing blank line
     * separates the table from the next heading.
     */
    private void appendTable(StringBuilder markdown, String title, Map<String, Object> values) {
        markdown.append("## ").append(title).append(System.lineSeparator()).append(System.lineSeparator());
        markdown.append("| Field | Value |").append(System.lineSeparator());
        markdown.append("| --- | --- |").append(System.lineSeparator());
        values.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> markdown.append("| ").append(escape(entry.getKey()))
                        .append(" | `").append(escape(value(entry.getValue()))).append("` |")
                        .append(System.lineSeparator()));
        markdown.append(System.lineSeparator());
    }

    /**
     * The count column is right-aligned. A null or empty map still emits a single none row with 0,
     * so the section is never blank. Keys are sorted; counts are written raw, outside backticks.
     */
    private void appendCounts(StringBuilder markdown, String title, Map<String, Long> counts) {
        markdown.append("## ").append(title).append(System.lineSeparator()).append(System.lineSeparator());
        markdown.append("| Reason | Count |").append(System.lineSeparator());
        markdown.append("| --- | ---: |").append(System.lineSeparator());
        if (counts == null || counts.isEmpty()) {
            markdown.append("| `none` | 0 |").append(System.lineSeparator());
        } else {
            counts.entrySet().stream()
                    .sorted(Comparator.comparing(Map.Entry::getKey))
                    .forEach(entry -> markdown.append("| `").append(escape(entry.getKey()))
                            .append("` | ").append(entry.getValue()).append(" |")
                            .append(System.lineSeparator()));
        }
        markdown.append(System.lineSeparator());
    }

    /**
     * Findings appear in the record's list order, not sorted, each escaped and wrapped in
     * backticks.
     */
    private void appendFindings(StringBuilder markdown, EvidenceHealthArtifact artifact) {
        markdown.append("## Diagnostic Findings").append(System.lineSeparator()).append(System.lineSeparator());
        if (artifact.diagnosticFindings().isEmpty()) {
            markdown.append("- No diagnostic findings.").append(System.lineSeparator());
        } else {
            artifact.diagnosticFindings().forEach(finding -> markdown.append("- `")
                    .append(escape(finding)).append("`")
                    .append(System.lineSeparator()));
        }
        markdown.append(System.lineSeparator());
    }

    /**
     * The section is omitted entirely when there is no metadata. Otherwise every entry is listed,
     * including the reason already shown under Diagnostic Status.
     */
    private void appendMetadata(StringBuilder markdown, Map<String, Object> metadata) {
        if (metadata == null || metadata.isEmpty()) {
            return;
        }
        appendTable(markdown, "Metadata", metadata);
    }

    /**
     * Lists the financial metrics as explicitly not calculated.
     */
    private void appendUnavailableMetrics(StringBuilder markdown) {
        markdown.append("## Metrics Not Available").append(System.lineSeparator()).append(System.lineSeparator());
        markdown.append("Financial performance is outside the Evidence Health contract.")
                .append(System.lineSeparator())
                .append(System.lineSeparator());
        markdown.append("- PnL: not calculated").append(System.lineSeparator());
        markdown.append("- winRate: not calculated").append(System.lineSeparator());
        markdown.append("- profitFactor: not calculated").append(System.lineSeparator());
        markdown.append("- expectancy: not calculated").append(System.lineSeparator());
        markdown.append("- drawdown: not calculated").append(System.lineSeparator());
        markdown.append("- slippage: not calculated").append(System.lineSeparator());
        markdown.append("- fees: not calculated").append(System.lineSeparator());
        markdown.append(System.lineSeparator());
    }

    private void appendOperationalBoundaries(StringBuilder markdown) {
        markdown.append("## Operational Boundaries").append(System.lineSeparator()).append(System.lineSeparator());
        markdown.append("- This diagnostic only describes official evidence already produced.")
                .append(System.lineSeparator());
        markdown.append("- It does not recalculate evidence or produce trading decisions.")
                .append(System.lineSeparator());
        markdown.append("- It does not approve strategies or authorize operational execution.")
                .append(System.lineSeparator());
        markdown.append("- It is not a recommendation to buy or sell.").append(System.lineSeparator());
    }

    /**
     * Null becomes "not available". Instant.toString gives ISO-8601 UTC text. Anything else uses
     * its own toString, so numbers appear unformatted.
     */
    private String value(Object value) {
        if (value == null) {
            return "not available";
        }
        if (value instanceof Instant instant) {
            return instant.toString();
        }
        return String.valueOf(value);
    }

    /**
     * Flattens a value to a single Markdown table line, escaping pipes and replacing backticks.
     */
    private String escape(String value) {
        // Each line of a multi-line value is escaped and the lines are joined with single spaces,
        // so "a|b", newline, "c`d" becomes "a\|b c'd". Replacing backticks stops a value from
        // closing the inline code span around it. An empty string yields an empty result. Input
        // must be non-null, which is why table values go through value() first.
        return value.lines()
                .map(line -> line.replace("|", "\\|").replace("`", "'"))
                .collect(Collectors.joining(" "));
    }
}
