/*
 * Validates paper signal artifacts and turns each one into a runtime artifact stamped with the
 * clock's current instant. Valid input becomes RECORDED and input that fails a check becomes
 * REJECTED with a reason code; neither case throws. Every result is kept in an in-memory list and,
 * when a store was supplied, also passed to saveRuntimeArtifact.
 */
package com.quameno.smarttrade.core.signal;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PaperRuntime {

    private final Clock clock;
    private final PaperArtifactStore artifactStore;
    private final List<PaperRuntimeArtifact> artifacts = new ArrayList<>();

    public PaperRuntime() {
        this(Clock.systemUTC(), null);
    }

    public PaperRuntime(Clock clock) {
        this(clock, null);
    }

    public PaperRuntime(PaperArtifactStore artifactStore) {
        this(Clock.systemUTC(), artifactStore);
    }

    /**
     * The clock is required, which lets tests fix receivedAt; the store may be null, and then
     * nothing is persisted.
     */
    public PaperRuntime(Clock clock, PaperArtifactStore artifactStore) {
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
        this.artifactStore = artifactStore;
    }

    public PaperRuntimeArtifact record(PaperSignalArtifact signalArtifact) {
        Instant receivedAt = Instant.now(clock);
        String rejectionReason = rejectionReason(signalArtifact);
        PaperRuntimeArtifact artifact = rejectionReason == null
                ? recorded(signalArtifact, receivedAt)
                : rejected(signalArtifact, receivedAt, rejectionReason);
        // The in-memory copy is added before the store call, so a store that throws still leaves
        // the artifact in artifacts().
        artifacts.add(artifact);
        if (artifactStore != null) {
            artifactStore.saveRuntimeArtifact(artifact);
        }
        return artifact;
    }

    public List<PaperRuntimeArtifact> artifacts() {
        return List.copyOf(artifacts);
    }

    private PaperRuntimeArtifact recorded(PaperSignalArtifact signalArtifact, Instant receivedAt) {
        return new PaperRuntimeArtifact(
                signalArtifact.signalId(),
                signalArtifact.strategyId(),
                signalArtifact.symbol(),
                signalArtifact.action(),
                signalArtifact.mode(),
                receivedAt,
                PaperRuntimeStatus.RECORDED,
                null,
                signalArtifact.metadata(),
                signalArtifact.trace()
        );
    }

    /**
     * Copies whatever fields are available. For a null input every field is null, and the runtime
     * artifact falls back to an unknown trace whose strategy id is UNKNOWN.
     */
    private PaperRuntimeArtifact rejected(
            PaperSignalArtifact signalArtifact,
            Instant receivedAt,
            String rejectionReason
    ) {
        return new PaperRuntimeArtifact(
                signalArtifact == null ? null : signalArtifact.signalId(),
                signalArtifact == null ? null : signalArtifact.strategyId(),
                signalArtifact == null ? null : signalArtifact.symbol(),
                signalArtifact == null ? null : signalArtifact.action(),
                signalArtifact == null ? null : signalArtifact.mode(),
                receivedAt,
                PaperRuntimeStatus.REJECTED,
                rejectionReason,
                signalArtifact == null ? null : signalArtifact.metadata(),
                signalArtifact == null ? null : signalArtifact.trace()
        );
    }

    /**
     * Checks run in a fixed order and the first failure wins: a missing signal id reports
     * SIGNAL_ID_MISSING even if the symbol is also blank. A null result means the input is valid.
     */
    private String rejectionReason(PaperSignalArtifact signalArtifact) {
        if (signalArtifact == null) {
            return "PAPER_SIGNAL_ARTIFACT_MISSING";
        }
        if (isBlank(signalArtifact.signalId())) {
            return "SIGNAL_ID_MISSING";
        }
        if (isBlank(signalArtifact.strategyId())) {
            return "STRATEGY_ID_MISSING";
        }
        if (isBlank(signalArtifact.symbol())) {
            return "SYMBOL_MISSING";
        }
        if (signalArtifact.action() == null) {
            return "ACTION_MISSING";
        }
        if (signalArtifact.mode() == null) {
            return "MODE_MISSING";
        }
        return null;
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
