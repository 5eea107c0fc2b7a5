/*
 * Renders an operator report artifact as a Markdown document and can write that document to disk.
 * toMarkdown builds all the text in one StringBuilder and emits the sections in a fixed order:
 * status, source, evidence window, applied filters, trace, totals, count breakdowns, optional
 * metadata, and two fixed closing sections. Field tables go through appendTable, which sorts rows
 * by key and wraps every value in an inline code span. Count tables list keys with right-aligned
 * counts. Null values appear as the "nao disponivel" placeholder through value(), and escape()
 * keeps each cell on one line and stops its text from breaking columns or code spans.
 */
package com.quameno.smarttrade.consumer.operator;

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

public class OperatorReportMarkdownWriter {

    /**
     * This is a relative path, so it resolves against the process working directory; the runner
     * also uses it as its default output.
     */
    public static final Path DEFAULT_OUTPUT = Path.of("data/reports/operator/operator-report.md");

    public Path write(OperatorReportArtifact artifact) {
        return write(artifact, DEFAULT_OUTPUT);
    }

    /**
     * Makes sure the parent directories exist, then writes the rendered text as UTF-8.
     * Files.writeString with no options creates or truncates the file, so an existing report at
     * the same path is replaced. An IOException from either step is rethrown as an unchecked
     * exception with the target path in its message, and on success the same path is returned.
     */
    public Path write(OperatorReportArtifact artifact, Path output) {
        Objects.requireNonNull(output, "output must not be null");
        try {
            // A bare file name has no parent, so no directory is created and the file lands
            // directly in the working directory.
            Path parent = output.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(output, toMarkdown(artifact), StandardCharsets.UTF_8);
            return output;
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to write operator report markdown to " + output, exception);
        }
    }

    /**
     * Builds the text without touching the file system. Map.of rejects null values, so anything
     * put into a table without passing through value() must be non-null: schemaVersion, reportId,
     * reportStatus and the four trace fields. Otherwise this throws NullPointerException.
     */
    public String toMarkdown(OperatorReportArtifact artifact) {
        Objects.requireNonNull(artifact, "artifact must not be null");
        StringBuilder markdown = new StringBuilder();
        markdown.append("# Operator Report").append(System.lineSeparator()).append(System.lineSeparator());
        markdown.append(artifact.summaryTitle()).append(System.lineSeparator()).append(System.lineSeparator());

        // The reason row repeats the metadata entry "reason"; it shows the placeholder when the
        // artifact's metadata has no such key.
        appendTable(markdown, "Status", Map.of(
                "schemaVersion", artifact.schemaVersion(),
                "reportId", artifact.reportId(),
                "generatedAt", value(artifact.generatedAt()),
                "reportStatus", artifact.reportStatus().name(),
                "reason", value(artifact.metadata().get("reason"))));
        appendStatusNote(markdown, artifact);

        appendTable(markdown, "Source", Map.of(
                "sourceArtifactId", value(artifact.sourceArtifactId()),
                "sourceSchemaVersion", value(artifact.sourceSchemaVersion()),
                "sourceGeneratedAt", value(artifact.sourceGeneratedAt())));

        appendTable(markdown, "Evidence Window", Map.of(
                "firstSeenAt", value(artifact.firstSeenAt()),
                "lastSeenAt", value(artifact.lastSeenAt())));

        // Filters come from the query stored in the artifact, not from anything recomputed here,
        // and a null query is shown as EvidenceSummaryQuery.all().
        appendAppliedFilters(markdown, artifact);

        appendTable(markdown, "Trace", Map.of(
                "runId", artifact.trace().runId(),
                "sourceType", artifact.trace().sourceType().name(),
                "origin", artifact.trace().origin(),
                "strategyId", artifact.trace().strategyId()));

        appendTable(markdown, "Totals", Map.of(
                "totalSignals", artifact.totalSignals(),
                "totalRuntimeArtifacts", artifact.totalRuntimeArtifacts(),
                "acceptedCount", artifact.acceptedCount(),
                "rejectedCount", artifact.rejectedCount(),
                "failedCount", artifact.failedCount(),
                "recordedCount", artifact.recordedCount()));

        // Rows in every breakdown table are sorted by key, so the output does not depend on the
        // iteration order of the source maps.
        markdown.append("## Breakdowns").append(System.lineSeparator()).append(System.lineSeparator());
        markdown.append("Breakdowns aggregate signal and runtime artifact evidence from the source summary.")
                .append(System.lineSeparator()).append(System.lineSeparator());
        appendCountTable(markdown, "Count By StrategyId", artifact.countByStrategyId());
        appendCountTable(markdown, "Count By Symbol", artifact.countBySymbol());
        appendCountTable(markdown, "Count By Action", artifact.countByAction());
        appendCountTable(markdown, "Count By Mode", artifact.countByMode());
        appendCountTable(markdown, "Count By Status", artifact.countByStatus());
        appendCountTable(markdown, "Rejection Reasons", artifact.rejectionReasons());

        appendMetadata(markdown, artifact.metadata());
        appendUnavailableMetrics(markdown);
        appendOperationalBoundaries(markdown);
        return markdown.toString();
    }

    /**
     * Maps each status to a one-line hint, and every current enum value has a branch. A status
     * with no branch would leave only the "Status note: " prefix followed by the blank lines.
     */
    private void appendStatusNote(StringBuilder markdown, OperatorReportArtifact artifact) {
        markdown.append("Status note: ");
        if (artifact.reportStatus() == OperatorReportStatus.READY) {
            markdown.append("evidence summary available.");
        } else if (artifact.reportStatus() == OperatorReportStatus.EMPTY) {
            markdown.append("no evidence summary was found. Check input path, empty file, or query filters.");
        } else if (artifact.reportStatus() == OperatorReportStatus.INVALID_SOURCE) {
            markdown.append("source artifact was not valid for an operator report.");
        } else if (artifact.reportStatus() == OperatorReportStatus.FAILED) {
            markdown.append("controlled failure. Check input NDJSON and read/write permissions.");
        }
        markdown.append(System.lineSeparator()).append(System.lineSeparator());
    }

    /**
     * Map.of gives no defined iteration order, so rows are sorted by key to keep the output
     * stable. For example, the Trace table always lists origin, runId, sourceType, strategyId in
     * that order. Each value is turned into text with value(), escaped, and wrapped in backticks.
     */
    private void appendTable(StringBuilder markdown, String title, Map<String, Object> values) {
        markdown.append("## ").append(title).append(System.lineSeparator()).append(System.lineSeparator());
        markdown.append("| Field | Value |").append(System.lineSeparator());
        markdown.append("| --- | --- |").append(System.lineSeparator());
        values.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> markdown.append("| ")
                        .append(escape(entry.getKey()))
                        .append(" | `")
                        .append(escape(value(entry.getValue())))
                        .append("` |")
                        .append(System.lineSeparator()));
        markdown.append(System.lineSeparator());
    }

    private void appendAppliedFilters(StringBuilder markdown, OperatorReportArtifact artifact) {
        // sourceType is printed with name(), so its null case spells out the placeholder here
        // because value() cannot be reached once name() is called.
        EvidenceSummaryQuery effectiveQuery = artifact.query() == null ? EvidenceSummaryQuery.all() : artifact.query();
        appendTable(markdown, "Applied Filters", Map.of(
                "scope", hasFocusedFilters(artifact) ? "FOCUSED" : "AGGREGATE",
                "runId", value(effectiveQuery.runId()),
                "sourceType", effectiveQuery.sourceType() == null ? "nao disponivel" : effectiveQuery.sourceType().name(),
                "origin", value(effectiveQuery.origin()),
                "strategyId", value(effectiveQuery.strategyId())));
    }

    /**
     * Returns true when any one of runId, sourceType, origin or strategyId is set. For example, a
     * query restricted only by strategyId counts as FOCUSED; only a query with all four null is
     * AGGREGATE.
     */
    private boolean hasFocusedFilters(OperatorReportArtifact artifact) {
        EvidenceSummaryQuery query = artifact.query() == null ? EvidenceSummaryQuery.all() : artifact.query();
        return query.runId() != null
                || query.sourceType() != null
                || query.origin() != null
                || query.strategyId() != null;
    }

    /**
     * A null or empty map still produces a table with one placeholder row counting 0, so each
     * breakdown heading always has a body. A non-empty map is sorted by key and its Long counts
     * are printed as they are; the "---:" separator right-aligns the count column.
     */
    private void appendCountTable(StringBuilder markdown, String title, Map<String, Long> counts) {
        markdown.append("### ").append(title).append(System.lineSeparator()).append(System.lineSeparator());
        markdown.append("| Key | Count |").append(System.lineSeparator());
        markdown.append("| --- | ---: |").append(System.lineSeparator());
        if (counts == null || counts.isEmpty()) {
            markdown.append("| `nao disponivel` | 0 |").append(System.lineSeparator());
        } else {
            counts.entrySet().stream()
                    .sorted(Comparator.comparing(Map.Entry::getKey))
                    .forEach(entry -> markdown.append("| `")
                            .append(escape(entry.getKey()))
                            .append("` | ")
                            .append(entry.getValue())
                            .append(" |")
                            .append(System.lineSeparator()));
        }
        markdown.append(System.lineSeparator());
    }

    /**
     * Unlike the count tables, this section is left out entirely when the metadata is null or
     * empty. Otherwise it is rendered as a normal field table with sorted keys and values turned
     * into text.
     */
    private void appendMetadata(StringBuilder markdown, Map<String, Object> metadata) {
        if (metadata == null || metadata.isEmpty()) {
            return;
        }
        appendTable(markdown, "Metadata", metadata);
    }

    /**
     * The text is fixed and does not depend on the artifact, so these metrics are always listed as
     * not calculated.
     */
    private void appendUnavailableMetrics(StringBuilder markdown) {
        markdown.append("## Metrics Not Available").append(System.lineSeparator()).append(System.lineSeparator());
        markdown.append("These fields are not calculated by the Paper Evidence Summary contract.")
                .append(System.lineSeparator()).append(System.lineSeparator());
        markdown.append("- PnL: nao calculado").append(System.lineSeparator());
        markdown.append("- winRate: nao calculado").append(System.lineSeparator());
        markdown.append("- profitFactor: nao calculado").append(System.lineSeparator());
        markdown.append("- expectancy: nao calculado").append(System.lineSeparator());
        markdown.append("- drawdown: nao calculado").append(System.lineSeparator());
        markdown.append("- slippage: nao calculado").append(System.lineSeparator());
        markdown.append("- fees: nao calculado").append(System.lineSeparator());
        markdown.append(System.lineSeparator());
    }

    /**
     * Fixed disclaimers that close every report. Unlike the other sections, this one adds no
     * trailing blank line, so the document ends at the last bullet's line separator.
     */
    private void appendOperationalBoundaries(StringBuilder markdown) {
        markdown.append("## Operational Boundaries").append(System.lineSeparator()).append(System.lineSeparator());
        markdown.append("- This report is not a trading recommendation.").append(System.lineSeparator());
        markdown.append("- Controlled paper/shadow evidence is not proof of an approved live strategy.")
                .append(System.lineSeparator());
        markdown.append("- This report does not approve live trading, buy, sell, or strategy promotion.")
                .append(System.lineSeparator());
        markdown.append("- This report does not execute trades, create orders, call Executor, or call Exchange.")
                .append(System.lineSeparator());
        markdown.append("- This report does not calculate PnL, winRate, profitFactor, expectancy, drawdown, slippage, or fees.")
                .append(System.lineSeparator());
    }

    /**
     * This is the single place where null becomes the "nao disponivel" placeholder. An Instant
     * prints in ISO-8601 form and every other value goes through String.valueOf.
     */
    private String value(Object value) {
        if (value == null) {
            return "nao disponivel";
        }
        if (value instanceof Instant instant) {
            return instant.toString();
        }
        return String.valueOf(value);
    }

    /**
     * Joins multi-line text with spaces so a cell stays on one table row. It escapes pipes so they
     * do not split columns and turns backticks into apostrophes so they cannot close the
     * surrounding code span: for example, "a|b\n`c`" becomes "a\|b 'c'". An empty string has no
     * lines and comes back empty.
     */
    private String escape(String value) {
        return value.lines()
                .map(line -> line.replace("|", "\\|").replace("`", "'"))
                .collect(Collectors.joining(" "));
    }
}
