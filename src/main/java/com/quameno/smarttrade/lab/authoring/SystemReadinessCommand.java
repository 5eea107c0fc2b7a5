/*
 * Implements the "doctor" and "monitor" verbs, which read and write JSON artifacts under a data
 * root that defaults to the relative directory "data". doctor queries a
 * PlatformLocalResourceService for its resource catalog and dashboard, writes a doctor.json
 * summary and echoes it. The monitor subcommands share one session file: start writes it as
 * RUNNING, status and signals read it, and stop rewrites it as STOPPED. Status, signals and stop
 * therefore fail with exit 1 and a "not found" message until start has run for that root. Every
 * artifact and printout carries live, orderSent and exchangeAdapterInvoked as false.
 */
package com.quameno.smarttrade.lab.authoring;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quameno.smarttrade.external.cli.CliResult;
import com.quameno.smarttrade.platform.access.PlatformLocalResourceService;
import com.quameno.smarttrade.platform.access.dto.PublicDashboardResourceV1;
import com.quameno.smarttrade.platform.access.dto.PublicResourceCatalogV1;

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

public final class SystemReadinessCommand {

    /**
     * Shared by reading, writing and the resource service. It writes indented output, registers
     * modules found on the classpath, and writes dates as text rather than numeric timestamps.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .findAndRegisterModules()
            .enable(SerializationFeature.INDENT_OUTPUT)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    /**
     * Only the first token after normalize is checked. Subcommands and options are validated
     * later, in run.
     */
    public boolean matches(String[] args) {
        String[] values = normalize(args);
        return values.length > 0 && ("doctor".equals(values[0]) || "monitor".equals(values[0]));
    }

    /**
     * Here the verb itself is the first token. doctor takes options from index 1, while monitor
     * takes a subcommand at index 1 and options from index 2. Error mapping is the same as for
     * paper: usage problems exit with 2, and I/O or IllegalArgumentException failures exit with 1.
     */
    public CliResult run(String[] args) {
        try {
            String[] values = normalize(args);
            if (values.length == 0) {
                return invalid("Expected doctor or monitor command.");
            }
            return switch (values[0]) {
                case "doctor" -> doctor(Options.parse(values, 1));
                case "monitor" -> monitor(values);
                default -> invalid("Unknown system readiness command: " + values[0]);
            };
        } catch (UsageProblem exception) {
            return invalid(exception.getMessage());
        } catch (IOException | IllegalArgumentException exception) {
            return new CliResult(1, "", exception.getMessage() + System.lineSeparator());
        }
    }

    /**
     * A fresh service is built per call for the chosen root with a UTC system clock. The catalog
     * and dashboard are read before anything is written, so a failure there leaves no doctor.json.
     * generatedAt comes from Instant.now rather than from that clock.
     */
    private CliResult doctor(Options options) throws IOException {
        Path root = root(options);
        PlatformLocalResourceService service = new PlatformLocalResourceService(root, objectMapper, Clock.systemUTC());
        PublicResourceCatalogV1 resources = service.resources();
        PublicDashboardResourceV1 dashboard = service.dashboard();
        ObjectNode artifact = objectMapper.createObjectNode();
        artifact.put("schemaVersion", "stb-doctor.v1");
        artifact.put("generatedAt", Instant.now().toString());
        artifact.put("status", "READY");
        artifact.put("dataRoot", root.toString());
        artifact.put("resourceCount", resources.resources().size());
        artifact.put("dashboardStatus", dashboard.status().name());
        artifact.put("paperSandboxOnly", true);
        artifact.put("live", false);
        artifact.put("orderSent", false);
        artifact.put("exchangeAdapterInvoked", false);
        artifact.put("humanReviewRequired", true);
        // The path is resolved against the data root and overwritten on each run.
        Path output = root.resolve("consumer/doctor/latest/doctor.json");
        writeJson(output, artifact);
        return success("doctor.status=READY" + System.lineSeparator()
                + "dataRoot=" + root + System.lineSeparator()
                + "resourceCount=" + resources.resources().size() + System.lineSeparator()
                + "dashboardStatus=" + dashboard.status() + System.lineSeparator()
                + "paperSandboxOnly=true" + System.lineSeparator()
                + "live=false" + System.lineSeparator()
                + "orderSent=false" + System.lineSeparator()
                + "exchangeAdapterInvoked=false" + System.lineSeparator()
                + "dtoPath=" + output + System.lineSeparator());
    }

    /**
     * Options are parsed only after a known subcommand is matched, so an unknown subcommand is
     * reported even when its options are malformed.
     */
    private CliResult monitor(String[] args) throws IOException {
        if (args.length < 2) {
            return invalid("Expected monitor subcommand: start, status, signals or stop");
        }
        return switch (args[1]) {
            case "start" -> monitorStart(Options.parse(args, 2));
            case "status" -> monitorStatus(Options.parse(args, 2));
            case "signals" -> monitorSignals(Options.parse(args, 2));
            case "stop" -> monitorStop(Options.parse(args, 2));
            default -> invalid("Unknown monitor subcommand: " + args[1]);
        };
    }

    /**
     * The strategy file is read at the strategyId call, before --symbol and --timeframe are
     * checked. A missing strategy file therefore exits with 1 even if those options are also
     * missing. Any existing session file is overwritten without checking its status.
     */
    private CliResult monitorStart(Options options) throws IOException {
        Path root = root(options);
        Path strategy = requirePath(options, "strategy");
        String strategyId = strategyId(strategy);
        ObjectNode session = objectMapper.createObjectNode();
        session.put("schemaVersion", "local-monitor-session.v1");
        session.put("monitorId", "monitor-" + strategyId);
        session.put("strategyId", strategyId);
        session.put("strategyPath", strategy.toString());
        // Locale.ROOT keeps upper-casing independent of the default locale, so "btcusdt" always
        // becomes "BTCUSDT".
        session.put("symbol", requireOption(options, "symbol").toUpperCase(Locale.ROOT));
        session.put("timeframe", requireOption(options, "timeframe"));
        session.put("status", "RUNNING");
        session.put("startedAt", Instant.now().toString());
        session.put("mode", "PAPER");
        session.put("simulated", true);
        session.put("live", false);
        session.put("orderSent", false);
        session.put("exchangeAdapterInvoked", false);
        session.put("humanReviewRequired", true);
        Path output = monitorPath(root);
        writeJson(output, session);
        // The symbol is read back from the node so the printed value is the upper-cased one that
        // was stored.
        return success("monitor.start.status=RUNNING" + System.lineSeparator()
                + "strategyId=" + strategyId + System.lineSeparator()
                + "symbol=" + session.path("symbol").asText() + System.lineSeparator()
                + "timeframe=" + session.path("timeframe").asText() + System.lineSeparator()
                + "path=" + output + System.lineSeparator()
                + "mode=PAPER" + System.lineSeparator()
                + "live=false" + System.lineSeparator()
                + "orderSent=false" + System.lineSeparator()
                + "exchangeAdapterInvoked=false" + System.lineSeparator());
    }

    /**
     * Each field falls back to a default ("", "PAPER" or false) instead of failing, so a session
     * file with missing keys still prints.
     */
    private CliResult monitorStatus(Options options) throws IOException {
        JsonNode session = readRequiredJson(monitorPath(root(options)), "Monitor session");
        return success("monitor.status=" + session.path("status").asText("") + System.lineSeparator()
                + "strategyId=" + session.path("strategyId").asText("") + System.lineSeparator()
                + "symbol=" + session.path("symbol").asText("") + System.lineSeparator()
                + "timeframe=" + session.path("timeframe").asText("") + System.lineSeparator()
                + "mode=" + session.path("mode").asText("PAPER") + System.lineSeparator()
                + "live=" + session.path("live").asBoolean(false) + System.lineSeparator()
                + "orderSent=" + session.path("orderSent").asBoolean(false) + System.lineSeparator()
                + "exchangeAdapterInvoked=" + session.path("exchangeAdapterInvoked").asBoolean(false) + System.lineSeparator());
    }

    /**
     * Only checks whether the signal file exists and never reads it. If the session lacks
     * strategyId, resolving "" leaves the directory unchanged, giving
     * core/evaluations/signal.json.
     */
    private CliResult monitorSignals(Options options) throws IOException {
        Path root = root(options);
        JsonNode session = readRequiredJson(monitorPath(root), "Monitor session");
        Path signal = root.resolve("core/evaluations").resolve(session.path("strategyId").asText(""))
                .resolve("signal.json");
        String signalStatus = Files.isRegularFile(signal) ? "AVAILABLE" : "EMPTY";
        return success("monitor.signals.status=" + signalStatus + System.lineSeparator()
                + "strategyId=" + session.path("strategyId").asText("") + System.lineSeparator()
                + "signalPath=" + signal + System.lineSeparator()
                + "live=false" + System.lineSeparator()
                + "orderSent=false" + System.lineSeparator()
                + "exchangeAdapterInvoked=false" + System.lineSeparator());
    }

    /**
     * Read-modify-write: other fields are preserved, status and stoppedAt are replaced, and the
     * flags are forced to false. Running it twice just refreshes stoppedAt. A file whose top-level
     * JSON is not an object fails in object with exit 1.
     */
    private CliResult monitorStop(Options options) throws IOException {
        Path path = monitorPath(root(options));
        ObjectNode session = object(readRequiredJson(path, "Monitor session"));
        session.put("status", "STOPPED");
        session.put("stoppedAt", Instant.now().toString());
        session.put("live", false);
        session.put("orderSent", false);
        session.put("exchangeAdapterInvoked", false);
        writeJson(path, session);
        return success("monitor.stop.status=STOPPED" + System.lineSeparator()
                + "strategyId=" + session.path("strategyId").asText("") + System.lineSeparator()
                + "live=false" + System.lineSeparator()
                + "orderSent=false" + System.lineSeparator()
                + "exchangeAdapterInvoked=false" + System.lineSeparator());
    }

    /**
     * Narrows to ObjectNode so fields can be put. Any other node type raises
     * IllegalArgumentException, which run reports as exit 1.
     */
    private ObjectNode object(JsonNode node) {
        if (node instanceof ObjectNode objectNode) {
            return objectNode;
        }
        throw new IllegalArgumentException("Expected JSON object.");
    }

    private Path monitorPath(Path root) {
        return root.resolve("monitor/current/monitor-session.json");
    }

    /**
     * The default "data" is relative, so it resolves against the process working directory.
     */
    private Path root(Options options) {
        return options.has("root") ? options.path("root") : Path.of("data");
    }

    private Path requirePath(Options options, String key) {
        return Path.of(requireOption(options, key));
    }

    private String requireOption(Options options, String key) {
        if (!options.has(key)) {
            throw new UsageProblem("Missing required option: --" + key);
        }
        return options.single(key);
    }

    /**
     * The id is taken from "id", then "strategyId", then the file name. isBlank also skips
     * whitespace-only ids. The replace order matters: "trend.approved.strategy.json" becomes
     * "trend", whereas removing ".strategy.json" first would leave "trend.approved". replace
     * removes every occurrence, not just a trailing suffix.
     */
    private String strategyId(Path strategy) throws IOException {
        JsonNode node = readRequiredJson(strategy, "Strategy descriptor");
        String id = node.path("id").asText("");
        if (id.isBlank()) {
            id = node.path("strategyId").asText("");
        }
        if (id.isBlank()) {
            id = strategy.getFileName().toString()
                    .replace(".approved.strategy.json", "")
                    .replace(".strategy.json", "")
                    .replace(".json", "");
        }
        return id;
    }

    /**
     * Raising IOException with a label for a missing or non-regular file gives exit 1 with a
     * readable message instead of a parser error.
     */
    private JsonNode readRequiredJson(Path path, String label) throws IOException {
        if (!Files.isRegularFile(path)) {
            throw new IOException(label + " not found: " + path);
        }
        return objectMapper.readTree(path.toFile());
    }

    /**
     * toAbsolutePath ensures a bare file name still has a parent directory to create.
     * createDirectories does nothing when the directories already exist.
     */
    private void writeJson(Path path, JsonNode node) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        objectMapper.writeValue(path.toFile(), node);
    }

    /**
     * Same normalization as the paper command: null becomes empty and a single leading "stb" is
     * dropped.
     */
    private String[] normalize(String[] args) {
        String[] values = args == null ? new String[0] : args;
        if (values.length > 0 && "stb".equals(values[0])) {
            return Arrays.copyOfRange(values, 1, values.length);
        }
        return values;
    }

    private CliResult success(String output) {
        return new CliResult(0, output, "");
    }

    private CliResult invalid(String message) {
        return new CliResult(2, "", message + System.lineSeparator());
    }

    private static final class UsageProblem extends RuntimeException {
        private UsageProblem(String message) {
            super(message);
        }
    }

    /**
     * Same parser as the paper command: tokens must start with "--", use --key=value or --key
     * value, and repeats are recorded so that single can reject them.
     */
    private static final class Options {
        private final Map<String, List<String>> values;

        private Options(Map<String, List<String>> values) {
            this.values = values;
        }

        /**
         * The first '=' after position 2 splits key from value. A separate value token must exist
         * and must not start with "--".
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
                values.computeIfAbsent(key, ignored -> new ArrayList<>()).add(value);
            }
            return new Options(values);
        }

        boolean has(String key) {
            return values.containsKey(key);
        }

        /**
         * Exactly one value is allowed. Absent and repeated keys both raise UsageProblem, which
         * run maps to exit 2.
         */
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
    }
}
