/*
 * Entry point, usable from the command line or from code, that links a local evidence-summary
 * reader rooted at a data directory to a report generator with a fixed output path. It then runs
 * the generator with an optional query, and a null query is treated as EvidenceSummaryQuery.all().
 */
package com.quameno.smarttrade.consumer.operator;

import com.quameno.smarttrade.data.paper.EvidenceSummaryQuery;
import com.quameno.smarttrade.data.paper.LocalEvidenceSummaryReader;

import java.nio.file.Path;
import java.util.Objects;

public class OperatorReportRunner {

    public static final Path DEFAULT_DATA_ROOT = Path.of("data");

    private final OperatorReportGenerator generator;

    public OperatorReportRunner(OperatorReportGenerator generator) {
        this.generator = Objects.requireNonNull(generator, "generator must not be null");
    }

    /**
     * The first argument overrides the data root and the second overrides the output file;
     * missing, null or blank arguments fall back to the defaults. The generation result is
     * discarded.
     */
    public static void main(String[] args) {
        Path dataRoot = pathArg(args, 0, DEFAULT_DATA_ROOT);
        Path output = pathArg(args, 1, OperatorReportMarkdownWriter.DEFAULT_OUTPUT);
        local(dataRoot, output).run();
    }

    public static OperatorReportRunner local() {
        return local(DEFAULT_DATA_ROOT, OperatorReportMarkdownWriter.DEFAULT_OUTPUT);
    }

    public static OperatorReportRunner local(Path dataRoot, Path output) {
        Objects.requireNonNull(dataRoot, "dataRoot must not be null");
        Objects.requireNonNull(output, "output must not be null");
        // Both paths are fixed here at construction time; the runner itself keeps only the
        // generator.
        LocalEvidenceSummaryReader reader = new LocalEvidenceSummaryReader(dataRoot);
        return new OperatorReportRunner(new OperatorReportGenerator(reader, output));
    }

    public OperatorReportGenerationResult run() {
        return run(EvidenceSummaryQuery.all());
    }

    public OperatorReportGenerationResult run(EvidenceSummaryQuery query) {
        EvidenceSummaryQuery effectiveQuery = query == null ? EvidenceSummaryQuery.all() : query;
        return generator.generate(effectiveQuery);
    }

    private static Path pathArg(String[] args, int index, Path defaultPath) {
        if (args == null || args.length <= index || args[index] == null || args[index].isBlank()) {
            return defaultPath;
        }
        return Path.of(args[index]);
    }
}
