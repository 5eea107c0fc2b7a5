/*
 * Builds the local summary pipeline for a data root: a file-based reader, an analyzer over it, a
 * mapper on the system UTC clock, and a store that appends JSON records. Both the store and the
 * generator get the same output path, so the reported path is the one given to the store. A null
 * root falls back to the relative "data" directory.
 */
package com.quameno.smarttrade.data.paper;

import java.nio.file.Path;
import java.util.Objects;

public class PaperEvidenceSummaryRunner {
    public static final Path DEFAULT_DATA_ROOT = Path.of("data");

    private final PaperEvidenceSummaryGenerator generator;

    public PaperEvidenceSummaryRunner(PaperEvidenceSummaryGenerator generator) {
        this.generator = Objects.requireNonNull(generator, "generator must not be null");
    }

    public static PaperEvidenceSummaryRunner local() {
        return local(DEFAULT_DATA_ROOT);
    }

    public static PaperEvidenceSummaryRunner local(Path dataRoot) {
        Path checkedDataRoot = dataRoot == null ? DEFAULT_DATA_ROOT : dataRoot;
        Path outputPath = evidenceSummaryPath(checkedDataRoot);
        PaperArtifactReader reader = new LocalPaperArtifactReader(checkedDataRoot);
        PaperEvidenceAnalyzer analyzer = new LocalPaperEvidenceAnalyzer(reader);
        PaperEvidenceSummaryMapper mapper = new PaperEvidenceSummaryMapper();
        EvidenceSummaryStore store = new LocalEvidenceSummaryStore(outputPath, JsonSupport.objectMapper());
        return new PaperEvidenceSummaryRunner(new PaperEvidenceSummaryGenerator(analyzer, mapper, store, outputPath));
    }

    public PaperEvidenceSummaryGenerationResult run() {
        return run(PaperArtifactQuery.all());
    }

    public PaperEvidenceSummaryGenerationResult run(PaperArtifactQuery query) {
        return generator.generate(query);
    }

    /**
     * A root of "data" gives data/paper/evidence/evidence-summary.ndjson.
     */
    static Path evidenceSummaryPath(Path dataRoot) {
        return dataRoot.resolve("paper")
                .resolve("evidence")
                .resolve("evidence-summary.ndjson");
    }
}
