/*
 * Routes the consumer CLI commands (dashboard, operational timeline or alerts, report export, api
 * resources or start) to handlers that read retained artifacts under a data root. Each handler
 * builds a read-only DTO, stores a copy under consumer/<name>/latest and prints either key=value
 * lines or indented JSON. run strips an optional leading "stb" and dispatches on the first word,
 * and each handler parses its remaining --options with the nested Options parser. Exit codes
 * follow one convention: 0 for success, 2 for usage problems and 1 for any other failure, with the
 * message on stderr. One ObjectMapper, configured in the constructor, is shared by all reading and
 * writing.
 */
package com.quameno.smarttrade.lab.authoring;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quameno.smarttrade.external.cli.CliResult;
import com.quameno.smarttrade.platform.access.PlatformLocalResourceService;
import com.quameno.smarttrade.platform.access.dto.PublicArtifactResourceV1;
import com.quameno.smarttrade.platform.access.dto.PublicDashboardResourceV1;
import com.quameno.smarttrade.platform.access.dto.PublicResourceCatalogV1;
import com.quameno.smarttrade.platform.access.http.PlatformHttpMain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Executes the consumer readiness CLI over retained local artifacts.
 */
public final class ConsumerReadinessCommand {
    private final ObjectMapper objectMapper;

    /**
     * Indented output and text dates instead of numeric timestamps apply to every file written and
     * every --format json response. findAndRegisterModules loads any Jackson modules discoverable
     * on the classpath.
     */
    public ConsumerReadinessCommand() {
        this.objectMapper = new ObjectMapper()
                .findAndRegisterModules()
                .enable(SerializationFeature.INDENT_OUTPUT)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    /**
     * Checks only the command word after removing an optional "stb" prefix, so "stb dashboard" and
     * "dashboard" both match. Subcommands and options are not validated here.
     */
    public boolean matches(String[] args) {
        String[] values = normalize(args);
        return values.length > 0
                && ("dashboard".equals(values[0])
                        || "operational".equals(values[0])
                        || "report".equals(values[0])
                        || "api".equals(values[0]));
    }

    /**
     * A UsageProblem from option parsing maps to exit 2. Any other exception maps to exit 1, with
     * its message on stderr.
     */
    public CliResult run(String[] args) {
        try {
            String[] values = normalize(args);
            if (values.length == 0) {
                return invalid("Expected consumer readiness command.");
            }
            return switch (values[0]) {
                case "dashboard" -> dashboard(values);
                case "operational" -> operational(values);
                case "report" -> report(values);
                case "api" -> api(values);
                default -> invalid("Unknown consumer readiness command: " + values[0]);
            };
        } catch (UsageProblem exception) {
            return invalid(exception.getMessage());
        } catch (Exception exception) {
            return new CliResult(1, "", exception.getMessage() + System.lineSeparator());
        }
    }

    /**
     * Options start at index 1 because values[0] is the command word. The DTO is written to disk
     * before the output format is chosen, so the consumer artifact is refreshed regardless of
     * --format.
     */
    private CliResult dashboard(String[] args) throws IOException {
        Options options = Options.parse(args, 1);
        PublicDashboardResourceV1 dashboard = service(options).dashboard();
        writeConsumerArtifact(root(options), "dashboard", dashboard);
        if (json(options)) {
            return success(jsonText(dashboard));
        }
        // The dtoPath printed here is the same path writeConsumerArtifact derives for the name
        // "dashboard".
        return success("stb.dashboard.status=" + dashboard.status() + System.lineSeparator()
                + "operatorSummary=" + dashboard.operatorSummary() + System.lineSeparator()
                + lines("component.", dashboard.componentStatus())
                + lines("session.", dashboard.sessionSummary())
                + lines("safety.", dashboard.safety())
                + "dtoPath=" + root(options).resolve("consumer/dashboard/latest/dashboard.json") + System.lineSeparator());
    }

    /**
     * args are already normalized here, so args[1] is the subcommand and options begin at index 2.
     */
    private CliResult operational(String[] args) throws IOException {
        if (args.length < 2) {
            return invalid("Expected operational subcommand: timeline or alerts");
        }
        return switch (args[1]) {
            case "timeline" -> timeline(Options.parse(args, 2));
            case "alerts" -> alerts(Options.parse(args, 2));
            default -> invalid("Unknown operational subcommand: " + args[1]);
        };
    }

    /**
     * Fails with exit 1 when timeline.json is missing. Text fields default to empty strings when
     * they are absent from the source.
     */
    private CliResult timeline(Options options) throws IOException {
        Path path = root(options).resolve("operational/intelligence/latest/timeline.json");
        JsonNode timeline = readRequiredJson(path, "Operational timeline");
        ObjectNode dto = objectMapper.createObjectNode();
        dto.put("accessVersion", "platform-access.v1");
        dto.put("resourceId", "operational-timeline");
        dto.put("resourceVersion", "operational-timeline.v1");
        dto.put("generatedAt", Instant.now().toString());
        dto.put("status", "SUCCESS");
        dto.put("timelineId", timeline.path("timelineId").asText(""));
        dto.put("runId", timeline.path("runId").asText(""));
        dto.put("strategyId", timeline.path("strategyId").asText(""));
        // eventCount prefers the source's own field and falls back to the length of orderedEvents
        // when that field is absent. For example, three ordered events and no eventCount yield 3,
        // and a missing orderedEvents yields 0.
        dto.put("eventCount", timeline.path("eventCount").asInt(timeline.path("orderedEvents").size()));
        // deepCopy gives the DTO its own tree rather than sharing nodes with the parsed source.
        dto.set("orderedEvents", timeline.path("orderedEvents").deepCopy());
        dto.put("readOnly", true);
        writeConsumerArtifact(root(options), "timeline", dto);
        if (json(options)) {
            return success(jsonText(dto));
        }
        return success("operational.timeline.status=SUCCESS" + System.lineSeparator()
                + "timelineId=" + dto.path("timelineId").asText() + System.lineSeparator()
                + "runId=" + dto.path("runId").asText() + System.lineSeparator()
                + "eventCount=" + dto.path("eventCount").asInt() + System.lineSeparator()
                + "dtoPath=" + root(options).resolve("consumer/timeline/latest/timeline.json") + System.lineSeparator());
    }

    private CliResult alerts(Options options) throws IOException {
        Path path = root(options).resolve("operational/intelligence/latest/alerts.json");
        JsonNode alerts = readRequiredJson(path, "Operational alerts");
        ObjectNode dto = objectMapper.createObjectNode();
        dto.put("accessVersion", "platform-access.v1");
        dto.put("resourceId", "operational-alerts");
        dto.put("resourceVersion", "operational-alerts.v1");
        dto.put("generatedAt", Instant.now().toString());
        dto.put("status", "SUCCESS");
        // alertCount counts elements only when the source root is an array. Any other shape counts
        // as 0 but is still copied under alerts.
        dto.put("alertCount", alerts.isArray() ? alerts.size() : 0);
        dto.set("alerts", alerts.deepCopy());
        dto.put("readOnly", true);
        writeConsumerArtifact(root(options), "alerts", dto);
        if (json(options)) {
            return success(jsonText(dto));
        }
        return success("operational.alerts.status=SUCCESS" + System.lineSeparator()
                + "alertCount=" + dto.path("alertCount").asInt() + System.lineSeparator()
                + "dtoPath=" + root(options).resolve("consumer/alerts/latest/alerts.json") + System.lineSeparator());
    }

    /**
     * Requires the literal subcommand export; anything else, including no subcommand, is a usage
     * error.
     */
    private CliResult report(String[] args) throws IOException {
        if (args.length < 2 || !"export".equals(args[1])) {
            return invalid("Expected report export");
        }
        Options options = Options.parse(args, 2);
        PlatformLocalResourceService service = service(options);
        // Five resources are collected from one service instance bound to the same root and
        // embedded as JSON trees in a single export object.
        PublicDashboardResourceV1 dashboard = service.dashboard();
        PublicArtifactResourceV1 lab = service.lab();
        PublicArtifactResourceV1 core = service.coreSignal();
        PublicArtifactResourceV1 paper = service.paperSession();
        PublicArtifactResourceV1 reports = service.reports();
        ObjectNode export = objectMapper.createObjectNode();
        export.put("schemaVersion", "consumer-report-export.v1");
        export.put("generatedAt", Instant.now().toString());
        export.put("readOnly", true);
        export.put("guiReady", true);
        export.set("dashboard", objectMapper.valueToTree(dashboard));
        export.set("lab", objectMapper.valueToTree(lab));
        export.set("coreSignal", objectMapper.valueToTree(core));
        export.set("paperSession", objectMapper.valueToTree(paper));
        export.set("reports", objectMapper.valueToTree(reports));
        // --output replaces the default location entirely; it is not resolved against the root.
        // Unlike the other handlers, this one writes no consumer/<name>/latest artifact.
        Path output = options.has("output")
                ? options.path("output")
                : root(options).resolve("reports/public/report-export.json");
        writeJson(output, export);
        if (json(options)) {
            return success(jsonText(export));
        }
        return success("report.export.status=SUCCESS" + System.lineSeparator()
                + "path=" + output + System.lineSeparator()
                + "dashboardStatus=" + dashboard.status() + System.lineSeparator()
                + "paperSessionStatus=" + paper.status() + System.lineSeparator()
                + "guiReady=true" + System.lineSeparator()
                + "live=false" + System.lineSeparator()
                + "orderSent=false" + System.lineSeparator()
                + "exchangeAdapterInvoked=false" + System.lineSeparator());
    }

    /**
     * Option parsing begins after the subcommand, at index 2.
     */
    private CliResult api(String[] args) throws Exception {
        if (args.length < 2) {
            return invalid("Expected api subcommand: start or resources");
        }
        return switch (args[1]) {
            case "resources" -> apiResources(Options.parse(args, 2));
            case "start" -> apiStart(Options.parse(args, 2));
            default -> invalid("Unknown api subcommand: " + args[1]);
        };
    }

    private CliResult apiResources(Options options) throws IOException {
        PublicResourceCatalogV1 resources = service(options).resources();
        writeConsumerArtifact(root(options), "api", resources);
        if (json(options)) {
            return success(jsonText(resources));
        }
        StringBuilder output = new StringBuilder();
        output.append("api.resources.status=").append(resources.status()).append(System.lineSeparator());
        output.append("resourceCount=").append(resources.resources().size()).append(System.lineSeparator());
        resources.resources().forEach(resource -> output.append("resource=").append(resource.resourceId())
                .append(" path=").append(resource.resourcePath())
                .append(" version=").append(resource.resourceVersion())
                .append(System.lineSeparator()));
        output.append("dtoPath=").append(root(options).resolve("consumer/api/latest/api.json")).append(System.lineSeparator());
        return success(output.toString());
    }

    /**
     * The resource catalog is stored before the server decision. Without --dry-run, the HTTP entry
     * point is called with the chosen port (default 8080, passed on as given) and an empty success
     * is returned once main returns. With --dry-run, only a summary of the intended binding is
     * printed.
     */
    private CliResult apiStart(Options options) throws Exception {
        PublicResourceCatalogV1 resources = service(options).resources();
        writeConsumerArtifact(root(options), "api", resources);
        String port = options.has("port") ? options.single("port") : "8080";
        if (!options.has("dry-run")) {
            PlatformHttpMain.main(new String[] {"--port=" + port});
            return success("");
        }
        return success("api.start.status=READY" + System.lineSeparator()
                + "api.baseUrl=http://127.0.0.1:" + port + "/platform/v1" + System.lineSeparator()
                + "bind=127.0.0.1" + System.lineSeparator()
                + "readOnly=true" + System.lineSeparator()
                + "resourceCount=" + resources.resources().size() + System.lineSeparator()
                + "dryRun=true" + System.lineSeparator()
                + "live=false" + System.lineSeparator()
                + "orderSent=false" + System.lineSeparator()
                + "exchangeAdapterInvoked=false" + System.lineSeparator());
    }

    /**
     * A new service is built on each call, bound to the chosen data root, the shared ObjectMapper
     * and a UTC system clock.
     */
    private PlatformLocalResourceService service(Options options) {
        return new PlatformLocalResourceService(root(options), objectMapper, Clock.systemUTC());
    }

    /**
     * The default "data" is relative, so it resolves against the process working directory.
     */
    private Path root(Options options) {
        return options.has("root") ? options.path("root") : Path.of("data");
    }

    /**
     * JSON is chosen only when --format equals json, ignoring case; any other value falls back to
     * text. A repeated --format is a usage error raised by single.
     */
    private boolean json(Options options) {
        return options.has("format") && "json".equalsIgnoreCase(options.single("format"));
    }

    /**
     * For example, the name "alerts" under root data yields
     * data/consumer/alerts/latest/alerts.json.
     */
    private void writeConsumerArtifact(Path dataRoot, String name, Object value) throws IOException {
        Path path = dataRoot.resolve("consumer/" + name + "/latest/" + name + ".json");
        writeJson(path, objectMapper.valueToTree(value));
    }

    /**
     * The path is made absolute first so that a bare file name still has a parent directory to
     * create. An existing file is overwritten.
     */
    private void writeJson(Path path, JsonNode node) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        objectMapper.writeValue(path.toFile(), node);
    }

    /**
     * A missing or non-regular file raises an IOException carrying the label, which run reports as
     * exit 1.
     */
    private JsonNode readRequiredJson(Path path, String label) throws IOException {
        if (!Files.isRegularFile(path)) {
            throw new IOException(label + " not found: " + path);
        }
        return objectMapper.readTree(path.toFile());
    }

    /**
     * Emits one prefix+key=value line per entry, in the map's iteration order; an empty map yields
     * an empty string.
     */
    private String lines(String prefix, Map<String, String> values) {
        StringBuilder builder = new StringBuilder();
        values.forEach((key, value) -> builder.append(prefix).append(key)
                .append("=").append(value).append(System.lineSeparator()));
        return builder.toString();
    }

    private String jsonText(Object value) throws IOException {
        return objectMapper.writeValueAsString(value) + System.lineSeparator();
    }

    /**
     * A null argument array is treated as empty, and only one leading "stb" is removed.
     */
    private String[] normalize(String[] args) {
        String[] values = args == null ? new String[0] : args;
        if (values.length > 0 && "stb".equals(values[0])) {
            return Arrays.copyOfRange(values, 1, values.length);
        }
        return values;
    }

    /**
     * Exit code 0, with the output on stdout and nothing on stderr.
     */
    private CliResult success(String output) {
        return new CliResult(0, output, "");
    }

    /**
     * Exit code 2, with the message on stderr and nothing on stdout.
     */
    private CliResult invalid(String message) {
        return new CliResult(2, "", message + System.lineSeparator());
    }

    /**
     * Keeps every value given for each key in order of appearance. Repeats are therefore kept and
     * only rejected later by single, not at parse time.
     */
    private static final class Options {
        private final Map<String, List<String>> values;

        private Options(Map<String, List<String>> values) {
            this.values = values;
        }

        /**
         * Accepts "--key=value" or "--key value", and a next token starting with "--" is never
         * taken as a value, so such values need the = form. For example, ["--root", "out",
         * "--dry-run", "--format=json"] gives root=[out], dry-run=[true] and format=[json].
         */
        static Options parse(String[] args, int startIndex) {
            Map<String, List<String>> values = new LinkedHashMap<>();
            for (int index = startIndex; index < args.length; index++) {
                String arg = args[index];
                if (!arg.startsWith("--")) {
                    throw new UsageProblem("Unexpected positional argument: " + arg);
                }
                int equals = arg.indexOf('=');
                String key;
                String value;
                // equals > 2 requires at least one key character before "=". For "--=x" the else
                // branch runs and the key becomes "=x".
                if (equals > 2) {
                    key = arg.substring(2, equals);
                    value = arg.substring(equals + 1);
                } else {
                    key = arg.substring(2);
                    // A following non-option token is consumed even for dry-run, so "--dry-run
                    // false" stores "false"; apiStart only checks whether the key is present.
                    if (index + 1 < args.length && !args[index + 1].startsWith("--")) {
                        value = args[++index];
                    } else if ("dry-run".equals(key)) {
                        value = "true";
                    } else {
                        throw new UsageProblem("Missing value for --" + key);
                    }
                }
                values.computeIfAbsent(key, ignored -> new ArrayList<>()).add(value);
            }
            return new Options(values);
        }

        boolean has(String key) {
            return values.containsKey(key);
        }

        /**
         * Throws UsageProblem when the key is absent or repeated, so a duplicate option surfaces
         * as exit 2.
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

    /**
     * Unchecked, so it can leave parse and single without throws clauses; run catches it and turns
     * it into exit 2.
     */
    private static final class UsageProblem extends RuntimeException {
        private UsageProblem(String message) {
            super(message);
        }
    }
}
