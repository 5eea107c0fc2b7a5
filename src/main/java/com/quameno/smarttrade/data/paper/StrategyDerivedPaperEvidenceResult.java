/*
 * Immutable summary of one evidence run: outcome, descriptor and artifact file paths, generation
 * time, strategy decision details and how many artifacts the run added. The compact constructor
 * requires status, paths and time to be non-null and counts to be non-negative. It also fills in a
 * default trace and an empty message. strategyId, adapterType, decisionType and signalAction are
 * not checked and may be null; signalAction is null for NO_SIGNAL.
 */
package com.quameno.smarttrade.data.paper;

import com.quameno.smarttrade.core.signal.PaperEvidenceTrace;
import com.quameno.smarttrade.core.strategy.StrategyDecisionType;
import com.quameno.smarttrade.core.strategy.TradeSignalAction;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;

public record StrategyDerivedPaperEvidenceResult(
        StrategyDerivedPaperEvidenceStatus status,
        Path descriptorPath,
        Path signalFile,
        Path runtimeFile,
        Instant generatedAt,
        String strategyId,
        String adapterType,
        StrategyDecisionType decisionType,
        TradeSignalAction signalAction,
        int signalArtifacts,
        int runtimeArtifacts,
        String message,
        PaperEvidenceTrace trace) {

    public StrategyDerivedPaperEvidenceResult {
        status = Objects.requireNonNull(status, "status must not be null");
        descriptorPath = Objects.requireNonNull(descriptorPath, "descriptorPath must not be null");
        signalFile = Objects.requireNonNull(signalFile, "signalFile must not be null");
        runtimeFile = Objects.requireNonNull(runtimeFile, "runtimeFile must not be null");
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt must not be null");
        // A missing trace is replaced by one built from strategyId as received, which is itself
        // unchecked and may be null.
        trace = trace == null ? PaperEvidenceTrace.unknown(strategyId) : trace;
        // Counts are per-run deltas, so zero is valid; NO_SIGNAL always reports zero for both.
        if (signalArtifacts < 0) {
            throw new IllegalArgumentException("signalArtifacts must not be negative");
        }
        if (runtimeArtifacts < 0) {
            throw new IllegalArgumentException("runtimeArtifacts must not be negative");
        }
        // Null becomes an empty string, so readers can call isBlank without a null check.
        message = message == null ? "" : message;
    }

    /**
     * Convenience form for callers without a trace; it supplies the same unknown trace the compact
     * constructor would substitute for null.
     */
    public StrategyDerivedPaperEvidenceResult(
            StrategyDerivedPaperEvidenceStatus status,
            Path descriptorPath,
            Path signalFile,
            Path runtimeFile,
            Instant generatedAt,
            String strategyId,
            String adapterType,
            StrategyDecisionType decisionType,
            TradeSignalAction signalAction,
            int signalArtifacts,
            int runtimeArtifacts,
            String message) {
        this(status, descriptorPath, signalFile, runtimeFile, generatedAt, strategyId, adapterType, decisionType,
                signalAction, signalArtifacts, runtimeArtifacts, message, PaperEvidenceTrace.unknown(strategyId));
    }
}
