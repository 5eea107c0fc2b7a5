/*
 * Implements command-line authoring for a small built-in indicator catalog and for JSON strategy
 * workspaces, working only on local files. run drops an optional leading "stb" token and
 * dispatches on the first two words. Each handler parses the remaining "--key value" options
 * through Options, then reads or creates a workspace ObjectNode, edits it, stamps updatedAt and
 * writes it back pretty-printed. validateWorkspace gates both validation and descriptor
 * compilation, which turns a workspace into a candidate descriptor with live flags forced off. The
 * score and compare verbs feed replay, metrics and score JSON through the paper engines and write
 * their artifacts under a strategy-intelligence tree.
 */
package com.quameno.smarttrade.lab.authoring;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quameno.smarttrade.data.strategy.StrategyDescriptorLoader;
import com.quameno.smarttrade.external.cli.CliResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/** Local operational-knowledge authoring commands; no market fetch and no live impact. */
public final class LabAuthoringCommand {
    /**
     * Every workspace written by newWorkspace carries this value, and readWorkspace rejects any
     * file whose schemaVersion differs.
     */
    private static final String WORKSPACE_SCHEMA = "strategy-workspace.v1";
    /**
     * These default folders are relative, so they resolve against the process working directory;
     * handlers use them only when no --output is given.
     */
    private static final Path DEFAULT_WORKSPACE_DIR = Path.of("data/lab/strategies");
    private static final Path DEFAULT_COMPONENT_DIR = Path.of("data/lab/components");
    private static final Path DEFAULT_DESCRIPTOR_DIR = Path.of("data/strategies");

    private final ObjectMapper objectMapper;
    /**
     * Single time source for every createdAt, updatedAt and artifact timestamp, including the
     * engines built in the score and compare handlers.
     */
    private final Clock clock;
    /**
     * Built once per instance; keys are the lowercase catalog ids, which both indicator() and
     * validateWorkspace depend on.
     */
    private final Map<String, IndicatorDefinition> indicators;

    public LabAuthoringCommand() {
        // Uses a mapper with discovered modules and the UTC system clock; the other constructor
        // takes both, so a fixed clock makes the timestamps predictable.
        this(new ObjectMapper().findAndRegisterModules(), Clock.systemUTC());
    }

    LabAuthoringCommand(ObjectMapper objectMapper, Clock clock) {
        // The mapper is copied so later configuration on the caller's instance does not change how
        // this class reads and writes JSON.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper must not be null").copy();
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
        this.indicators = indicatorCatalog();
    }

    /**
     * True only when the first token after normalization is "indicator" or "strategy", e.g.
     * ["stb","strategy","new"] matches but ["stb"] does not.
     */
    public boolean matches(String[] args) {
        String[] values = normalize(args);
        return values.length > 0 && ("indicator".equals(values[0]) || "strategy".equals(values[0]));
    }

    public CliResult run(String[] args) {
        try {
            String[] values = normalize(args);
            // A noun alone, such as ["indicator"], has no subcommand, so it is rejected before any
            // handler reads args[1].
            if (values.length < 2) return invalid("Expected indicator or strategy subcommand.");
            return switch (values[0]) {
                case "indicator" -> runIndicator(values);
                case "strategy" -> runStrategy(values);
                default -> invalid("Unknown authoring command: " + values[0]);
            };
        } catch (UsageProblem exception) {
            // Option and positional mistakes raised as UsageProblem anywhere below end here as
            // status 2 with the message and a line break.
            return invalid(exception.getMessage());
        } catch (IOException | IllegalArgumentException exception) {
            // Missing files, schema mismatches, unknown or duplicate indicators land here as
            // status 1 carrying only the message; other runtime exceptions are not caught.
            return new CliResult(1, "", exception.getMessage() + System.lineSeparator());
        }
    }

    private CliResult runIndicator(String[] args) throws IOException {
        // args still holds the noun at index 0, so the subcommand is at 1 and positionals start at
        // 2.
        return switch (args[1]) {
            case "list" -> indicatorList();
            case "inspect" -> indicatorInspect(requiredPositional(args, 2, "indicator id"));
            case "visualize" -> indicatorVisualize(requiredPositional(args, 2, "indicator id"));
            // Tokens after the required positionals are ignored by inspect, visualize and compare.
            case "compare" -> indicatorCompare(requiredPositional(args, 2, "first indicator id"), requiredPositional(args, 3, "second indicator id"));
            case "compose" -> indicatorCompose(args);
            default -> invalid("Unknown indicator subcommand: " + args[1]);
        };
    }

    /**
     * The catalog map comes from toUnmodifiableMap, whose iteration order is unspecified, so lines
     * may not follow the declaration order in indicatorCatalog.
     */
    private CliResult indicatorList() {
        StringBuilder out = new StringBuilder().append("Indicator Catalog").append(System.lineSeparator());
        indicators.values().forEach(indicator -> out.append(indicator.id()).append(" | ").append(indicator.name())
            .append(" | category=").append(indicator.category())
            .append(" | params=").append(String.join(",", indicator.parameters())).append(System.lineSeparator()));
        return success(out.toString());
    }

    private CliResult indicatorInspect(String id) {
        IndicatorDefinition indicator = indicator(id);
        return success(String.join(System.lineSeparator(),
            "indicatorId=" + indicator.id(),
            "name=" + indicator.name(),
            "category=" + indicator.category(),
            "description=" + indicator.description(),
            "inputs=" + String.join(",", indicator.inputs()),
            "parameters=" + String.join(",", indicator.parameters()),
            "output=" + indicator.output(),
            "runtimeAdapter=" + indicator.runtimeAdapter()) + System.lineSeparator());
    }

    /**
     * Returns a fixed conceptual shape plus the catalog description; the series text is identical
     * for every indicator and no data is read.
     */
    private CliResult indicatorVisualize(String id) {
        IndicatorDefinition indicator = indicator(id);
        return success(String.join(System.lineSeparator(),
            "indicatorId=" + indicator.id(),
            "visualization=conceptual",
            "series=low -> medium -> high -> medium -> low",
            "meaning=" + indicator.description(),
            "note=No market data is loaded by this command.") + System.lineSeparator());
    }

    private CliResult indicatorCompare(String firstId, String secondId) {
        IndicatorDefinition first = indicator(firstId);
        IndicatorDefinition second = indicator(secondId);
        // Equal category strings give true: rsi and macd are both "momentum", while rsi and ema
        // give false.
        String shared = first.category().equals(second.category()) ? "true" : "false";
        return success(String.join(System.lineSeparator(),
            "comparisonStatus=COMPLETED",
            "first=" + first.id(),
            "second=" + second.id(),
            "sameCategory=" + shared,
            "firstOutput=" + first.output(),
            "secondOutput=" + second.output(),
            "humanReviewRequired=true") + System.lineSeparator());
    }

    /**
     * Every id is checked against the catalog before anything is written, so one unknown id ends
     * with status 1 and no file. The default filename uses the raw name while compositionId uses
     * its slug: name "Trend Mix" writes "data/lab/components/Trend Mix.indicator-composition.json"
     * with compositionId "trend-mix".
     */
    private CliResult indicatorCompose(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        String name = requireOption(options, "name");
        List<String> indicatorIds = splitCsv(requireOption(options, "indicators"));
        // Reached when the value holds only commas or blanks, e.g. "--indicators ,,", since
        // splitCsv drops empty items.
        if (indicatorIds.isEmpty()) throw new UsageProblem("--indicators must contain at least one indicator id");
        for (String indicatorId : indicatorIds) indicator(indicatorId);
        Path output = options.pathOrDefault("output", DEFAULT_COMPONENT_DIR.resolve(name + ".indicator-composition.json"));
        ObjectNode root = objectMapper.createObjectNode();
        root.put("schemaVersion", "indicator-composition.v1");
        root.put("compositionId", slug(name));
        root.put("name", name);
        root.put("createdAt", Instant.now(clock).toString());
        ArrayNode items = root.putArray("indicators");
        // Ids are stored as splitCsv lowercased them, so "RSI" is written as "rsi".
        indicatorIds.forEach(items::add);
        root.put("humanReviewRequired", true);
        writeJson(output, root);
        return success("indicator.composition.created" + System.lineSeparator()
            + "path=" + output + System.lineSeparator()
            + "indicators=" + String.join(",", indicatorIds) + System.lineSeparator());
    }

    /**
     * Every strategy subcommand parses options from index 2, so a stray positional word after the
     * subcommand is a usage error.
     */
    private CliResult runStrategy(String[] args) throws IOException {
        return switch (args[1]) {
            case "new" -> strategyNew(args);
            case "edit" -> strategyEdit(args);
            case "set-market" -> strategySetMarket(args);
            case "add-indicator" -> strategyAddIndicator(args);
            case "set-param" -> strategySetParam(args);
            case "validate" -> strategyValidate(args);
            case "compile-descriptor" -> strategyCompileDescriptor(args);
            case "score" -> strategyScore(args);
            case "compare" -> strategyCompare(args);
            default -> invalid("Unknown strategy subcommand: " + args[1]);
        };
    }

    /**
     * The id is slugged before it is used as the stored strategyId and in the default filename; an
     * existing file at the target path is overwritten without a check.
     */
    private CliResult strategyNew(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        String id = slug(requireOption(options, "id"));
        String name = requireOption(options, "name");
        Path output = options.pathOrDefault("output", DEFAULT_WORKSPACE_DIR.resolve(id + ".strategy-workspace.json"));
        ObjectNode workspace = newWorkspace(id, name);
        writeJson(output, workspace);
        return success("strategy.workspace.created" + System.lineSeparator()
            + "strategyId=" + id + System.lineSeparator()
            + "path=" + output + System.lineSeparator());
    }

    private CliResult strategyEdit(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        Path strategy = requirePath(options, "strategy");
        ObjectNode workspace = readWorkspace(strategy);
        // Only the options given are changed; with neither --name nor --version the file is still
        // rewritten with a fresh updatedAt.
        if (options.has("name")) workspace.put("strategyName", options.single("name"));
        if (options.has("version")) workspace.put("version", options.single("version"));
        touch(workspace);
        writeJson(strategy, workspace);
        return success("strategy.workspace.updated" + System.lineSeparator() + "path=" + strategy + System.lineSeparator());
    }

    private CliResult strategySetMarket(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        Path strategy = requirePath(options, "strategy");
        ObjectNode workspace = readWorkspace(strategy);
        // Creates an empty market object when the workspace lacks one, so a later validate reports
        // the individual missing fields.
        ObjectNode market = workspace.withObject("/market");
        // Symbol, side and trading mode are stored uppercase, e.g. "--symbol ethusdt" becomes
        // "ETHUSDT"; the timeframe is kept exactly as typed.
        if (options.has("symbol")) market.put("symbol", options.single("symbol").toUpperCase(Locale.ROOT));
        if (options.has("timeframe")) market.put("timeframe", options.single("timeframe"));
        if (options.has("side")) market.put("side", options.single("side").toUpperCase(Locale.ROOT));
        if (options.has("trading-mode")) market.put("tradingMode", options.single("trading-mode").toUpperCase(Locale.ROOT));
        touch(workspace);
        writeJson(strategy, workspace);
        // Values are read back from the updated object, so an untouched field prints its previous
        // value and an absent one prints empty text.
        return success("strategy.market.updated" + System.lineSeparator()
            + "path=" + strategy + System.lineSeparator()
            + "symbol=" + market.path("symbol").asText("") + System.lineSeparator()
            + "timeframe=" + market.path("timeframe").asText("") + System.lineSeparator());
    }

    private CliResult strategyAddIndicator(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        Path strategy = requirePath(options, "strategy");
        String indicatorId = requireOption(options, "indicator");
        // The lookup lowercases the option, so "--indicator RSI" resolves and the duplicate check
        // below compares the canonical "rsi".
        IndicatorDefinition indicator = indicator(indicatorId);
        ObjectNode workspace = readWorkspace(strategy);
        // Creates the indicators array when absent, so a workspace without one can still be
        // extended.
        ArrayNode indicatorArray = workspace.withArray("indicators");
        for (JsonNode existing : indicatorArray) {
            if (indicator.id().equals(existing.path("indicatorId").asText())) {
                // Re-adding an id fails with status 1 before any write, which keeps at most one
                // entry per indicator.
                throw new IllegalArgumentException("Indicator already exists in strategy workspace: " + indicator.id());
            }
        }
        ObjectNode item = indicatorArray.addObject();
        item.put("indicatorId", indicator.id());
        item.put("name", indicator.name());
        item.put("runtimeAdapter", indicator.runtimeAdapter());
        ObjectNode params = item.putObject("params");
        // Each repeated --param adds one typed field: "--param period=14 --param overbought=70.5"
        // stores a long 14 and a double 70.5, and a repeat of the same key replaces the earlier
        // value.
        for (String param : options.all("param")) {
            KeyValue keyValue = KeyValue.parse(param, "--param");
            params.set(keyValue.key(), typedValue(keyValue.value()));
        }
        touch(workspace);
        writeJson(strategy, workspace);
        return success("strategy.indicator.added" + System.lineSeparator()
            + "path=" + strategy + System.lineSeparator()
            + "indicatorId=" + indicator.id() + System.lineSeparator());
    }

    private CliResult strategySetParam(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        Path strategy = requirePath(options, "strategy");
        String section = requireOption(options, "section");
        String key = requireOption(options, "key");
        // All three options are required; the value goes through typedValue, so "--value false"
        // stores a boolean, not text.
        String value = requireOption(options, "value");
        // The allowed names match the object sections compileDescriptor creates, which is what
        // lets applyOverrides find a target for each.
        if (!Set.of("entry", "risk", "exit", "cost", "promotion", "runtime", "metadata").contains(section)) {
            throw new UsageProblem("--section must be one of entry,risk,exit,cost,promotion,runtime,metadata");
        }
        ObjectNode workspace = readWorkspace(strategy);
        // Creates descriptorOverrides and the section object on first use; these values only take
        // effect when the descriptor is compiled.
        ObjectNode overrides = workspace.withObject("/descriptorOverrides").withObject("/" + section);
        overrides.set(key, typedValue(value));
        touch(workspace);
        writeJson(strategy, workspace);
        return success("strategy.param.updated" + System.lineSeparator()
            + "path=" + strategy + System.lineSeparator()
            + "section=" + section + System.lineSeparator()
            + "key=" + key + System.lineSeparator());
    }

    private CliResult strategyValidate(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        Path strategy = requirePath(options, "strategy");
        ObjectNode workspace = readWorkspace(strategy);
        // Failure uses status 1 and lists one finding per line in the error text; success reports
        // the strategy id.
        List<String> findings = validateWorkspace(workspace);
        if (!findings.isEmpty()) {
            return new CliResult(1, "", "strategy.validation=INVALID" + System.lineSeparator()
                + String.join(System.lineSeparator(), findings) + System.lineSeparator());
        }
        return success("strategy.validation=VALID" + System.lineSeparator()
            + "strategyId=" + workspace.path("strategyId").asText() + System.lineSeparator()
            + "humanReviewRequired=true" + System.lineSeparator());
    }

    private CliResult strategyCompileDescriptor(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        Path strategy = requirePath(options, "strategy");
        ObjectNode workspace = readWorkspace(strategy);
        // Same checks as validate, so a workspace that fails validation never produces a
        // descriptor file.
        List<String> findings = validateWorkspace(workspace);
        if (!findings.isEmpty()) {
            return new CliResult(1, "", "strategy.compile=BLOCKED" + System.lineSeparator()
                + String.join(System.lineSeparator(), findings) + System.lineSeparator());
        }
        String id = workspace.path("strategyId").asText();
        // Default target is data/strategies/<strategyId>.strategy.json, e.g. "alpha" writes
        // data/strategies/alpha.strategy.json, replacing any earlier compile.
        Path output = options.pathOrDefault("output", DEFAULT_DESCRIPTOR_DIR.resolve(id + ".strategy.json"));
        ObjectNode descriptor = compileDescriptor(workspace, strategy);
        writeJson(output, descriptor);
        // Reloads the written file with the descriptor loader; its return value is discarded, so
        // this step only changes the outcome when loading throws, and the file stays on disk in
        // that case.
        new StrategyDescriptorLoader(objectMapper).load(output);
        return success("strategy.descriptor.compiled" + System.lineSeparator()
            + "strategyId=" + id + System.lineSeparator()
            + "path=" + output + System.lineSeparator()
            + "status=candidate" + System.lineSeparator()
            + "live=false" + System.lineSeparator()
            + "humanReviewRequired=true" + System.lineSeparator());
    }

    /**
     * --strategy names a descriptor file here, not a workspace; its id must equal the strategyId
     * inside <replay>/replay.json, else status 1.
     */
    private CliResult strategyScore(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        Path strategy = requirePath(options, "strategy");
        Path replayDir = requirePath(options, "replay");
        String strategyId = descriptorId(strategy);
        JsonNode replay = readRequiredJson(replayDir.resolve("replay.json"), "Lab replay artifact");
        if (!strategyId.equals(replay.path("strategyId").asText(""))) {
            throw new IllegalArgumentException("Replay strategyId does not match descriptor id.");
        }
        JsonNode metricsNode = replay.path("metrics");
        // The trade count is floored at 1, so zero or missing paperTrades is scored as one trade.
        int trades = Math.max(1, metricsNode.path("paperTrades").asInt(0));
        java.math.BigDecimal netPnl = java.math.BigDecimal.valueOf(metricsNode.path("netPnl").asDouble(0.0));
        java.math.BigDecimal winRate = java.math.BigDecimal.valueOf(metricsNode.path("winRate").asDouble(0.0));
        // Builds one paper PnL artifact from the replay metrics: round(trades × winRate) floored
        // at 1, the remaining trades floored at 0, then the positive and negative parts of netPnl.
        // With 10 trades and winRate 0.6 the counts are 6 and 4; with 3 trades and winRate 0 they
        // are 1 and 2. The other numeric arguments are fixed constants, not read from the replay.
        com.quameno.smarttrade.lab.paper.PaperPnlMetricsArtifact paperMetrics =
            new com.quameno.smarttrade.lab.paper.PaperPnlMetricsArtifact(
                "paper-pnl-" + strategyId,
                strategyId,
                replay.path("replayId").asText(""),
                trades,
                Math.max(1, (int) Math.round(trades * winRate.doubleValue())),
                Math.max(0, trades - Math.max(1, (int) Math.round(trades * winRate.doubleValue()))),
                netPnl.max(java.math.BigDecimal.ZERO),
                netPnl.min(java.math.BigDecimal.ZERO),
                java.math.BigDecimal.valueOf(0.1),
                java.math.BigDecimal.valueOf(0.05),
                netPnl,
                winRate,
                java.math.BigDecimal.valueOf(1.25),
                java.math.BigDecimal.valueOf(-0.75),
                true,
                false,
                Instant.now(clock)
            );
        // Metrics come from that single artifact and the score engine works only on those metrics,
        // so this order is required.
        com.quameno.smarttrade.lab.paper.StrategyMetricsArtifact metrics =
            new com.quameno.smarttrade.lab.paper.StrategyMetricsEngine(clock)
                .calculate(com.quameno.smarttrade.lab.paper.StrategyMetricsRequest.of(strategyId, List.of(paperMetrics)));
        com.quameno.smarttrade.lab.paper.StrategyScoreArtifact score =
            new com.quameno.smarttrade.lab.paper.StrategyScoreEngine(clock)
                .score(com.quameno.smarttrade.lab.paper.StrategyScoreRequest.of(metrics));
        // Both artifacts go to <root>/strategy-intelligence/<strategyId>/latest, root defaulting
        // to the relative "data"; each run overwrites the previous pair, which compare later
        // reads.
        Path root = options.has("root") ? options.path("root") : Path.of("data");
        Path outputDir = root.resolve("strategy-intelligence").resolve(strategyId).resolve("latest");
        writeJson(outputDir.resolve("metrics.json"), objectMapper.valueToTree(metrics));
        writeJson(outputDir.resolve("score.json"), objectMapper.valueToTree(score));
        return success("strategy.score.status=COMPLETED" + System.lineSeparator()
            + "strategyId=" + strategyId + System.lineSeparator()
            + "score=" + score.score() + System.lineSeparator()
            + "scoreBand=" + score.scoreBand() + System.lineSeparator()
            + "recommendation=" + score.recommendation() + System.lineSeparator()
            + "metricsPath=" + outputDir.resolve("metrics.json") + System.lineSeparator()
            + "scorePath=" + outputDir.resolve("score.json") + System.lineSeparator()
            + "simulated=true" + System.lineSeparator()
            + "live=false" + System.lineSeparator()
            + "humanReviewRequired=true" + System.lineSeparator());
    }

    /**
     * With --strategy, only that descriptor's latest score is compared; otherwise every score.json
     * under <root>/strategy-intelligence is collected and sorted by path for a stable order.
     */
    private CliResult strategyCompare(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        Path root = options.has("root") ? options.path("root") : Path.of("data");
        List<Path> scoreFiles = new ArrayList<>();
        if (options.has("strategy")) {
            String strategyId = descriptorId(options.path("strategy"));
            scoreFiles.add(root.resolve("strategy-intelligence").resolve(strategyId).resolve("latest").resolve("score.json"));
        } else {
            Path intelligenceRoot = root.resolve("strategy-intelligence");
            // A missing intelligence folder leaves the list empty instead of failing, and the
            // empty lists still go to the comparison engine.
            if (Files.isDirectory(intelligenceRoot)) {
                try (java.util.stream.Stream<Path> stream = Files.walk(intelligenceRoot)) {
                    scoreFiles = stream.filter(path -> path.getFileName().toString().equals("score.json")).sorted().toList();
                }
            }
        }
        List<com.quameno.smarttrade.lab.paper.StrategyMetricsArtifact> metrics = new ArrayList<>();
        List<com.quameno.smarttrade.lab.paper.StrategyScoreArtifact> scores = new ArrayList<>();
        for (Path scoreFile : scoreFiles) {
            // A score without a sibling metrics.json, or a --strategy whose score was never
            // written, is skipped silently; adding both files together keeps the two lists aligned
            // index by index.
            if (!Files.isRegularFile(scoreFile)) continue;
            Path metricsFile = scoreFile.getParent().resolve("metrics.json");
            if (!Files.isRegularFile(metricsFile)) continue;
            metrics.add(objectMapper.treeToValue(readRequiredJson(metricsFile, "Strategy metrics"), com.quameno.smarttrade.lab.paper.StrategyMetricsArtifact.class));
            scores.add(objectMapper.treeToValue(readRequiredJson(scoreFile, "Strategy score"), com.quameno.smarttrade.lab.paper.StrategyScoreArtifact.class));
        }
        com.quameno.smarttrade.lab.paper.RunComparisonArtifact comparison =
            new com.quameno.smarttrade.lab.paper.RunComparisonEngine(clock)
                .compare(com.quameno.smarttrade.lab.paper.RunComparisonRequest.of(metrics, scores));
        // Written to a fixed path whose file name is not score.json, so a later walk does not
        // treat it as a strategy score.
        Path output = root.resolve("strategy-intelligence").resolve("comparison").resolve("latest").resolve("comparison.json");
        writeJson(output, objectMapper.valueToTree(comparison));
        return success("strategy.compare.status=COMPLETED" + System.lineSeparator()
            + "comparedItems=" + comparison.comparedItems() + System.lineSeparator()
            + "bestStrategyId=" + comparison.bestStrategyId() + System.lineSeparator()
            + "weakestStrategyId=" + comparison.weakestStrategyId() + System.lineSeparator()
            + "path=" + output + System.lineSeparator()
            + "simulated=true" + System.lineSeparator()
            + "live=false" + System.lineSeparator()
            + "humanReviewRequired=true" + System.lineSeparator());
    }

    /**
     * Fresh workspace defaults: BTCUSDT, 5m, SELL, PAPER, version 0.1.0, no indicators, no
     * overrides, and createdAt equal to updatedAt from the same clock.
     */
    private ObjectNode newWorkspace(String id, String name) {
        ObjectNode workspace = objectMapper.createObjectNode();
        workspace.put("schemaVersion", WORKSPACE_SCHEMA);
        workspace.put("strategyId", id);
        workspace.put("strategyName", name);
        workspace.put("version", "0.1.0");
        workspace.put("createdAt", Instant.now(clock).toString());
        workspace.put("updatedAt", Instant.now(clock).toString());
        ObjectNode market = workspace.putObject("market");
        market.put("symbol", "BTCUSDT");
        market.put("timeframe", "5m");
        market.put("side", "SELL");
        market.put("tradingMode", "PAPER");
        workspace.putArray("indicators");
        workspace.putObject("descriptorOverrides");
        ObjectNode metadata = workspace.putObject("metadata");
        metadata.put("source", "lab-operational-knowledge-authoring");
        metadata.put("liveEnabled", false);
        metadata.put("humanReviewRequired", true);
        return workspace;
    }

    /**
     * Maps the workspace onto a descriptor whose sections all exist even when empty, so
     * applyOverrides always has an object to write into; status is always "candidate" and runtime
     * stays disabled unless overridden.
     */
    private ObjectNode compileDescriptor(ObjectNode workspace, Path workspacePath) {
        ObjectNode descriptor = objectMapper.createObjectNode();
        String id = workspace.path("strategyId").asText();
        descriptor.put("id", id);
        descriptor.put("name", workspace.path("strategyName").asText());
        descriptor.put("version", workspace.path("version").asText("0.1.0"));
        descriptor.put("status", "candidate");
        // deepCopy keeps later edits to the descriptor, such as overrides, from changing the
        // workspace tree.
        descriptor.set("market", workspace.path("market").deepCopy());
        ObjectNode entry = descriptor.putObject("entry");
        entry.put("setup", setupName(workspace));
        entry.set("indicators", workspace.path("indicators").deepCopy());
        entry.putArray("filters");
        entry.putArray("gates");
        entry.putObject("confirmation");
        ObjectNode risk = descriptor.putObject("risk");
        risk.put("sizing", "DESCRIPTIVE_ONLY");
        risk.putNull("maxRiskPerTrade");
        ObjectNode exit = descriptor.putObject("exit");
        exit.putObject("stop");
        exit.putObject("takeProfit");
        exit.putObject("invalidation");
        ObjectNode cost = descriptor.putObject("cost");
        cost.put("feeModel", "CURRENT_CONFIG");
        cost.put("slippageModel", "CURRENT_CONFIG");
        cost.putNull("minimumExpectedMove");
        ObjectNode promotion = descriptor.putObject("promotion");
        promotion.put("requiresReplay", true);
        promotion.put("requiresOutOfSample", true);
        promotion.put("requiresWalkForward", true);
        promotion.put("minTrades", 100);
        promotion.put("minProfitFactor", 1.5);
        promotion.put("maxOutlierDependency", "MEDIUM");
        promotion.putNull("approvedEvidencePath");
        ObjectNode runtime = descriptor.putObject("runtime");
        runtime.put("enabled", false);
        runtime.put("adapter", "LAB_AUTHORED_DESCRIPTOR");
        runtime.put("requiresApproval", true);
        runtime.put("liveEnabled", false);
        runtime.put("humanReviewRequired", true);
        ObjectNode metadata = descriptor.putObject("metadata");
        metadata.put("liveEnabled", false);
        metadata.put("humanReviewRequired", true);
        metadata.put("source", "lab-operational-knowledge-authoring");
        metadata.put("workspacePath", workspacePath.toString());
        applyOverrides(descriptor, workspace.path("descriptorOverrides"));
        return descriptor;
    }

    /**
     * Named after the first indicator's runtimeAdapter, e.g. indicators [vwap, rsi] give
     * "VWAP_DISTANCE_GUARD"; an empty list, or a first entry without the field, gives the generic
     * adapter name.
     */
    private String setupName(ObjectNode workspace) {
        JsonNode indicatorsNode = workspace.path("indicators");
        if (indicatorsNode.isArray() && !indicatorsNode.isEmpty()) {
            return indicatorsNode.get(0).path("runtimeAdapter").asText("LAB_AUTHORED_DESCRIPTOR");
        }
        return "LAB_AUTHORED_DESCRIPTOR";
    }

    /**
     * Merges each override section one level deep: a field replaces the same key in the descriptor
     * section, while sections the descriptor lacks, or override values that are not objects, are
     * ignored. An override promotion.minTrades=200 replaces the 100 set by compileDescriptor.
     */
    private void applyOverrides(ObjectNode descriptor, JsonNode overrides) {
        if (!overrides.isObject()) return;
        overrides.fields().forEachRemaining(section -> {
            JsonNode target = descriptor.path(section.getKey());
            if (target instanceof ObjectNode targetObject && section.getValue().isObject()) {
                section.getValue().fields().forEachRemaining(field -> targetObject.set(field.getKey(), field.getValue()));
            }
        });
        // Written after the merge, so no override can turn on liveEnabled or turn off
        // humanReviewRequired in runtime or metadata.
        descriptor.withObject("/runtime").put("liveEnabled", false);
        descriptor.withObject("/runtime").put("humanReviewRequired", true);
        descriptor.withObject("/metadata").put("liveEnabled", false);
        descriptor.withObject("/metadata").put("humanReviewRequired", true);
    }

    /**
     * Collects readable findings instead of throwing, so callers print every problem at once; an
     * empty list means the workspace may be compiled.
     */
    private List<String> validateWorkspace(ObjectNode workspace) {
        List<String> findings = new ArrayList<>();
        requireText(workspace, "strategyId", findings);
        requireText(workspace, "strategyName", findings);
        requireText(workspace, "version", findings);
        JsonNode market = workspace.path("market");
        if (!market.isObject()) {
            findings.add("market section is missing");
        } else {
            for (String field : List.of("symbol", "timeframe", "side", "tradingMode")) {
                // An absent field and blank text both count as missing.
                if (market.path(field).asText("").isBlank()) findings.add("market." + field + " is missing");
            }
        }
        JsonNode indicatorArray = workspace.path("indicators");
        if (!indicatorArray.isArray() || indicatorArray.isEmpty()) {
            findings.add("at least one indicator is required");
        } else {
            for (JsonNode item : indicatorArray) {
                String indicatorId = item.path("indicatorId").asText("");
                // Ids are compared exactly against the lowercase catalog keys; an entry without
                // indicatorId reports "unknown indicator: " with an empty id.
                if (!indicators.containsKey(indicatorId)) findings.add("unknown indicator: " + indicatorId);
            }
        }
        return findings;
    }

    private void requireText(ObjectNode node, String field, List<String> findings) {
        if (node.path(field).asText("").isBlank()) findings.add(field + " is missing");
    }

    /**
     * A missing file raises IOException, a wrong schema or non-object root
     * IllegalArgumentException; run maps both to status 1.
     */
    private ObjectNode readWorkspace(Path path) throws IOException {
        if (!Files.isRegularFile(path)) throw new IOException("Strategy workspace file not found: " + path);
        JsonNode node = objectMapper.readTree(path.toFile());
        if (node instanceof ObjectNode objectNode) {
            if (!WORKSPACE_SCHEMA.equals(objectNode.path("schemaVersion").asText())) {
                throw new IllegalArgumentException("Unsupported strategy workspace schema: " + objectNode.path("schemaVersion").asText(""));
            }
            return objectNode;
        }
        throw new IllegalArgumentException("Strategy workspace must be a JSON object: " + path);
    }

    private JsonNode readRequiredJson(Path path, String label) throws IOException {
        if (!Files.isRegularFile(path)) throw new IOException(label + " not found: " + path);
        return objectMapper.readTree(path.toFile());
    }

    /**
     * Falls back from "id" to "strategyId" to the file name. The name fallback removes every
     * occurrence of the listed suffixes in order, e.g. "alpha.approved.strategy.json" gives
     * "alpha" and "beta.json" gives "beta".
     */
    private String descriptorId(Path strategy) throws IOException {
        JsonNode descriptor = readRequiredJson(strategy, "Strategy descriptor");
        String id = descriptor.path("id").asText("");
        if (id.isBlank()) id = descriptor.path("strategyId").asText("");
        if (id.isBlank()) {
            String filename = strategy.getFileName().toString();
            id = filename.replace(".approved.strategy.json", "")
                .replace(".strategy.json", "")
                .replace(".json", "");
        }
        return id;
    }

    private void writeJson(Path path, JsonNode node) throws IOException {
        // Making the path absolute first gives a bare file name a parent, the working directory,
        // so directory creation still runs.
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        // Pretty-printed, and the whole file is replaced rather than merged.
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(path.toFile(), node);
    }

    private void touch(ObjectNode workspace) {
        workspace.put("updatedAt", Instant.now(clock).toString());
    }

    /**
     * Case-insensitive through lowercasing the input; the error message keeps the id as typed.
     */
    private IndicatorDefinition indicator(String id) {
        IndicatorDefinition indicator = indicators.get(id.toLowerCase(Locale.ROOT));
        if (indicator == null) throw new IllegalArgumentException("Unknown indicator: " + id);
        return indicator;
    }

    private String[] normalize(String[] args) {
        // A null array is treated as empty, and a leading "stb" token is dropped so "stb strategy
        // new" and "strategy new" reach the same handlers.
        String[] values = args == null ? new String[0] : args;
        if (values.length > 0 && "stb".equals(values[0])) return Arrays.copyOfRange(values, 1, values.length);
        return values;
    }

    private String requiredPositional(String[] args, int index, String label) {
        // A token starting with "--" is an option, not the positional, so "indicator inspect --x"
        // fails with "Expected indicator id".
        if (args.length <= index || args[index].startsWith("--")) throw new UsageProblem("Expected " + label);
        return args[index];
    }

    private Path requirePath(Options options, String key) {
        return Path.of(requireOption(options, key));
    }

    private String requireOption(Options options, String key) {
        if (!options.has(key)) throw new UsageProblem("Missing required option: --" + key);
        return options.single(key);
    }

    /**
     * Splits on commas, trims, drops blanks and lowercases: " RSI, ema,, " gives [rsi, ema].
     */
    private List<String> splitCsv(String value) {
        return Arrays.stream(value.split(","))
            .map(String::trim)
            .filter(item -> !item.isBlank())
            .map(item -> item.toLowerCase(Locale.ROOT))
            .toList();
    }

    /**
     * Lowercases, turns each run of characters outside a-z, 0-9, dot, underscore and hyphen into
     * one hyphen, then strips hyphens at both ends: "My Strat v2!" becomes "my-strat-v2". Null or
     * all-symbol input throws a usage problem.
     */
    private String slug(String value) {
        String slug = value == null ? "" : value.trim()
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9._-]+", "-")
            .replaceAll("^-+", "")
            .replaceAll("-+$", "");
        if (slug.isBlank()) throw new UsageProblem("id/name must produce a non-empty slug");
        return slug;
    }

    /**
     * Converts CLI text to a JSON node: true, false and null ignoring case; text containing a dot
     * parsed as double; otherwise parsed as long; anything unparsable stays text. So "14" is a
     * long, "0.5" a double, "1e5" and "1.0.0" text.
     */
    private JsonNode typedValue(String value) {
        if ("true".equalsIgnoreCase(value)) return objectMapper.getNodeFactory().booleanNode(true);
        if ("false".equalsIgnoreCase(value)) return objectMapper.getNodeFactory().booleanNode(false);
        if ("null".equalsIgnoreCase(value)) return objectMapper.getNodeFactory().nullNode();
        try {
            if (value.contains(".")) return objectMapper.getNodeFactory().numberNode(Double.parseDouble(value));
            return objectMapper.getNodeFactory().numberNode(Long.parseLong(value));
        } catch (NumberFormatException ignored) {
            return objectMapper.getNodeFactory().textNode(value);
        }
    }

    private CliResult success(String output) {
        return new CliResult(0, output, "");
    }

    /**
     * Usage failures use status 2, kept apart from the status 1 used for I/O, argument and
     * validation failures.
     */
    private CliResult invalid(String message) {
        return new CliResult(2, "", message + System.lineSeparator());
    }

    /**
     * toUnmodifiableMap throws if two entries share an id, so ids must stay unique, and lowercase
     * to match indicator().
     */
    private static Map<String, IndicatorDefinition> indicatorCatalog() {
        List<IndicatorDefinition> values = List.of(
            new IndicatorDefinition("rsi", "Relative Strength Index", "momentum", "Measures momentum exhaustion and continuation pressure.", List.of("close"), List.of("period", "overbought", "oversold"), "oscillator", "RSI"),
            new IndicatorDefinition("ema", "Exponential Moving Average", "trend", "Tracks directional trend with recent-price weighting.", List.of("close"), List.of("period"), "price-line", "EMA"),
            new IndicatorDefinition("macd", "MACD", "momentum", "Compares fast and slow moving averages for momentum shifts.", List.of("close"), List.of("fast", "slow", "signal"), "histogram", "MACD"),
            new IndicatorDefinition("vwap", "Volume Weighted Average Price", "structure", "Compares price location against volume-weighted fair value.", List.of("high", "low", "close", "volume"), List.of("session"), "price-line", "VWAP_DISTANCE_GUARD"),
            new IndicatorDefinition("volume", "Volume Expansion", "participation", "Measures participation expansion against local average volume.", List.of("volume"), List.of("lookback", "minimumRatio"), "ratio", "VOLUME_EXPANSION"),
            new IndicatorDefinition("atr", "Average True Range", "volatility", "Measures current range and stop-distance context.", List.of("high", "low", "close"), List.of("period"), "range", "ATR")
        );
        return values.stream().collect(Collectors.toUnmodifiableMap(IndicatorDefinition::id, indicator -> indicator));
    }

    /**
     * One catalog entry; runtimeAdapter is copied into workspace indicators, and the first one's
     * value becomes the descriptor entry setup.
     */
    private record IndicatorDefinition(
        String id,
        String name,
        String category,
        String description,
        List<String> inputs,
        List<String> parameters,
        String output,
        String runtimeAdapter
    ) {}

    private record KeyValue(String key, String value) {
        /**
         * Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; an empty key ("=5")
         * or empty value ("a=") is a usage problem.
         */
        static KeyValue parse(String value, String label) {
            int separator = value.indexOf('=');
            if (separator <= 0 || separator == value.length() - 1) {
                throw new UsageProblem(label + " must use key=value");
            }
            return new KeyValue(value.substring(0, separator), value.substring(separator + 1));
        }
    }

    /**
     * Marks a malformed command line; run turns it into status 2 rather than 1.
     */
    private static final class UsageProblem extends RuntimeException {
        private UsageProblem(String message) {
            super(message);
        }
    }

    /**
     * Options keyed by name without the leading dashes, keeping every occurrence in command-line
     * order.
     */
    private static final class Options {
        private final Map<String, List<String>> values;

        private Options(Map<String, List<String>> values) {
            this.values = values;
        }

        /**
         * Accepts "--key=value" and "--key value" from the start index on and rejects any bare
         * token. In the spaced form the value may not begin with "--", so such values need the "="
         * form. For example ["--param","a=1","--param=b=2"] gives param → [a=1, b=2].
         */
        static Options parse(String[] args, int start) {
            Map<String, List<String>> values = new LinkedHashMap<>();
            int index = start;
            while (index < args.length) {
                String token = args[index++];
                if (!token.startsWith("--")) throw new UsageProblem("Unexpected argument: " + token);
                String raw = token.substring(2);
                String key;
                String value;
                int equals = raw.indexOf('=');
                if (equals >= 0) {
                    key = raw.substring(0, equals);
                    value = raw.substring(equals + 1);
                } else {
                    key = raw;
                    if (index >= args.length || args[index].startsWith("--")) {
                        throw new UsageProblem("Missing value for option: --" + key);
                    }
                    value = args[index++];
                }
                values.computeIfAbsent(key, ignored -> new ArrayList<>()).add(value);
            }
            return new Options(values);
        }

        boolean has(String key) {
            return values.containsKey(key);
        }

        /**
         * Returns the last occurrence, so "--name a --name b" gives "b".
         */
        String single(String key) {
            List<String> list = values.get(key);
            if (list == null || list.isEmpty()) throw new UsageProblem("Missing required option: --" + key);
            return list.get(list.size() - 1);
        }

        /**
         * Returns the stored list itself when present, or an immutable empty list when the key
         * never appeared.
         */
        List<String> all(String key) {
            return values.getOrDefault(key, List.of());
        }

        Path path(String key) {
            return Path.of(single(key));
        }

        /**
         * Falls back only when the option is absent; a given but empty value, as in "--output=",
         * goes to Path.of unchanged.
         */
        Path pathOrDefault(String key, Path defaultPath) {
            return has(key) ? Path.of(single(key)) : defaultPath;
        }
    }
}
