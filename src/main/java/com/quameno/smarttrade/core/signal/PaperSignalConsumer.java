/*
 * Turns each received TradeSignal into a PaperSignalArtifact tagged with this consumer's fixed
 * mode, a locally generated id and a trace read from the signal's metadata. Artifacts are kept in
 * arrival order in memory and also forwarded to the store when one was given.
 */
package com.quameno.smarttrade.core.signal;

import com.quameno.smarttrade.core.strategy.TradeSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PaperSignalConsumer implements SignalConsumer {

    private final PaperSignalMode mode;
    private final PaperArtifactStore artifactStore;
    private final List<PaperSignalArtifact> artifacts = new ArrayList<>();
    /**
     * Counts the ids handed out; it starts at zero, so the first id is paper-signal-000001.
     */
    private long sequence;

    public PaperSignalConsumer(PaperSignalMode mode) {
        this(mode, null);
    }

    public PaperSignalConsumer(PaperSignalMode mode, PaperArtifactStore artifactStore) {
        this.mode = Objects.requireNonNull(mode, "mode must not be null");
        this.artifactStore = artifactStore;
    }

    @Override
    public void accept(TradeSignal signal) {
        TradeSignal checkedSignal = Objects.requireNonNull(signal, "signal must not be null");
        // If the signal lacks a required field, the artifact constructor throws and the exception
        // reaches the publisher; the id already drawn is skipped.
        PaperSignalArtifact artifact = new PaperSignalArtifact(
                nextSignalId(),
                checkedSignal.strategyId(),
                checkedSignal.symbol(),
                checkedSignal.timeframe(),
                checkedSignal.action(),
                checkedSignal.reason(),
                checkedSignal.reasonCode(),
                checkedSignal.timestamp(),
                mode,
                checkedSignal.metadata(),
                PaperEvidenceTrace.fromMetadata(checkedSignal.metadata(), checkedSignal.strategyId())
        );
        artifacts.add(artifact);
        if (artifactStore != null) {
            artifactStore.saveSignalArtifact(artifact);
        }
    }

    public List<PaperSignalArtifact> artifacts() {
        return List.copyOf(artifacts);
    }

    /**
     * Zero-padded to six digits; past 999999 the number simply grows wider, as in
     * paper-signal-1000000.
     */
    private String nextSignalId() {
        sequence += 1L;
        return "paper-signal-%06d".formatted(sequence);
    }
}
