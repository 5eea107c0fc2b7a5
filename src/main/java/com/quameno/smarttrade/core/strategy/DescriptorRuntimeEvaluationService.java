/*
 * Runs one paper-mode evaluation end to end and persists its artifacts. evaluate loads the
 * descriptor and builds a runtime context from the market snapshot. It then picks the adapter
 * named in the descriptor's runtime section, asks it for a decision, and maps that decision to an
 * optional trade signal. Finally it writes decision.json, signal.json and explanation.txt under a
 * per-strategy directory. One copied ObjectMapper serves the loader, the context builder and the
 * writer, and one clock serves the context timestamp, the evaluation id and generatedAt.
 */
package com.quameno.smarttrade.core.strategy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quameno.smarttrade.core.strategy.adapter.LabAuthoredDescriptorRuntimeAdapter;
import com.quameno.smarttrade.core.strategy.adapter.VwapDistanceGuardRuntimeAdapter;
import com.quameno.smarttrade.data.strategy.StrategyDescriptor;
import com.quameno.smarttrade.data.strategy.StrategyDescriptorLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;

public final class DescriptorRuntimeEvaluationService {
    /**
     * This is a relative path, so it resolves against the process working directory.
     */
    private static final Path DEFAULT_OUTPUT_ROOT = Path.of("data/core/evaluations");

    private final StrategyDescriptorLoader descriptorLoader;
    private final DescriptorRuntimeContextBuilder contextBuilder;
    private final StrategyAdapterRegistry adapterRegistry;
    private final StrategyDecisionSignalMapper signalMapper;
    private final ObjectMapper objectMapper;
    private final Clock clock;

    public DescriptorRuntimeEvaluationService() {
        this(new ObjectMapper().findAndRegisterModules(), Clock.systemUTC());
    }

    public DescriptorRuntimeEvaluationService(ObjectMapper objectMapper, Clock clock) {
        // The copy is made once and handed to the loader and the context builder, so reading and
        // writing share the same mapper configuration.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper must not be null").copy();
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
        this.descriptorLoader = new StrategyDescriptorLoader(this.objectMapper);
        this.contextBuilder = new DescriptorRuntimeContextBuilder(this.objectMapper, clock);
        // register throws on a duplicate type, so any further adapter added here needs a distinct
        // adapterType string.
        this.adapterRegistry = new StrategyAdapterRegistry()
                .register(new LabAuthoredDescriptorRuntimeAdapter())
                .register(new VwapDistanceGuardRuntimeAdapter());
        this.signalMapper = new StrategyDecisionSignalMapper();
    }

    public DescriptorRuntimeEvaluation evaluate(Path descriptorPath, Path marketSnapshot, Path outputRoot)
            throws IOException {
        Objects.requireNonNull(descriptorPath, "descriptorPath must not be null");
        Objects.requireNonNull(marketSnapshot, "marketSnapshot must not be null");

        // The descriptor and the snapshot are both parsed before adapter lookup, so a bad snapshot
        // fails even when no adapter would match.
        StrategyDescriptor descriptor = descriptorLoader.load(descriptorPath);
        StrategyRuntimeContext context = contextBuilder.fromMarketSnapshot(marketSnapshot);
        // An absent, non-string or unregistered runtime.adapter throws IllegalArgumentException
        // here, before any file is written.
        StrategyRuntimeAdapter adapter = adapterRegistry.findFor(descriptor)
                .orElseThrow(() -> new IllegalArgumentException("No runtime adapter registered for descriptor adapter: "
                        + descriptor.runtime().get("adapter")));
        StrategyDecision decision = adapter.evaluate(descriptor, context);
        // The mapper can return empty even for a non-error decision, for example when the
        // descriptor is not APPROVED.
        Optional<TradeSignal> signal = signalMapper.map(descriptor, context, decision);
        // A null outputRoot falls back to the default root, and the strategy id becomes the
        // subdirectory name.
        Path outputDirectory = outputDirectory(outputRoot, descriptor.id());
        // The id and generatedAt each call Instant.now separately, so with a system clock they may
        // differ slightly; a fixed clock makes them equal.
        String evaluationId = "core-evaluation-" + descriptor.id() + "-" + timestampSlug(Instant.now(clock));
        DescriptorRuntimeEvaluation evaluation = new DescriptorRuntimeEvaluation(
                evaluationId,
                descriptor.id(),
                adapter.adapterType(),
                decision,
                signal,
                explanation(descriptor, context, decision, signal),
                outputDirectory,
                Instant.now(clock)
        );

        // Artifacts are written only after every earlier step succeeds; if writing throws, no
        // evaluation is returned.
        write(evaluation, descriptorPath, marketSnapshot);
        return evaluation;
    }

    public Path defaultOutputRoot() {
        return DEFAULT_OUTPUT_ROOT;
    }

    private Path outputDirectory(Path outputRoot, String strategyId) {
        Path root = outputRoot == null ? DEFAULT_OUTPUT_ROOT : outputRoot;
        return root.resolve(strategyId);
    }

    private void write(DescriptorRuntimeEvaluation evaluation, Path descriptorPath, Path marketSnapshot)
            throws IOException {
        // createDirectories accepts an existing directory, so rerunning the same strategy
        // overwrites its earlier files.
        Files.createDirectories(evaluation.outputDirectory());
        ObjectNode decision = objectMapper.createObjectNode();
        decision.put("schemaVersion", "core-runtime-decision.v1");
        decision.put("evaluationId", evaluation.evaluationId());
        decision.put("strategyId", evaluation.strategyId());
        decision.put("adapterType", evaluation.adapterType());
        decision.put("decisionType", evaluation.decision().type().name());
        decision.put("reason", evaluation.decision().reason());
        decision.put("generatedAt", evaluation.generatedAt().toString());
        decision.put("descriptorPath", descriptorPath.toString());
        decision.put("marketSnapshotPath", marketSnapshot.toString());
        decision.put("signalProduced", evaluation.signalProduced());
        decision.put("paperMode", true);
        decision.put("live", false);
        decision.put("orderSent", false);
        decision.put("exchangeAdapterInvoked", false);
        // Decision metadata is converted by Jackson, so its values must be serialisable by this
        // mapper.
        decision.set("metadata", objectMapper.valueToTree(evaluation.decision().metadata()));
        objectMapper.writerWithDefaultPrettyPrinter()
                .writeValue(evaluation.outputDirectory().resolve("decision.json").toFile(), decision);

        if (evaluation.tradeSignal().isPresent()) {
            TradeSignal signal = evaluation.tradeSignal().orElseThrow();
            ObjectNode signalJson = objectMapper.createObjectNode();
            signalJson.put("schemaVersion", "core-trade-signal.v1");
            signalJson.put("evaluationId", evaluation.evaluationId());
            signalJson.put("strategyId", signal.strategyId());
            signalJson.put("symbol", signal.symbol());
            signalJson.put("timeframe", signal.timeframe());
            signalJson.put("action", signal.action().name());
            signalJson.put("reason", signal.reason());
            signalJson.put("reasonCode", signal.reasonCode());
            signalJson.put("timestamp", signal.timestamp().toString());
            signalJson.put("mode", "PAPER");
            signalJson.put("live", false);
            signalJson.put("orderSent", false);
            signalJson.put("exchangeAdapterInvoked", false);
            signalJson.set("metadata", objectMapper.valueToTree(signal.metadata()));
            objectMapper.writerWithDefaultPrettyPrinter()
                    .writeValue(evaluation.outputDirectory().resolve("signal.json").toFile(), signalJson);
        } else {
            // Deleting the old signal.json ensures a directory never shows a signal left over from
            // an earlier evaluation of the same strategy.
            Files.deleteIfExists(evaluation.outputDirectory().resolve("signal.json"));
        }

        Files.writeString(evaluation.outputDirectory().resolve("explanation.txt"), evaluation.explanation());
    }

    private String explanation(
            StrategyDescriptor descriptor,
            StrategyRuntimeContext context,
            StrategyDecision decision,
            Optional<TradeSignal> signal
    ) {
        // Builds key=value lines joined with the platform line separator; the trailing empty
        // element leaves a final line terminator.
        return String.join(
                System.lineSeparator(),
                "core.explanation.version=core-runtime-explanation.v1",
                "strategyId=" + descriptor.id(),
                "descriptorStatus=" + descriptor.status().descriptorValue(),
                "adapterType=" + decision.adapterType(),
                "decisionType=" + decision.type().name(),
                "signalProduced=" + signal.isPresent(),
                "signalAction=" + signal.map(value -> value.action().name()).orElse("NONE"),
                "symbol=" + descriptor.market().get("symbol"),
                "timeframe=" + descriptor.market().get("timeframe"),
                "marketTrendDirection=" + context.market().getOrDefault("trendDirection", "UNKNOWN"),
                "candleCount=" + context.market().getOrDefault("candleCount", 0),
                "reason=" + decision.reason(),
                "mode=PAPER",
                "live=false",
                "orderSent=false",
                "exchangeAdapterInvoked=false",
                "humanReviewRequired=true",
                ""
        );
    }

    /**
     * Strips separators to make a filename-friendly slug; for example the time part 12:30:05.123Z
     * becomes 123005123z.
     */
    private String timestampSlug(Instant instant) {
        return DateTimeFormatter.ISO_INSTANT.format(instant)
                .replace(":", "")
                .replace("-", "")
                .replace(".", "")
                .replace("Z", "z");
    }
}
