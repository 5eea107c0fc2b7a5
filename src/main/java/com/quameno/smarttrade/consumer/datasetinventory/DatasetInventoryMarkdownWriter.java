/*
 * Renders a dataset inventory artifact as a Markdown report and can save it to disk. write
 * delegates to toMarkdown, which appends a fixed sequence of sections into one StringBuilder: a
 * status table, an operator summary, the applied filters, per-dataset overview, identity and
 * compatibility tables, lifecycle and trace-policy counts, technical metadata and a closing list
 * of boundaries. Every per-dataset table is sorted by dataset id, and every key/value table is
 * sorted by the string form of its keys, so the same artifact always renders the same text. Cell
 * text goes through escape so embedded pipes, backticks and line breaks cannot break the table
 * layout.
 */
package com.quameno.smarttrade.consumer.datasetinventory;

import com.quameno.smarttrade.data.manifest.DatasetManifestArtifact;
import com.quameno.smarttrade.data.manifest.DatasetManifestQuery;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class DatasetInventoryMarkdownWriter {

    /**
     * Relative path, so it resolves against the process working directory; write(artifact) always
     * targets it.
     */
    public static final Path DEFAULT_OUTPUT = Path.of(
            "data/reports/dataset-inventory/dataset-inventory.md");

    public Path write(DatasetInventoryArtifact artifact) {
        return write(artifact, DEFAULT_OUTPUT);
    }

    /**
     * Creates any missing parent directories, then writes the whole report as UTF-8, replacing an
     * existing file of the same name, and returns the same path it was given.
     */
    public Path write(DatasetInventoryArtifact artifact, Path output) {
        Objects.requireNonNull(output, "output must not be null");
        try {
            // A bare file name has no parent, so no directory is created and the file lands in the
            // working directory.
            Path parent = output.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(output, toMarkdown(artifact), StandardCharsets.UTF_8);
            return output;
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to write dataset inventory markdown to "
                    + output, exception);
        }
    }

    /**
     * Builds the full report in memory, and the order of calls here is the order of sections in
     * the output. Line breaks come from System.lineSeparator, so the same artifact produces CRLF
     * text on Windows and LF elsewhere.
     */
    public String toMarkdown(DatasetInventoryArtifact artifact) {
        Objects.requireNonNull(artifact, "artifact must not be null");
        StringBuilder markdown = new StringBuilder();
        markdown.append("# Dataset Inventory").append(System.lineSeparator())
                .append(System.lineSeparator());
        markdown.append("Monitoring view of datasets identified by the official Dataset Manifest Reader.")
                .append(System.lineSeparator()).append(System.lineSeparator());

        // Map.of rejects null values, so schemaVersion, artifactId, generatedAt and status must
        // all be present. Its iteration order is unspecified, which is why appendTable sorts the
        // rows.
        appendTable(markdown, "Inventory Status", Map.of(
                "schemaVersion", artifact.schemaVersion(),
                "artifactId", artifact.artifactId(),
                "generatedAt", artifact.generatedAt(),
                "status", artifact.status().name()));
        appendOperatorSummary(markdown, artifact);
        appendFilters(markdown, artifact.query());
        appendDatasetOverview(markdown, artifact);
        appendDatasetIdentity(markdown, artifact);
        appendCounts(markdown, "Lifecycle Overview", artifact.countByLifecycleState());
        appendCounts(markdown, "Trace Policy Overview", artifact.countByTracePolicy());
        appendCompatibilityNotes(markdown, artifact);
        appendTable(markdown, "Technical Metadata", artifact.metadata());
        appendBoundaries(markdown);
        return markdown.toString();
    }

    private void appendOperatorSummary(StringBuilder markdown, DatasetInventoryArtifact artifact) {
        markdown.append("## Operator Summary").append(System.lineSeparator())
                .append(System.lineSeparator());
        // The headline is the status name in bold followed by its one-line meaning, for example
        // **EMPTY** - No official Dataset Manifest matched the applied filters.
        markdown.append("**").append(artifact.status().name()).append("** - ")
                .append(statusMeaning(artifact.status()))
                .append(System.lineSeparator()).append(System.lineSeparator());
        markdown.append("| Check | Value |").append(System.lineSeparator());
        // The ---: separator right-aligns the numeric Value column.
        markdown.append("| --- | ---: |").append(System.lineSeparator());
        appendSummaryRow(markdown, "Known datasets", artifact.totalDatasets());
        appendSummaryRow(markdown, "Manifest declarations", artifact.totalManifests());
        appendSummaryRow(markdown, "Active", artifact.activeCount());
        appendSummaryRow(markdown, "Sealed", artifact.sealedCount());
        appendSummaryRow(markdown, "Archived", artifact.archivedCount());
        // This counts every finding string, including the single CURRENT_MANIFESTS_IDENTIFIED or
        // NO_DATASET_MANIFESTS marker, so for artifacts built by DatasetInventoryService it is
        // never zero.
        appendSummaryRow(markdown, "Findings", artifact.findings().size());
        markdown.append(System.lineSeparator());
        markdown.append("A known dataset is a dataset with an official Manifest declaration. Known does not mean valid, populated, or healthy.")
                .append(System.lineSeparator()).append(System.lineSeparator());
    }

    private void appendSummaryRow(StringBuilder markdown, String label, long value) {
        markdown.append("| ").append(escape(label)).append(" | ").append(value).append(" |")
                .append(System.lineSeparator());
    }

    /**
     * The switch expression covers all five statuses with no default, so adding a constant to
     * DatasetInventoryStatus stops this from compiling until a meaning is added here.
     */
    private String statusMeaning(DatasetInventoryStatus status) {
        return switch (status) {
            case READY -> "Current Manifest declarations were identified without inventory findings.";
            case EMPTY -> "No official Dataset Manifest matched the applied filters.";
            case WARNING -> "The inventory is readable, but declared compatibility or trace conditions require attention.";
            case DEGRADED -> "Manifest declarations contain an inconsistent version, lifecycle, supersession, or append-only condition.";
            case UNKNOWN -> "The inventory could not be determined from the supported Manifest contract.";
        };
    }

    private void appendFilters(StringBuilder markdown, DatasetManifestQuery query) {
        // A missing query is rendered as the unfiltered query, matching how the service treats a
        // null query.
        DatasetManifestQuery effective = query == null ? DatasetManifestQuery.all() : query;
        // Unset filters show as not applied via value, and the scope row summarises whether any
        // filter was set at all.
        appendTable(markdown, "Applied Filters", Map.ofEntries(
                Map.entry("datasetId", value(effective.datasetId())),
                Map.entry("datasetType", value(effective.datasetType())),
                Map.entry("datasetRole", value(effective.datasetRole())),
                Map.entry("ownerLayer", value(effective.ownerLayer())),
                Map.entry("artifactType", value(effective.artifactType())),
                Map.entry("lifecycleState", value(effective.lifecycleState())),
                Map.entry("tracePolicy", value(effective.tracePolicy())),
                Map.entry("scope", focused(effective) ? "FOCUSED" : "UNFILTERED")));
    }

    /**
     * True as soon as any one of the seven filter fields is set; only when all are null is the
     * scope UNFILTERED.
     */
    private boolean focused(DatasetManifestQuery query) {
        return query.datasetId() != null || query.datasetType() != null
                || query.datasetRole() != null || query.ownerLayer() != null
                || query.artifactType() != null || query.lifecycleState() != null
                || query.tracePolicy() != null;
    }

    private void appendDatasetOverview(StringBuilder markdown, DatasetInventoryArtifact artifact) {
        markdown.append("## Dataset Overview").append(System.lineSeparator())
                .append(System.lineSeparator());
        markdown.append("| Dataset | Role | Owner | Lifecycle | Trace Policy |")
                .append(System.lineSeparator());
        markdown.append("| --- | --- | --- | --- | --- |").append(System.lineSeparator());
        // An empty selection still gets a single placeholder row, so the table always has at least
        // one row under the header.
        if (artifact.currentManifests().isEmpty()) {
            markdown.append("| none | not available | not available | not available | not available |")
                    .append(System.lineSeparator());
        } else {
            // Sorting by dataset id keeps the three per-dataset tables listing datasets in the
            // same order. Only the dataset id is escaped here; the other four columns are appended
            // as their string form.
            artifact.currentManifests().stream()
                    .sorted(Comparator.comparing(DatasetManifestArtifact::datasetId))
                    .forEach(manifest -> markdown.append("| `").append(escape(manifest.datasetId()))
                            .append("` | `").append(manifest.datasetRole())
                            .append("` | `").append(manifest.ownerLayer())
                            .append("` | `").append(manifest.lifecycleState())
                            .append("` | `").append(manifest.tracePolicy()).append("` |")
                            .append(System.lineSeparator()));
        }
        markdown.append(System.lineSeparator());
    }

    private void appendDatasetIdentity(StringBuilder markdown, DatasetInventoryArtifact artifact) {
        markdown.append("## Dataset Identity").append(System.lineSeparator())
                .append(System.lineSeparator());
        markdown.append("| Dataset ID | Dataset Type | Artifact Type | Manifest Schema | Manifest ID | Version | Canonical Path |")
                .append(System.lineSeparator());
        markdown.append("| --- | --- | --- | --- | --- | ---: | --- |")
                .append(System.lineSeparator());
        // The placeholder puts 0 in the Version column because that column is numeric and
        // right-aligned.
        if (artifact.currentManifests().isEmpty()) {
            markdown.append("| none | not available | not available | not available | not available | 0 | not available |")
                    .append(System.lineSeparator());
        } else {
            // Every text cell is escaped and wrapped in a code span, while manifestVersion is
            // written bare so it aligns as a number.
            artifact.currentManifests().stream()
                    .sorted(Comparator.comparing(DatasetManifestArtifact::datasetId))
                    .forEach(manifest -> markdown.append("| `").append(escape(manifest.datasetId()))
                            .append("` | `").append(escape(manifest.datasetType()))
                            .append("` | `").append(escape(manifest.artifactType()))
                            .append("` | `").append(escape(manifest.schemaVersion()))
                            .append("` | `").append(escape(manifest.manifestId()))
                            .append("` | ").append(manifest.manifestVersion())
                            .append(" | `").append(escape(manifest.canonicalPath()))
                            .append("` |").append(System.lineSeparator()));
        }
        markdown.append(System.lineSeparator());
    }

    private void appendCompatibilityNotes(StringBuilder markdown, DatasetInventoryArtifact artifact) {
        markdown.append("## Compatibility Notes").append(System.lineSeparator())
                .append(System.lineSeparator());
        markdown.append("| Dataset | Compatibility | Append Only |")
                .append(System.lineSeparator());
        markdown.append("| --- | --- | --- |").append(System.lineSeparator());
        if (artifact.currentManifests().isEmpty()) {
            markdown.append("| none | not available | not available |")
                    .append(System.lineSeparator());
        } else {
            artifact.currentManifests().stream()
                    .sorted(Comparator.comparing(DatasetManifestArtifact::datasetId))
                    .forEach(manifest -> markdown.append("| `").append(escape(manifest.datasetId()))
                            .append("` | `").append(escape(manifest.compatibility()))
                            .append("` | `").append(manifest.appendOnly()).append("` |")
                            .append(System.lineSeparator()));
        }
        markdown.append(System.lineSeparator());
        markdown.append("Inventory findings:").append(System.lineSeparator())
                .append(System.lineSeparator());
        if (artifact.findings().isEmpty()) {
            markdown.append("- No findings.").append(System.lineSeparator());
        } else {
            // Findings are listed in natural string order, which groups them by code, e.g.
            // LIFECYCLE_REGRESSION:a sorts before TRACE_OPTIONAL:a.
            artifact.findings().stream().sorted().forEach(finding -> markdown.append("- `")
                    .append(escape(finding)).append("`").append(System.lineSeparator()));
        }
        markdown.append(System.lineSeparator());
        // These three notes are appended whatever the findings are.
        markdown.append("- Known dataset does not mean valid dataset.")
                .append(System.lineSeparator());
        markdown.append("- Known dataset does not mean populated dataset.")
                .append(System.lineSeparator());
        markdown.append("- Known dataset does not mean healthy dataset.")
                .append(System.lineSeparator());
        markdown.append(System.lineSeparator());
    }

    /**
     * Renders a Value/Count table for one grouping; keys may be of any type and are shown through
     * String.valueOf.
     */
    private void appendCounts(
            StringBuilder markdown,
            String title,
            Map<?, Long> counts
    ) {
        markdown.append("## ").append(title).append(System.lineSeparator())
                .append(System.lineSeparator());
        markdown.append("| Value | Count |").append(System.lineSeparator());
        markdown.append("| --- | ---: |").append(System.lineSeparator());
        // Null and empty maps both produce a single none row with count 0.
        if (counts == null || counts.isEmpty()) {
            markdown.append("| `none` | 0 |").append(System.lineSeparator());
        } else {
            // Sorting on the string form gives an order independent of the map's own ordering,
            // e.g. keys SEALED, ACTIVE are listed as ACTIVE, SEALED.
            counts.entrySet().stream()
                    .sorted(Comparator.comparing(entry -> String.valueOf(entry.getKey())))
                    .forEach(entry -> markdown.append("| `")
                            .append(escape(String.valueOf(entry.getKey()))).append("` | ")
                            .append(entry.getValue()).append(" |")
                            .append(System.lineSeparator()));
        }
        markdown.append(System.lineSeparator());
    }

    /**
     * Generic Field/Value table. Each value passes through value, so null becomes not applied,
     * then through escape, and is wrapped in a code span. The values map itself must not be null.
     */
    private void appendTable(
            StringBuilder markdown,
            String title,
            Map<?, ?> values
    ) {
        markdown.append("## ").append(title).append(System.lineSeparator())
                .append(System.lineSeparator());
        markdown.append("| Field | Value |").append(System.lineSeparator());
        markdown.append("| --- | --- |").append(System.lineSeparator());
        values.entrySet().stream()
                .sorted(Comparator.comparing(entry -> String.valueOf(entry.getKey())))
                .forEach(entry -> markdown.append("| ")
                        .append(escape(String.valueOf(entry.getKey()))).append(" | `")
                        .append(escape(value(entry.getValue()))).append("` |")
                        .append(System.lineSeparator()));
        markdown.append(System.lineSeparator());
    }

    /**
     * This is the last section and its final bullet ends with a single line break, so the report
     * has no trailing blank line.
     */
    private void appendBoundaries(StringBuilder markdown) {
        markdown.append("## Operational Boundaries").append(System.lineSeparator())
                .append(System.lineSeparator());
        markdown.append("- Identity and lifecycle are reported only from official Dataset Manifest declarations.")
                .append(System.lineSeparator());
        markdown.append("- No filesystem scan is performed.").append(System.lineSeparator());
        markdown.append("- Identity, lifecycle, population, and health are not inferred from directories or file existence.")
                .append(System.lineSeparator());
        markdown.append("- Dataset contents are not read or validated.")
                .append(System.lineSeparator());
        markdown.append("- Data quality, completeness, and health are not analyzed.")
                .append(System.lineSeparator());
        markdown.append("- Stores, Core, Runtime, Analyzers, Executor, Exchange, and live trading are outside this Consumer.")
                .append(System.lineSeparator());
        markdown.append("- No trading or financial metric is calculated.")
                .append(System.lineSeparator());
    }

    /**
     * Null maps to the words not applied; anything else uses String.valueOf, so enums appear by
     * their string form and an Instant as ISO-8601 text.
     */
    private String value(Object value) {
        return value == null ? "not applied" : String.valueOf(value);
    }

    /**
     * Flattens a value into one table cell. Line breaks (LF, CR or CRLF) become single spaces,
     * pipes are backslash-escaped, and backticks become apostrophes so a surrounding code span
     * cannot close early. For example a|b, a line break, then c`d becomes a\|b c'd. An empty
     * string stays empty.
     */
    private String escape(String value) {
        return value.lines()
                .map(line -> line.replace("|", "\\|").replace("`", "'"))
                .collect(Collectors.joining(" "));
    }
}
