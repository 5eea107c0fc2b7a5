/*
 * Drives a single controlled paper run. A trade signal, tagged with a fresh trace, is published on
 * an in-memory bus to a registered signal consumer. Each signal artifact that consumer gains is
 * then passed to the paper runtime for recording. The consumer and the runtime are built around
 * the same LocalPaperArtifactStore, whose file paths the result reports. Generated counts are
 * measured from their in-memory artifact lists before and after the publish, so one runner can be
 * reused across runs.
 */
package com.quameno.smarttrade.data.paper;

import com.quameno.smarttrade.core.signal.EvidenceSourceType;
import com.quameno.smarttrade.core.signal.InMemorySignalBus;
import com.quameno.smarttrade.core.signal.PaperEvidenceTrace;
import com.quameno.smarttrade.core.signal.PaperRuntime;
import com.quameno.smarttrade.core.signal.PaperSignalConsumer;
import com.quameno.smarttrade.core.signal.PaperSignalMode;
import com.quameno.smarttrade.core.strategy.TradeSignal;
import com.quameno.smarttrade.core.strategy.TradeSignalAction;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class PaperArtifactProductionRunner {

    /**
     * A relative path, resolved against the working directory; used when no data root, or a null
     * one, is given.
     */
    public static final Path DEFAULT_DATA_ROOT = Path.of("data");

    private final InMemorySignalBus signalBus;
    private final PaperSignalConsumer signalConsumer;
    private final PaperRuntime paperRuntime;
    private final LocalPaperArtifactStore artifactStore;
    private final Clock clock;
    private final PaperSignalMode mode;

    public PaperArtifactProductionRunner(
            InMemorySignalBus signalBus,
            PaperSignalConsumer signalConsumer,
            PaperRuntime paperRuntime,
            LocalPaperArtifactStore artifactStore,
            Clock clock,
            PaperSignalMode mode
    ) {
        this.signalBus = Objects.requireNonNull(signalBus, "signalBus must not be null");
        this.signalConsumer = Objects.requireNonNull(signalConsumer, "signalConsumer must not be null");
        this.paperRuntime = Objects.requireNonNull(paperRuntime, "paperRuntime must not be null");
        this.artifactStore = Objects.requireNonNull(artifactStore, "artifactStore must not be null");
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
        this.mode = Objects.requireNonNull(mode, "mode must not be null");
    }

    public static PaperArtifactProductionRunner local() {
        return local(DEFAULT_DATA_ROOT);
    }

    public static PaperArtifactProductionRunner local(Path dataRoot) {
        return local(dataRoot, Clock.systemUTC(), PaperSignalMode.PAPER);
    }

    /**
     * The consumer is registered on the bus before the runner exists, so every later publish is
     * delivered to it. The same clock feeds the runtime, the default signal's timestamp and the
     * result's generatedAt, so a fixed clock makes these times repeatable.
     */
    static PaperArtifactProductionRunner local(Path dataRoot, Clock clock, PaperSignalMode mode) {
        Path checkedDataRoot = dataRoot == null ? DEFAULT_DATA_ROOT : dataRoot;
        LocalPaperArtifactStore artifactStore = new LocalPaperArtifactStore(checkedDataRoot);
        PaperSignalConsumer signalConsumer = new PaperSignalConsumer(mode, artifactStore);
        InMemorySignalBus signalBus = new InMemorySignalBus();
        signalBus.register(signalConsumer);
        PaperRuntime paperRuntime = new PaperRuntime(clock, artifactStore);
        return new PaperArtifactProductionRunner(
                signalBus,
                signalConsumer,
                paperRuntime,
                artifactStore,
                clock,
                mode
        );
    }

    public PaperArtifactProductionResult run() {
        // The default run uses strategy id paper-operational-control for both the trace and the
        // synthetic HOLD signal.
        PaperEvidenceTrace trace = trace("paper-operational-control");
        return run(defaultSignal(trace), trace);
    }

    public PaperArtifactProductionResult run(TradeSignal signal) {
        // The trace takes the caller's strategy id, so evidence from a supplied signal is
        // attributed to that strategy.
        return run(signal, trace(Objects.requireNonNull(signal, "signal must not be null").strategyId()));
    }

    private PaperArtifactProductionResult run(TradeSignal signal, PaperEvidenceTrace trace) {
        // Sizes are read before publishing so the counts below are deltas. With 3 earlier signal
        // artifacts and 1 new one, generatedSignals is 4 - 3 = 1.
        int previousSignals = signalConsumer.artifacts().size();
        int previousRuntimeArtifacts = paperRuntime.artifacts().size();

        signalBus.publish(withTrace(signal, trace));
        // skip(previousSignals) hands only the artifacts produced by this publish to the runtime,
        // so artifacts from earlier runs are not recorded a second time.
        signalConsumer.artifacts().stream()
                .skip(previousSignals)
                .forEach(paperRuntime::record);

        int generatedSignals = signalConsumer.artifacts().size() - previousSignals;
        int generatedRuntimeArtifacts = paperRuntime.artifacts().size() - previousRuntimeArtifacts;
        // Status is always SUCCESS here; a failure surfaces as an exception instead of a result.
        return new PaperArtifactProductionResult(
                PaperArtifactProductionStatus.SUCCESS,
                artifactStore.signalFile(),
                artifactStore.runtimeFile(),
                Instant.now(clock),
                mode,
                generatedSignals,
                generatedRuntimeArtifacts,
                trace
        );
    }

    private TradeSignal defaultSignal(PaperEvidenceTrace trace) {
        Instant now = Instant.now(clock);
        return new TradeSignal(
                "paper-operational-control",
                "BTCUSDT",
                "5m",
                TradeSignalAction.HOLD,
                "Controlled paper/shadow operational evidence production",
                "OPERATIONAL_PAPER_EVIDENCE",
                now,
                metadata(
                        trace,
                        Map.of(
                                "source", "PaperArtifactProductionRunner",
                                "origin", "CONTROLLED_OPERATIONAL_PRODUCTION"
                        )
                )
        );
    }

    private TradeSignal withTrace(TradeSignal signal, PaperEvidenceTrace trace) {
        return new TradeSignal(
                signal.strategyId(),
                signal.symbol(),
                signal.timeframe(),
                signal.action(),
                signal.reason(),
                signal.reasonCode(),
                signal.timestamp(),
                metadata(trace, signal.metadata())
        );
    }

    /**
     * Builds a new mutable map with the signal's own entries first and the trace entries second,
     * so trace entries overwrite any same-named key from the signal. A null input map yields just
     * the trace entries.
     */
    private Map<String, Object> metadata(PaperEvidenceTrace trace, Map<String, Object> metadata) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        if (metadata != null) {
            result.putAll(metadata);
        }
        result.putAll(trace.toMetadata());
        return result;
    }

    private PaperEvidenceTrace trace(String strategyId) {
        // A random UUID suffix gives every run its own runId, so artifacts from separate runs stay
        // distinguishable when counted by run id.
        return new PaperEvidenceTrace(
                "controlled-paper-artifact-production-" + UUID.randomUUID(),
                EvidenceSourceType.CONTROLLED,
                "controlled-paper-artifact-production",
                strategyId
        );
    }
}
