/*
 * Runs the summary pipeline once per call: analyse the artifacts a query selects, map the analysis
 * into a summary artifact with source metadata, append it to the store, and report the result.
 * Every call appends a new record, even when nothing matched. The generator itself only echoes
 * outputPath in the result; where the record is written is set by the store.
 */
package com.quameno.smarttrade.data.paper;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

public class PaperEvidenceSummaryGenerator {
    private final PaperEvidenceAnalyzer analyzer;
    private final PaperEvidenceSummaryMapper mapper;
    private final EvidenceSummaryStore store;
    private final Path outputPath;

    public PaperEvidenceSummaryGenerator(
            PaperEvidenceAnalyzer analyzer,
            PaperEvidenceSummaryMapper mapper,
            EvidenceSummaryStore store,
            Path outputPath
    ) {
        this.analyzer = Objects.requireNonNull(analyzer, "analyzer must not be null");
        this.mapper = Objects.requireNonNull(mapper, "mapper must not be null");
        this.store = Objects.requireNonNull(store, "store must not be null");
        this.outputPath = Objects.requireNonNull(outputPath, "outputPath must not be null");
    }

    public PaperEvidenceSummaryGenerationResult generate() {
        return generate(PaperArtifactQuery.all());
    }

    public PaperEvidenceSummaryGenerationResult generate(PaperArtifactQuery query) {
        // A null query is treated as matching everything.
        PaperArtifactQuery checkedQuery = query == null ? PaperArtifactQuery.all() : query;
        PaperEvidenceAnalysis analysis = analyzer.analyze(checkedQuery);
        EvidenceSummaryArtifact artifact = mapper.map(analysis, checkedQuery, metadata(analysis));
        // The append happens before the result is built, so if the store throws, the exception
        // propagates and no result is returned.
        store.append(artifact);
        return PaperEvidenceSummaryGenerationResult.from(artifact, outputPath);
    }

    /**
     * Marks an empty analysis with reason NO_PAPER_ARTIFACTS; the mapper adds its trace.* keys on
     * top of these entries.
     */
    private Map<String, Object> metadata(PaperEvidenceAnalysis analysis) {
        if (analysis.totalSignals() == 0 && analysis.totalRuntimeArtifacts() == 0) {
            return Map.of(
                    "source", "PaperEvidenceSummaryGenerator",
                    "reason", "NO_PAPER_ARTIFACTS"
            );
        }
        return Map.of("source", "PaperEvidenceSummaryGenerator");
    }
}
