/*
 * Runs the two steps of report production in order: OperatorReportService builds the artifact for
 * a query, then OperatorReportMarkdownWriter writes it to the configured path. The path the writer
 * returns, not the configured one, goes into the result. The convenience constructors build the
 * service and writer from a reader and fall back to the writer's default output path.
 */
package com.quameno.smarttrade.consumer.operator;

import com.quameno.smarttrade.data.paper.EvidenceSummaryQuery;
import com.quameno.smarttrade.data.paper.EvidenceSummaryReader;

import java.nio.file.Path;
import java.util.Objects;

public class OperatorReportGenerator
{
    private final OperatorReportService service;
    private final OperatorReportMarkdownWriter writer;
    private final Path output;

    public OperatorReportGenerator(EvidenceSummaryReader reader)
    {
        this(reader, OperatorReportMarkdownWriter.DEFAULT_OUTPUT);
    }

    public OperatorReportGenerator(EvidenceSummaryReader reader, Path output)
    {
        this(new OperatorReportService(reader), new OperatorReportMarkdownWriter(), output);
    }

    public OperatorReportGenerator(OperatorReportService service, OperatorReportMarkdownWriter writer)
    {
        this(service, writer, OperatorReportMarkdownWriter.DEFAULT_OUTPUT);
    }

    public OperatorReportGenerator(OperatorReportService service, OperatorReportMarkdownWriter writer, Path output)
    {
        this.service = Objects.requireNonNull(service, "service must not be null");
        this.writer = Objects.requireNonNull(writer, "writer must not be null");
        this.output = Objects.requireNonNull(output, "output must not be null");
    }

    public OperatorReportGenerationResult generate()
    {
        return generate(EvidenceSummaryQuery.all());
    }

    public OperatorReportGenerationResult generate(EvidenceSummaryQuery query)
    {
        // A null query becomes all(), the same way the command handles it.
        EvidenceSummaryQuery effectiveQuery = query == null ? EvidenceSummaryQuery.all() : query;
        OperatorReportArtifact report = service.build(effectiveQuery);
        // If build throws, write is never called.
        Path written = writer.write(report, output);
        return OperatorReportGenerationResult.from(report, written);
    }
}
