/*
 * Implements the market, lab and datapack command-line subcommands, which write and read JSON
 * artifacts on the local file system. run normalizes the arguments and dispatches on the first two
 * tokens. Each handler then parses the remaining --key value options with Options before reading
 * or writing files. The expected order is: market import; lab replay against the resulting market
 * file; lab evidence or report to inspect the replay directory; then lab promote-paper or datapack
 * export, which both read replay.json, evidence.json and report.json from that directory. Every
 * timestamp comes from the injected clock, and usage errors travel as UsageProblem until run turns
 * them into exit code 2.
 */
package com.quameno.smarttrade.lab.authoring;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quameno.smarttrade.data.strategy.StrategyDescriptor;
import com.quameno.smarttrade.data.strategy.StrategyDescriptorLoader;
import com.quameno.smarttrade.external.cli.CliResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class LabOperationalCommand {
    /**
     * Relative default roots, resolved against the working directory. Market files land at
     * root/SYMBOL/timeframe/market-data.json, the same layout resolveMarketPath rebuilds from
     * --symbol and --timeframe.
     */
    private static final Path DEFAULT_MARKET_ROOT = Path.of("data/lab/market");
    private static final Path DEFAULT_REPLAY_ROOT = Path.of("data/lab/replays");
    private static final Path DEFAULT_STRATEGY_ROOT = Path.of("data/strategies");
    private static final Path DEFAULT_DATAPACK_ROOT = Path.of("data/knowledge/datapacks");

    /**
     * Shared by every handler, by the descriptor loader and by all JSON reads and writes.
     */
    private final ObjectMapper objectMapper;
    /**
     * Sole time source for importedAt, generatedAt, promotedAt, exportedAt and replay ids, so a
     * fixed clock makes the written artifacts repeatable.
     */
    private final Clock clock;

    public LabOperationalCommand() {
        // Registers any Jackson modules found on the class path and stamps times in UTC.
        this(new ObjectMapper().findAndRegisterModules(), Clock.systemUTC());
    }

    LabOperationalCommand(ObjectMapper objectMapper, Clock clock) {
        // copy() gives this command its own mapper with the same configuration, so later changes
        // to the caller's mapper don't reach it.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper must not be null").copy();
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
    }

    /**
     * Decides only on the first token after an optional leading stb is dropped. A bare "lab"
     * matches here even though run will then reject it for lacking a subcommand.
     */
    public boolean matches(String[] args) {
        String[] values = normalize(args);
        return values.length > 0 && ("market".equals(values[0]) || "lab".equals(values[0]) || "datapack".equals(values[0]));
    }

    public CliResult run(String[] args) {
        try {
            String[] values = normalize(args);
            // Guarantees the dispatch methods can read values[1] without their own bounds check.
            if (values.length < 2) {
                return invalid("Expected market, lab or datapack subcommand.");
            }
            return switch (values[0]) {
                case "market" -> runMarket(values);
                case "lab" -> runLab(values);
                case "datapack" -> runDataPack(values);
                default -> invalid("Unknown lab operational command: " + values[0]);
            };
        } catch (UsageProblem exception) {
            return invalid(exception.getMessage());
        } catch (IOException | IllegalArgumentException exception) {
            return new CliResult(1, "", exception.getMessage() + System.lineSeparator());
        }
    }

    private CliResult runMarket(String[] args) throws IOException {
        return switch (args[1]) {
            case "import" -> marketImport(args);
            case "inspect" -> marketInspect(args);
            default -> invalid("Unknown market subcommand: " + args[1]);
        };
    }

    private CliResult marketImport(String[] args) throws IOException {
        // Options start at index 2, after the command and subcommand tokens.
        Options options = Options.parse(args, 2);
        // The symbol is upper-cased in the root locale so the default path and id don't depend on
        // input case; the timeframe is kept exactly as typed.
        String symbol = requireOption(options, "symbol").toUpperCase(Locale.ROOT);
        String timeframe = requireOption(options, "timeframe");
        Instant from = parseInstant(requireOption(options, "from"), "--from");
        Instant until = parseInstant(requireOption(options, "until"), "--until");
        // Equal bounds are allowed and give a one-instant window, which yields a single generated
        // candle.
        if (until.isBefore(from)) {
            throw new UsageProblem("--until must be equal to or after --from");
        }
        Path output = options.pathOrDefault(
                "output",
                DEFAULT_MARKET_ROOT.resolve(symbol).resolve(timeframe).resolve("market-data.json")
        );
        // With --source, lines from that file are filtered to the window; otherwise deterministic
        // sample candles are generated. Both paths treat from and until as inclusive.
        ArrayNode candles = options.has("source")
                ? readSourceCandles(options.path("source"), from, until)
                : generateCandles(symbol, timeframe, from, until);
        // An empty result is an IllegalArgumentException, so run reports exit 1 and no file is
        // written.
        if (candles.isEmpty()) {
            throw new IllegalArgumentException("Market import produced no candles for the requested period.");
        }
        ObjectNode artifact = objectMapper.createObjectNode();
        artifact.put("schemaVersion", "lab-market-data.v1");
        // slug throws UsageProblem when the symbol or timeframe has no letters or digits left; for
        // example BTC/USDT with 15m gives market-btc-usdt-15m.
        artifact.put("marketDataId", "market-" + slug(symbol) + "-" + slug(timeframe));
        artifact.put("symbol", symbol);
        artifact.put("timeframe", timeframe);
        artifact.put("from", from.toString());
        artifact.put("until", until.toString());
        artifact.put("importedAt", Instant.now(clock).toString());
        artifact.put("source", options.has("source") ? options.single("source") : "DETERMINISTIC_LOCAL_SAMPLE");
        // candleCount is stored so inspect and replay can read it without counting the array.
        artifact.put("candleCount", candles.size());
        artifact.set("candles", candles);
        artifact.put("live", false);
        artifact.put("exchangeAdapterInvoked", false);
        artifact.put("humanReviewRequired", true);
        // Overwrites any artifact already at the output path.
        writeJson(output, artifact);
        return success("market.import.status=READY" + System.lineSeparator()
                + "path=" + output + System.lineSeparator()
                + "symbol=" + symbol + System.lineSeparator()
                + "timeframe=" + timeframe + System.lineSeparator()
                + "from=" + from + System.lineSeparator()
                + "until=" + until + System.lineSeparator()
                + "candleCount=" + candles.size() + System.lineSeparator()
                + "live=false" + System.lineSeparator());
    }

    private CliResult marketInspect(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        // Either --market or --symbol plus --timeframe locates the file; see resolveMarketPath.
        Path marketPath = resolveMarketPath(options);
        JsonNode market = readRequiredJson(marketPath, "Market data artifact");
        // Missing fields print as empty text, 0 or false rather than failing, so a partial
        // artifact is still shown.
        return success("market.inspect.status=READY" + System.lineSeparator()
                + "path=" + marketPath + System.lineSeparator()
                + "symbol=" + market.path("symbol").asText("") + System.lineSeparator()
                + "timeframe=" + market.path("timeframe").asText("") + System.lineSeparator()
                + "from=" + market.path("from").asText("") + System.lineSeparator()
                + "until=" + market.path("until").asText("") + System.lineSeparator()
                + "candleCount=" + market.path("candleCount").asInt() + System.lineSeparator()
                + "live=" + market.path("live").asBoolean(false) + System.lineSeparator());
    }

    private CliResult runLab(String[] args) throws IOException {
        return switch (args[1]) {
            case "replay" -> labReplay(args);
            case "evidence" -> labEvidence(args);
            case "report" -> labReport(args);
            case "promote-paper" -> labPromotePaper(args);
            default -> invalid("Unknown lab subcommand: " + args[1]);
        };
    }

    private CliResult labReplay(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        Path strategyPath = requirePath(options, "strategy");
        Path marketPath = resolveMarketPath(options);
        // Loads through StrategyDescriptorLoader; its id, status and market map feed the
        // compatibility check and the replay fields.
        StrategyDescriptor descriptor = new StrategyDescriptorLoader(objectMapper).load(strategyPath);
        JsonNode market = readRequiredJson(marketPath, "Market data artifact");
        // Fails with exit 1 before any directory is created when symbol or timeframe differ,
        // ignoring case.
        validateMarketCompatibility(descriptor, market);
        Instant generatedAt = Instant.now(clock);
        // The timestamp slug keeps ids from runs at different instants distinct, so default
        // directories don't collide. The same instant reuses the directory and overwrites its
        // files.
        String replayId = "lab-replay-" + descriptor.id() + "-" + timestampSlug(generatedAt);
        Path replayDir = options.pathOrDefault("output", DEFAULT_REPLAY_ROOT.resolve(replayId));
        Files.createDirectories(replayDir);
        int candleCount = market.path("candleCount").asInt();
        // Metrics come from the candle count alone, not from prices. With 10 candles the results
        // are: signals max(1,3)=3, trades max(1,2)=2, netPnl 2.5, winRate min(0.95,0.60)=0.6 and
        // profitFactor 1.2. With 0 candles the max(1, …) floors give 1 signal, 1 trade, netPnl
        // 1.25, winRate 0.5 and profitFactor 1.1.
        int syntheticSignals = Math.max(1, candleCount / 3);
        int paperTrades = Math.max(1, candleCount / 4);
        double netPnl = round(paperTrades * 1.25d);
        // Win rate caps at 0.95, which is reached from 45 candles upward (0.50 + 0.45).
        double winRate = round(Math.min(0.95d, 0.50d + (candleCount / 100.0d)));
        double profitFactor = round(1.0d + (paperTrades / 10.0d));
        ObjectNode replay = objectMapper.createObjectNode();
        replay.put("schemaVersion", "lab-replay.v1");
        replay.put("replayId", replayId);
        replay.put("strategyId", descriptor.id());
        replay.put("strategyStatus", descriptor.status().descriptorValue());
        replay.put("strategyPath", strategyPath.toString());
        replay.put("marketDataPath", marketPath.toString());
        replay.put("symbol", market.path("symbol").asText());
        replay.put("timeframe", market.path("timeframe").asText());
        replay.put("status", "COMPLETED");
        replay.put("generatedAt", generatedAt.toString());
        // The period is copied from the market artifact's from, until and candleCount, so it
        // reflects the import request rather than the first and last candle timestamps.
        replay.set("analyzedPeriod", analyzedPeriod(market));
        ObjectNode metrics = replay.putObject("metrics");
        metrics.put("candleCount", candleCount);
        metrics.put("syntheticSignals", syntheticSignals);
        metrics.put("paperTrades", paperTrades);
        metrics.put("netPnl", netPnl);
        metrics.put("winRate", winRate);
        metrics.put("profitFactor", profitFactor);
        replay.put("live", false);
        replay.put("orderSent", false);
        replay.put("exchangeAdapterInvoked", false);
        replay.put("humanReviewRequired", true);
        // Evidence is built from the finished replay node, and the report then reads the evidence
        // id, so both calls must come after every replay field is set.
        ObjectNode evidence = evidenceFromReplay(replay, replayDir.resolve("replay.json").toString());
        ObjectNode report = reportFromReplay(replay, evidence);
        // Files are written only after all three nodes are built. A failure on a later write still
        // leaves the earlier files in the directory.
        writeJson(replayDir.resolve("replay.json"), replay);
        writeJson(replayDir.resolve("evidence.json"), evidence);
        writeJson(replayDir.resolve("report.json"), report);
        return success("lab.replay.status=COMPLETED" + System.lineSeparator()
                + "replayId=" + replayId + System.lineSeparator()
                + "strategyId=" + descriptor.id() + System.lineSeparator()
                + "path=" + replayDir + System.lineSeparator()
                + "from=" + replay.path("analyzedPeriod").path("from").asText() + System.lineSeparator()
                + "until=" + replay.path("analyzedPeriod").path("until").asText() + System.lineSeparator()
                + "evidence=" + replayDir.resolve("evidence.json") + System.lineSeparator()
                + "report=" + replayDir.resolve("report.json") + System.lineSeparator()
                + "live=false" + System.lineSeparator()
                + "orderSent=false" + System.lineSeparator()
                + "exchangeAdapterInvoked=false" + System.lineSeparator());
    }

    private CliResult labEvidence(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        Path replayDir = requirePath(options, "replay");
        // Read-only view of evidence.json inside the given replay directory; absent fields print
        // as empty text or false.
        JsonNode evidence = readRequiredJson(replayDir.resolve("evidence.json"), "Lab evidence artifact");
        return success("lab.evidence.status=" + evidence.path("evidenceStatus").asText("") + System.lineSeparator()
                + "path=" + replayDir.resolve("evidence.json") + System.lineSeparator()
                + "evidenceId=" + evidence.path("evidenceId").asText("") + System.lineSeparator()
                + "strategyId=" + evidence.path("strategyId").asText("") + System.lineSeparator()
                + "summary=" + evidence.path("summary").asText("") + System.lineSeparator()
                + "live=" + evidence.path("live").asBoolean(false) + System.lineSeparator());
    }

    private CliResult labReport(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        Path replayDir = requirePath(options, "replay");
        JsonNode report = readRequiredJson(replayDir.resolve("report.json"), "Lab report artifact");
        // humanReviewRequired prints true when the report lacks the field.
        return success("lab.report.status=" + report.path("reportStatus").asText("") + System.lineSeparator()
                + "path=" + replayDir.resolve("report.json") + System.lineSeparator()
                + "reportId=" + report.path("reportId").asText("") + System.lineSeparator()
                + "strategyId=" + report.path("strategyId").asText("") + System.lineSeparator()
                + "recommendation=" + report.path("recommendation").asText("") + System.lineSeparator()
                + "humanReviewRequired=" + report.path("humanReviewRequired").asBoolean(true) + System.lineSeparator());
    }

    private CliResult labPromotePaper(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        Path strategyPath = requirePath(options, "strategy");
        Path replayDir = requirePath(options, "replay");
        // Goes through the loader first so an invalid descriptor fails, then keeps the raw JSON
        // object so its fields are carried into the output as they appear in the file.
        ObjectNode descriptor = readDescriptorObject(strategyPath);
        JsonNode replay = readRequiredJson(replayDir.resolve("replay.json"), "Lab replay artifact");
        JsonNode evidence = readRequiredJson(replayDir.resolve("evidence.json"), "Lab evidence artifact");
        JsonNode report = readRequiredJson(replayDir.resolve("report.json"), "Lab report artifact");
        String strategyId = descriptor.path("id").asText("");
        // Three gates, each failing with exit 1: the replay must belong to this descriptor, be
        // COMPLETED and carry a PROMISING report. Replays written by labReplay always satisfy the
        // last two.
        if (!strategyId.equals(replay.path("strategyId").asText(""))) {
            throw new IllegalArgumentException("Replay strategyId does not match descriptor id.");
        }
        if (!"COMPLETED".equals(replay.path("status").asText(""))) {
            throw new IllegalArgumentException("Replay must be COMPLETED before Paper promotion.");
        }
        if (!"PROMISING".equals(report.path("reportStatus").asText(""))) {
            throw new IllegalArgumentException("Report must be PROMISING before Paper promotion.");
        }
        // Defaults to a separate file under the strategy root, leaving the input descriptor
        // untouched unless --output names it.
        Path output = options.pathOrDefault("output", DEFAULT_STRATEGY_ROOT.resolve(strategyId + ".approved.strategy.json"));
        descriptor.put("status", "approved");
        // withObject with a pointer returns the existing promotion object or creates it, so
        // unrelated fields there are kept and only the listed keys are overwritten. runtime and
        // metadata below follow the same rule.
        ObjectNode promotion = descriptor.withObject("/promotion");
        promotion.put("paperPromotionStatus", "APPROVED_FOR_PAPER");
        promotion.put("approvedEvidencePath", replayDir.resolve("evidence.json").toString());
        promotion.put("approvedReportPath", replayDir.resolve("report.json").toString());
        promotion.put("replayId", replay.path("replayId").asText(""));
        promotion.put("promotedAt", Instant.now(clock).toString());
        promotion.put("humanReviewRequired", true);
        ObjectNode runtime = descriptor.withObject("/runtime");
        // Runtime stays disabled and live stays off even after approval, and the descriptor status
        // becomes approved.
        runtime.put("enabled", false);
        runtime.put("requiresApproval", true);
        runtime.put("liveEnabled", false);
        runtime.put("humanReviewRequired", true);
        ObjectNode metadata = descriptor.withObject("/metadata");
        metadata.put("paperApproved", true);
        metadata.put("liveEnabled", false);
        metadata.put("humanReviewRequired", true);
        metadata.put("promotionSource", "lab-replay");
        // Evidence is used only for its id; its other fields are not checked here.
        metadata.put("evidenceId", evidence.path("evidenceId").asText(""));
        writeJson(output, descriptor);
        // Reloads the written file so the printed id and status are what the loader actually
        // parses. A descriptor it rejects surfaces as an error after the file has already been
        // written.
        StrategyDescriptor approved = new StrategyDescriptorLoader(objectMapper).load(output);
        return success("lab.promotePaper.status=APPROVED_FOR_PAPER" + System.lineSeparator()
                + "strategyId=" + approved.id() + System.lineSeparator()
                + "path=" + output + System.lineSeparator()
                + "descriptorStatus=" + approved.status().descriptorValue() + System.lineSeparator()
                + "approvedEvidencePath=" + replayDir.resolve("evidence.json") + System.lineSeparator()
                + "live=false" + System.lineSeparator()
                + "orderSent=false" + System.lineSeparator()
                + "exchangeAdapterInvoked=false" + System.lineSeparator());
    }

    private CliResult runDataPack(String[] args) throws IOException {
        return switch (args[1]) {
            case "export" -> dataPackExport(args);
            default -> invalid("Unknown datapack subcommand: " + args[1]);
        };
    }

    private CliResult dataPackExport(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        Path strategy = requirePath(options, "strategy");
        Path replayDir = requirePath(options, "replay");
        // The descriptor is read as plain JSON here, not through StrategyDescriptorLoader, and
        // only its id is compared with the replay.
        JsonNode descriptor = readRequiredJson(strategy, "Strategy descriptor");
        JsonNode replay = readRequiredJson(replayDir.resolve("replay.json"), "Lab replay artifact");
        JsonNode evidence = readRequiredJson(replayDir.resolve("evidence.json"), "Lab evidence artifact");
        JsonNode report = readRequiredJson(replayDir.resolve("report.json"), "Lab report artifact");
        String strategyId = descriptor.path("id").asText("");
        if (!strategyId.equals(replay.path("strategyId").asText(""))) {
            throw new IllegalArgumentException("Replay strategyId does not match descriptor id.");
        }
        Path output = options.pathOrDefault("output", DEFAULT_DATAPACK_ROOT.resolve(strategyId + "-paper-datapack"));
        // Copies replace files already in the pack, so exporting again to the same directory
        // refreshes it.
        Files.createDirectories(output);
        // The descriptor keeps its own file name inside the pack, and the manifest records that
        // name; the other entries use fixed names relative to the pack directory.
        Files.copy(strategy, output.resolve(strategy.getFileName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Files.copy(replayDir.resolve("replay.json"), output.resolve("replay.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Files.copy(replayDir.resolve("evidence.json"), output.resolve("evidence.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Files.copy(replayDir.resolve("report.json"), output.resolve("report.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ObjectNode manifest = objectMapper.createObjectNode();
        manifest.put("schemaVersion", "lab-datapack.v1");
        manifest.put("dataPackId", strategyId + "-paper-datapack");
        manifest.put("strategyId", strategyId);
        manifest.put("strategyDescriptor", strategy.getFileName().toString());
        manifest.put("replay", "replay.json");
        manifest.put("evidence", "evidence.json");
        manifest.put("report", "report.json");
        manifest.put("exportedAt", Instant.now(clock).toString());
        manifest.put("humanReviewRequired", true);
        manifest.put("live", false);
        writeJson(output.resolve("manifest.json"), manifest);
        return success("datapack.export.status=READY" + System.lineSeparator()
                + "path=" + output + System.lineSeparator()
                + "strategyId=" + strategyId + System.lineSeparator()
                + "replayId=" + replay.path("replayId").asText("") + System.lineSeparator()
                + "evidenceId=" + evidence.path("evidenceId").asText("") + System.lineSeparator()
                + "reportId=" + report.path("reportId").asText("") + System.lineSeparator()
                + "live=false" + System.lineSeparator());
    }

    /**
     * deepCopy detaches period and metrics from the replay node, so later edits to either document
     * don't reach the other. The evidenceId is evidence- followed by the replay id.
     */
    private ObjectNode evidenceFromReplay(ObjectNode replay, String replayPath) {
        ObjectNode evidence = objectMapper.createObjectNode();
        String replayId = replay.path("replayId").asText();
        evidence.put("schemaVersion", "lab-evidence.v1");
        evidence.put("evidenceId", "evidence-" + replayId);
        evidence.put("replayId", replayId);
        evidence.put("strategyId", replay.path("strategyId").asText());
        evidence.put("evidenceStatus", "PRODUCED");
        evidence.put("generatedAt", Instant.now(clock).toString());
        evidence.set("analyzedPeriod", replay.path("analyzedPeriod").deepCopy());
        evidence.set("metrics", replay.path("metrics").deepCopy());
        evidence.put("summary", "Replay completed and produced Paper-only evidence for descriptor promotion review.");
        ArrayNode findings = evidence.putArray("findings");
        findings.add("Analyzed period recorded.");
        findings.add("Synthetic Paper metrics generated deterministically.");
        findings.add("No Live Trading, order submission or Exchange adapter invocation occurred.");
        ArrayNode references = evidence.putArray("references");
        // Holds the path replay.json will be written to; labReplay computes it before the write
        // happens.
        references.add(replayPath);
        evidence.put("live", false);
        evidence.put("orderSent", false);
        evidence.put("exchangeAdapterInvoked", false);
        evidence.put("humanReviewRequired", true);
        return evidence;
    }

    /**
     * Status and recommendation are constants, so every replay yields a PROMISING report whatever
     * its metrics; labPromotePaper's gate checks exactly that status.
     */
    private ObjectNode reportFromReplay(ObjectNode replay, ObjectNode evidence) {
        ObjectNode report = objectMapper.createObjectNode();
        report.put("schemaVersion", "lab-report.v1");
        report.put("reportId", "report-" + replay.path("replayId").asText());
        report.put("replayId", replay.path("replayId").asText());
        report.put("evidenceId", evidence.path("evidenceId").asText());
        report.put("strategyId", replay.path("strategyId").asText());
        report.put("generatedAt", Instant.now(clock).toString());
        report.put("reportStatus", "PROMISING");
        report.put("recommendation", "PROMOTE_TO_PAPER_DESCRIPTOR");
        report.put("assessment", "Replay evidence is sufficient for Paper descriptor promotion with Human Review.");
        report.set("analyzedPeriod", replay.path("analyzedPeriod").deepCopy());
        report.set("metrics", replay.path("metrics").deepCopy());
        report.put("humanReviewRequired", true);
        report.put("approvalAutomatic", false);
        report.put("live", false);
        report.put("orderSent", false);
        report.put("exchangeAdapterInvoked", false);
        return report;
    }

    /**
     * Missing market fields become empty text and 0 instead of failing.
     */
    private ObjectNode analyzedPeriod(JsonNode market) {
        ObjectNode period = objectMapper.createObjectNode();
        period.put("from", market.path("from").asText(""));
        period.put("until", market.path("until").asText(""));
        period.put("candleCount", market.path("candleCount").asInt());
        return period;
    }

    /**
     * Descriptor values come from its market map with empty-string defaults, so a descriptor
     * lacking a symbol matches only market data whose symbol is also missing or empty.
     */
    private void validateMarketCompatibility(StrategyDescriptor descriptor, JsonNode market) {
        String descriptorSymbol = String.valueOf(descriptor.market().getOrDefault("symbol", ""));
        String descriptorTimeframe = String.valueOf(descriptor.market().getOrDefault("timeframe", ""));
        String marketSymbol = market.path("symbol").asText("");
        String marketTimeframe = market.path("timeframe").asText("");
        if (!descriptorSymbol.equalsIgnoreCase(marketSymbol)) {
            throw new IllegalArgumentException("Descriptor symbol does not match market data symbol.");
        }
        if (!descriptorTimeframe.equalsIgnoreCase(marketTimeframe)) {
            throw new IllegalArgumentException("Descriptor timeframe does not match market data timeframe.");
        }
    }

    /**
     * --market wins when both forms are given. The symbol is upper-cased as in marketImport, but
     * the timeframe is used as typed, so 15M and 15m point to different directories.
     */
    private Path resolveMarketPath(Options options) {
        if (options.has("market")) {
            return options.path("market");
        }
        if (options.has("symbol") && options.has("timeframe")) {
            return DEFAULT_MARKET_ROOT.resolve(options.single("symbol").toUpperCase(Locale.ROOT))
                    .resolve(options.single("timeframe"))
                    .resolve("market-data.json");
        }
        throw new UsageProblem("Expected --market or --symbol plus --timeframe");
    }

    private ObjectNode readDescriptorObject(Path path) throws IOException {
        new StrategyDescriptorLoader(objectMapper).load(path);
        JsonNode descriptorNode = readRequiredJson(path, "Strategy descriptor");
        if (descriptorNode instanceof ObjectNode objectNode) {
            return objectNode;
        }
        throw new IllegalArgumentException("Strategy descriptor must be a JSON object: " + path);
    }

    /**
     * Any path that isn't a regular file, including a directory, gives an IOException, which run
     * reports with exit 1.
     */
    private JsonNode readRequiredJson(Path path, String label) throws IOException {
        if (!Files.isRegularFile(path)) {
            throw new IOException(label + " not found: " + path);
        }
        return objectMapper.readTree(path.toFile());
    }

    /**
     * The source is read as one JSON object per non-blank line. Each line needs a timestamp that
     * Instant.parse accepts; a missing or malformed one throws UsageProblem and aborts the whole
     * import. Kept lines retain all their own fields and their file order.
     */
    private ArrayNode readSourceCandles(Path source, Instant from, Instant until) throws IOException {
        if (!Files.isRegularFile(source)) {
            throw new IOException("Market source file not found: " + source);
        }
        ArrayNode candles = objectMapper.createArrayNode();
        for (String line : Files.readAllLines(source)) {
            if (line == null || line.isBlank()) {
                continue;
            }
            JsonNode candle = objectMapper.readTree(line);
            Instant timestamp = parseInstant(candle.path("timestamp").asText(""), "source timestamp");
            // Inclusive on both ends, so a candle stamped exactly at from or until is kept.
            if ((timestamp.equals(from) || timestamp.isAfter(from)) && (timestamp.equals(until) || timestamp.isBefore(until))) {
                candles.add(candle.deepCopy());
            }
        }
        return candles;
    }

    /**
     * Starts at from and steps by the timeframe until it passes until, so 15m over one hour gives
     * five candles, at 0, 15, 30, 45 and 60 minutes. Index 0 opens 100, closes 101, with high 102,
     * low 99 and volume 1000. Index 1 opens 101, closes 100.5, with high 102, low 99.5 and volume
     * 1010.
     */
    private ArrayNode generateCandles(String symbol, String timeframe, Instant from, Instant until) {
        ArrayNode candles = objectMapper.createArrayNode();
        // The step is resolved before the loop, so an unsupported timeframe fails before any
        // candle is built.
        Duration step = timeframeDuration(timeframe);
        Instant current = from;
        int index = 0;
        while (!current.isAfter(until)) {
            double open = 100.0d + index;
            double close = open + (index % 2 == 0 ? 1.0d : -0.5d);
            ObjectNode candle = objectMapper.createObjectNode();
            candle.put("timestamp", current.toString());
            candle.put("symbol", symbol);
            candle.put("timeframe", timeframe);
            candle.put("open", round(open));
            candle.put("high", round(Math.max(open, close) + 1.0d));
            candle.put("low", round(Math.min(open, close) - 1.0d));
            candle.put("close", round(close));
            candle.put("volume", round(1000.0d + (index * 10.0d)));
            candles.add(candle);
            current = current.plus(step);
            index++;
        }
        return candles;
    }

    /**
     * Accepts a number followed by m, h or d after lower-casing and trimming: 15m is 15 minutes,
     * 4H is 4 hours and 1D is one day. Any other suffix throws UsageProblem. A non-numeric prefix
     * such as xm throws NumberFormatException, an IllegalArgumentException that run reports with
     * exit 1.
     */
    private java.time.Duration timeframeDuration(String timeframe) {
        String normalized = timeframe.toLowerCase(Locale.ROOT).trim();
        if (normalized.endsWith("m")) {
            return Duration.ofMinutes(Long.parseLong(normalized.substring(0, normalized.length() - 1)));
        }
        if (normalized.endsWith("h")) {
            return Duration.ofHours(Long.parseLong(normalized.substring(0, normalized.length() - 1)));
        }
        if (normalized.endsWith("d")) {
            return Duration.ofDays(Long.parseLong(normalized.substring(0, normalized.length() - 1)));
        }
        throw new UsageProblem("Unsupported timeframe: " + timeframe);
    }

    private void writeJson(Path path, JsonNode node) throws IOException {
        // toAbsolutePath gives a bare file name the working directory as its parent, so directory
        // creation still runs.
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Writes pretty-printed JSON, replacing any existing file.
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(path.toFile(), node);
    }

    /**
     * Instant.parse expects the ISO-8601 UTC form, for example a value ending in T00:00:00Z. Null
     * or any other form becomes a UsageProblem naming the field.
     */
    private Instant parseInstant(String value, String field) {
        try {
            return Instant.parse(value);
        } catch (RuntimeException exception) {
            throw new UsageProblem(field + " must be an ISO-8601 instant");
        }
    }

    /**
     * Drops colons, hyphens and dots and lowercases Z so the instant fits in a directory name; a
     * time of 10:15:30Z ends as 101530z.
     */
    private String timestampSlug(Instant instant) {
        return DateTimeFormatter.ISO_INSTANT.format(instant)
                .replace(":", "")
                .replace("-", "")
                .replace(".", "")
                .replace("Z", "z");
    }

    /**
     * Rounds half up to four decimal places, e.g. 1.23456 becomes 1.2346. Used for every stored
     * price and metric.
     */
    private double round(double value) {
        return Math.round(value * 10_000d) / 10_000d;
    }

    /**
     * Null arguments become an empty array, and a leading stb token is removed so both forms
     * dispatch the same way.
     */
    private String[] normalize(String[] args) {
        String[] values = args == null ? new String[0] : args;
        if (values.length > 0 && "stb".equals(values[0])) {
            return Arrays.copyOfRange(values, 1, values.length);
        }
        return values;
    }

    private Path requirePath(Options options, String key) {
        return Path.of(requireOption(options, key));
    }

    /**
     * Reports an absent option here; a repeated option is rejected by single.
     */
    private String requireOption(Options options, String key) {
        if (!options.has(key)) {
            throw new UsageProblem("Missing required option: --" + key);
        }
        return options.single(key);
    }

    /**
     * Lower-cases the trimmed value, replaces each run of characters other than a-z, 0-9, dot,
     * underscore and hyphen with one hyphen, then strips hyphens from both ends: " BTC/USDT "
     * gives btc-usdt. Input with nothing left, such as ///, throws UsageProblem.
     */
    private String slug(String value) {
        String slug = value == null ? "" : value.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9._-]+", "-")
                .replaceAll("^-+", "")
                .replaceAll("-+$", "");
        if (slug.isBlank()) {
            throw new UsageProblem("id/name must produce a non-empty slug");
        }
        return slug;
    }

    /**
     * Exit code 0 with the text in the second result slot.
     */
    private CliResult success(String output) {
        return new CliResult(0, output, "");
    }

    /**
     * Exit code 2 with the message in the third slot; used for usage errors only.
     */
    private CliResult invalid(String message) {
        return new CliResult(2, "", message + System.lineSeparator());
    }

    /**
     * Maps each option name, without its dashes, to every value given for it in order of
     * appearance; LinkedHashMap keeps keys in first-seen order.
     */
    private static final class Options {
        private final Map<String, List<String>> values;

        private Options(Map<String, List<String>> values) {
            this.values = values;
        }

        /**
         * Accepts --key=value and --key value, and every token must start with --, so a stray
         * positional fails. In the separate form the next token must exist and must not start with
         * --, so --from --until is rejected. A value that itself starts with -- can only be passed
         * as --key=value.
         */
        static Options parse(String[] args, int startIndex) {
            Map<String, List<String>> values = new LinkedHashMap<>();
            for (int index = startIndex; index < args.length; index++) {
                String arg = args[index];
                if (!arg.startsWith("--")) {
                    throw new UsageProblem("Unexpected positional argument: " + arg);
                }
                String key;
                String value;
                int equals = arg.indexOf('=');
                // An equals sign at index 2, as in --=x, is not a separator: the whole rest
                // becomes the key and the next token its value.
                if (equals > 2) {
                    key = arg.substring(2, equals);
                    value = arg.substring(equals + 1);
                } else {
                    key = arg.substring(2);
                    if (index + 1 >= args.length || args[index + 1].startsWith("--")) {
                        throw new UsageProblem("Missing value for --" + key);
                    }
                    value = args[++index];
                }
                // Repeated options accumulate rather than overwrite; single later rejects them.
                values.computeIfAbsent(key, ignored -> new ArrayList<>()).add(value);
            }
            return new Options(values);
        }

        /**
         * True even when the key was repeated, so callers that branch on has still reach the
         * duplicate check in single.
         */
        boolean has(String key) {
            return values.containsKey(key);
        }

        String single(String key) {
            List<String> all = values.get(key);
            if (all == null || all.isEmpty()) {
                throw new UsageProblem("Missing required option: --" + key);
            }
            if (all.size() > 1) {
                throw new UsageProblem("Option --" + key + " can be provided only once");
            }
            return all.get(0);
        }

        Path path(String key) {
            return Path.of(single(key));
        }

        Path pathOrDefault(String key, Path defaultPath) {
            return has(key) ? path(key) : defaultPath;
        }
    }

    /**
     * Unchecked marker for bad command-line input. run catches it and returns exit 2 with its
     * message.
     */
    private static final class UsageProblem extends RuntimeException {
        private UsageProblem(String message) {
            super(message);
        }
    }
}
