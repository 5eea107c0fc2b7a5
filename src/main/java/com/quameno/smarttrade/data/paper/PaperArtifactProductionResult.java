/*
 * Immutable outcome of one production run: where the artifacts were written, when, in which mode,
 * how many of each kind were generated, and the trace that ties them together.
 */
package com.quameno.smarttrade.data.paper;

import com.quameno.smarttrade.core.signal.PaperEvidenceTrace;
import com.quameno.smarttrade.core.signal.PaperSignalMode;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;

public record PaperArtifactProductionResult(
        PaperArtifactProductionStatus status,
        Path signalFile,
        Path runtimeFile,
        Instant generatedAt,
        PaperSignalMode mode,
        int signalArtifacts,
        int runtimeArtifacts,
        PaperEvidenceTrace trace
) {

    public PaperArtifactProductionResult(
            PaperArtifactProductionStatus status,
            Path signalFile,
            Path runtimeFile,
            Instant generatedAt,
            PaperSignalMode mode,
            int signalArtifacts,
            int runtimeArtifacts
    ) {
        // Callers without a trace get PaperEvidenceTrace.unknown(null), the same value the compact
        // constructor substitutes for a null trace.
        this(status, signalFile, runtimeFile, generatedAt, mode, signalArtifacts, runtimeArtifacts, PaperEvidenceTrace.unknown(null));
    }

    /**
     * Rejects null status, paths, time and mode, and negative counts. Zero counts are allowed, as
     * when a publish produced no artifacts.
     */
    public PaperArtifactProductionResult {
        status = Objects.requireNonNull(status, "status must not be null");
        signalFile = Objects.requireNonNull(signalFile, "signalFile must not be null");
        runtimeFile = Objects.requireNonNull(runtimeFile, "runtimeFile must not be null");
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt must not be null");
        mode = Objects.requireNonNull(mode, "mode must not be null");
        trace = trace == null ? PaperEvidenceTrace.unknown(null) : trace;
        if (signalArtifacts < 0) {
            throw new IllegalArgumentException("signalArtifacts must not be negative");
        }
        if (runtimeArtifacts < 0) {
            throw new IllegalArgumentException("runtimeArtifacts must not be negative");
        }
    }
}
