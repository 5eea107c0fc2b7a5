/*
 * Loads one strategy descriptor, asks a matching runtime adapter for a decision and maps that
 * decision to an optional trade signal. When a signal results, it is published through an
 * in-memory bus to a paper consumer, and the artifacts that consumer gains are replayed into the
 * paper runtime. The local factories share one artifact store between the consumer and the
 * runtime, register the consumer on the bus and register the two adapters, so all evidence lands
 * under one data root. Each run creates a fresh trace, puts it in both the runtime context and the
 * signal metadata, and returns a result with the artifact counts it added.
 */
package com.quameno.smarttrade.data.paper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.core.signal.EvidenceSourceType;
import com.quameno.smarttrade.core.signal.InMemorySignalBus;
import com.quameno.smarttrade.core.signal.PaperEvidenceTrace;
import com.quameno.smarttrade.core.signal.PaperRuntime;
import com.quameno.smarttrade.core.signal.PaperSignalConsumer;
import com.quameno.smarttrade.core.signal.PaperSignalMode;
import com.quameno.smarttrade.core.strategy.StrategyAdapterRegistry;
import com.quameno.smarttrade.core.strategy.StrategyDecision;
import com.quameno.smarttrade.core.strategy.StrategyDecisionSignalMapper;
import com.quameno.smarttrade.core.strategy.StrategyRuntimeAdapter;
import com.quameno.smarttrade.core.strategy.StrategyRuntimeContext;
import com.quameno.smarttrade.core.strategy.TradeSignal;
import com.quameno.smarttrade.core.strategy.adapter.LabAuthoredDescriptorRuntimeAdapter;
import com.quameno.smarttrade.core.strategy.adapter.VwapDistanceGuardRuntimeAdapter;
import com.quameno.smarttrade.data.strategy.StrategyDescriptor;
import com.quameno.smarttrade.data.strategy.StrategyDescriptorLoader;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class StrategyDerivedPaperEvidenceRunner {

    /**
     * Both default paths are relative, so they resolve against the process working directory.
     */
    public static final Path DEFAULT_DESCRIPTOR_PATH = Path.of(
            "data/strategies/sell-5m-vwap-guard.approved.strategy.json");
    public static final Path DEFAULT_DATA_ROOT = Path.of("data");

    private final Path descriptorPath;
    private final StrategyDescriptorLoader descriptorLoader;
    private final StrategyAdapterRegistry adapterRegistry;
    private final StrategyDecisionSignalMapper signalMapper;
    private final InMemorySignalBus signalBus;
    private final PaperSignalConsumer signalConsumer;
    private final PaperRuntime paperRuntime;
    private final LocalPaperArtifactStore artifactStore;
    private final Clock clock;

    /**
     * publish reads new artifacts from signalConsumer after publishing on signalBus. The counts
     * only reflect a bus delivery when this consumer is the one registered on that bus, as local
     * arranges.
     */
    public StrategyDerivedPaperEvidenceRunner(
            Path descriptorPath,
            StrategyDescriptorLoader descriptorLoader,
            StrategyAdapterRegistry adapterRegistry,
            StrategyDecisionSignalMapper signalMapper,
            InMemorySignalBus signalBus,
            PaperSignalConsumer signalConsumer,
            PaperRuntime paperRuntime,
            LocalPaperArtifactStore artifactStore,
            Clock clock) {
        this.descriptorPath = Objects.requireNonNull(descriptorPath, "descriptorPath must not be null");
        this.descriptorLoader = Objects.requireNonNull(descriptorLoader, "descriptorLoader must not be null");
        this.adapterRegistry = Objects.requireNonNull(adapterRegistry, "adapterRegistry must not be null");
        this.signalMapper = Objects.requireNonNull(signalMapper, "signalMapper must not be null");
        this.signalBus = Objects.requireNonNull(signalBus, "signalBus must not be null");
        this.signalConsumer = Objects.requireNonNull(signalConsumer, "signalConsumer must not be null");
        this.paperRuntime = Objects.requireNonNull(paperRuntime, "paperRuntime must not be null");
        this.artifactStore = Objects.requireNonNull(artifactStore, "artifactStore must not be null");
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
    }

    public static StrategyDerivedPaperEvidenceRunner local() {
        return local(DEFAULT_DESCRIPTOR_PATH, DEFAULT_DATA_ROOT);
    }

    public static StrategyDerivedPaperEvidenceRunner local(Path descriptorPath, Path dataRoot) {
        return local(descriptorPath, dataRoot, Clock.systemUTC());
    }

    /**
     * Package-private so a fixed Clock can be passed in, which makes generatedAt and context
     * timestamps predictable. Null paths fall back to the defaults.
     */
    static StrategyDerivedPaperEvidenceRunner local(Path descriptorPath, Path dataRoot, Clock clock) {
        Path checkedDescriptorPath = descriptorPath == null ? DEFAULT_DESCRIPTOR_PATH : descriptorPath;
        Path checkedDataRoot = dataRoot == null ? DEFAULT_DATA_ROOT : dataRoot;
        LocalPaperArtifactStore artifactStore = new LocalPaperArtifactStore(checkedDataRoot);
        // The consumer and the runtime share one store, so the signalFile and runtimeFile reported
        // in results are the files both of them write to.
        PaperSignalConsumer signalConsumer = new PaperSignalConsumer(PaperSignalMode.PAPER, artifactStore);
        InMemorySignalBus signalBus = new InMemorySignalBus();
        // The consumer must be on the bus before any run, because publish depends on it receiving
        // the signal.
        signalBus.register(signalConsumer);
        PaperRuntime paperRuntime = new PaperRuntime(clock, artifactStore);
        StrategyAdapterRegistry registry = new StrategyAdapterRegistry()
                .register(new LabAuthoredDescriptorRuntimeAdapter())
                .register(new VwapDistanceGuardRuntimeAdapter());
        return new StrategyDerivedPaperEvidenceRunner(
                checkedDescriptorPath,
                new StrategyDescriptorLoader(new ObjectMapper().findAndRegisterModules()),
                registry,
                new StrategyDecisionSignalMapper(),
                signalBus,
                signalConsumer,
                paperRuntime,
                artifactStore,
                clock);
    }

    /**
     * An IOException from loading is rewrapped with the descriptor path. A missing adapter becomes
     * IllegalStateException, and other runtime exceptions from adapter or mapper propagate
     * unchanged, so run only returns for SUCCESS or NO_SIGNAL.
     */
    public StrategyDerivedPaperEvidenceResult run() {
        try {
            StrategyDescriptor descriptor = descriptorLoader.load(descriptorPath);
            // The trace is created once, up front, so the same runId appears in the context
            // metadata, the signal metadata and the returned result.
            PaperEvidenceTrace trace = trace(descriptor.id());
            StrategyRuntimeAdapter adapter = adapterRegistry.findFor(descriptor)
                    .orElseThrow(() -> new IllegalStateException("No strategy runtime adapter found for descriptor "
                            + descriptor.id()));
            StrategyRuntimeContext context = context(descriptor, trace);
            StrategyDecision decision = adapter.evaluate(descriptor, context);
            Optional<TradeSignal> maybeSignal = signalMapper.map(descriptor, context, decision);
            // An empty mapping means nothing is published, so the bus, consumer and runtime are
            // left untouched.
            if (maybeSignal.isEmpty()) {
                return noSignal(descriptor, decision, "StrategyDecision did not produce TradeSignal", trace);
            }
            // The mapped signal is rebuilt with trace keys added before it reaches the bus.
            return publish(descriptor, decision, withTrace(maybeSignal.orElseThrow(), trace), trace);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to load strategy descriptor " + descriptorPath, exception);
        }
    }

    private StrategyDerivedPaperEvidenceResult publish(
            StrategyDescriptor descriptor, StrategyDecision decision, TradeSignal signal, PaperEvidenceTrace trace) {
        // The consumer and the runtime keep accumulating artifacts across runs on the same
        // instance, so sizes are captured first and only the difference is reported. Example: the
        // consumer holds 3 artifacts and has 4 after publishing; skip(3) replays one artifact and
        // signalArtifacts is 1.
        int previousSignals = signalConsumer.artifacts().size();
        int previousRuntimeArtifacts = paperRuntime.artifacts().size();
        signalBus.publish(signal);
        // Skipping the earlier artifacts stops previous runs' evidence from being recorded into
        // the runtime a second time.
        signalConsumer.artifacts().stream()
                .skip(previousSignals)
                .forEach(paperRuntime::record);
        int signalArtifacts = signalConsumer.artifacts().size() - previousSignals;
        // Measured on the runtime's own list, independently of how many signal artifacts were
        // replayed.
        int runtimeArtifacts = paperRuntime.artifacts().size() - previousRuntimeArtifacts;
        return new StrategyDerivedPaperEvidenceResult(
                StrategyDerivedPaperEvidenceStatus.SUCCESS,
                descriptorPath,
                artifactStore.signalFile(),
                artifactStore.runtimeFile(),
                Instant.now(clock),
                descriptor.id(),
                decision.adapterType(),
                decision.type(),
                signal.action(),
                signalArtifacts,
                runtimeArtifacts,
                "StrategyDecision converted to TradeSignal and persisted as paper/shadow evidence",
                trace);
    }

    private StrategyDerivedPaperEvidenceResult noSignal(
            StrategyDescriptor descriptor, StrategyDecision decision, String message, PaperEvidenceTrace trace) {
        return new StrategyDerivedPaperEvidenceResult(
                StrategyDerivedPaperEvidenceStatus.NO_SIGNAL,
                descriptorPath,
                artifactStore.signalFile(),
                artifactStore.runtimeFile(),
                Instant.now(clock),
                descriptor.id(),
                decision.adapterType(),
                decision.type(),
                null,
                0,
                0,
                message,
                trace);
    }

    /**
     * LinkedHashMap keeps insertion order and allows nulls. Promotion and runtime flags are copied
     * as Map.get returns them, so an absent key yields a null value. Trace keys are added last and
     * overwrite any same-named key set above.
     */
    private StrategyRuntimeContext context(StrategyDescriptor descriptor, PaperEvidenceTrace trace) {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("source", "StrategyDerivedPaperEvidenceRunner");
        metadata.put("descriptorPath", descriptorPath.toString());
        metadata.put("approvedForPaper", descriptor.promotion().get("approvedForPaper"));
        metadata.put("approvedForLive", descriptor.promotion().get("approvedForLive"));
        metadata.put("runtimeEnabled", descriptor.runtime().get("enabled"));
        metadata.put("liveEnabled", descriptor.runtime().get("liveEnabled"));
        metadata.putAll(trace.toMetadata());
        return new StrategyRuntimeContext(
                Instant.now(clock),
                descriptor.market(),
                Map.of("mode", "PAPER"),
                metadata);
    }

    private TradeSignal withTrace(TradeSignal signal, PaperEvidenceTrace trace) {
        // The signal's metadata is copied, so its own map is left unchanged. Trace keys overwrite
        // any same-named entries, and every other field is carried over as-is.
        Map<String, Object> metadata = new LinkedHashMap<>(signal.metadata());
        metadata.putAll(trace.toMetadata());
        return new TradeSignal(
                signal.strategyId(),
                signal.symbol(),
                signal.timeframe(),
                signal.action(),
                signal.reason(),
                signal.reasonCode(),
                signal.timestamp(),
                metadata);
    }

    /**
     * The random UUID suffix gives every run a distinct runId, even for the same strategy.
     */
    private PaperEvidenceTrace trace(String strategyId) {
        return new PaperEvidenceTrace(
                "strategy-derived-paper-evidence-" + UUID.randomUUID(),
                EvidenceSourceType.STRATEGY_DERIVED,
                "strategy-derived-paper-evidence",
                strategyId);
    }
}
