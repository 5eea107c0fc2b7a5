/*
 * Reports the outcome of one summary generation: its status, where the summary is kept, the new
 * artifact's id and time, and both totals. The constructor rejects a null status, path, id or
 * timestamp.
 */
package com.quameno.smarttrade.data.paper;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;

public record PaperEvidenceSummaryGenerationResult(
        PaperEvidenceSummaryGenerationStatus status,
        Path outputPath,
        String artifactId,
        Instant generatedAt,
        long totalSignals,
        long totalRuntimeArtifacts
) {
    public PaperEvidenceSummaryGenerationResult {
        status = Objects.requireNonNull(status, "status must not be null");
        outputPath = Objects.requireNonNull(outputPath, "outputPath must not be null");
        artifactId = Objects.requireNonNull(artifactId, "artifactId must not be null");
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt must not be null");
    }

    /**
     * Status is EMPTY only when both totals are zero; 0 signals with 3 runtime artifacts gives
     * SUCCESS. The output path comes from the caller, not from the artifact.
     */
    static PaperEvidenceSummaryGenerationResult from(EvidenceSummaryArtifact artifact, Path outputPath) {
        Objects.requireNonNull(artifact, "artifact must not be null");
        PaperEvidenceSummaryGenerationStatus status = artifact.totalSignals() == 0
                && artifact.totalRuntimeArtifacts() == 0
                ? PaperEvidenceSummaryGenerationStatus.EMPTY
                : PaperEvidenceSummaryGenerationStatus.SUCCESS;
        return new PaperEvidenceSummaryGenerationResult(
                status,
                outputPath,
                artifact.artifactId(),
                artifact.generatedAt(),
                artifact.totalSignals(),
                artifact.totalRuntimeArtifacts()
        );
    }
}
