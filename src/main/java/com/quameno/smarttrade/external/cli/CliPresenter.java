/*
 * Turns a Platform Access HTTP response into a CliResult holding an exit code, stdout text and
 * stderr text, and also supplies the fixed help and version texts. present parses the response
 * body once into a JSON tree. It derives the exit code from the HTTP status and the codes in the
 * body's errors array, then picks one of three outputs: the raw body for a 200 in JSON format, a
 * key=value summary for any other 200, or an error summary on stderr for every other status. All
 * readers of the tree treat missing or JSON-null fields as empty, so keys absent from a response
 * drop out of the output instead of failing.
 */
package com.quameno.smarttrade.external.cli;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class CliPresenter {

    /**
     * Owned by this presenter and used only to read response bodies into trees.
     */
    private final ObjectMapper objectMapper;

    public CliPresenter() {
        // findAndRegisterModules adds the Jackson modules found on the classpath, so
        // module-provided types in a body do not stop parsing.
        this(new ObjectMapper().findAndRegisterModules());
    }

    /**
     * Package-private so a differently configured mapper can be supplied. A null mapper fails here
     * with a NullPointerException rather than later inside present.
     */
    CliPresenter(ObjectMapper objectMapper) {
        // copy() gives the presenter its own mapper, so later configuration of the passed-in
        // mapper cannot change how responses are parsed.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper must not be null").copy();
    }

    public CliResult present(CliCommandRequest request, CliHttpResponse response) {
        JsonNode root;
        try {
            // A null body is read as empty text so readTree is never handed null. Malformed JSON
            // raises an IOException subtype and is handled below.
            root = objectMapper.readTree(response.body() == null ? "" : response.body());
        } catch (IOException exception) {
            // An unparsable body always exits with 1 and a fixed stderr message, even when the
            // HTTP status was 200, because nothing after parsing runs.
            return new CliResult(1, "", "Unable to parse public Platform Access response.");
        }
        // Computed once before branching so every path shares it; for status 200 it is always 0.
        int exitCode = exitCode(response.statusCode(), root);
        // JSON format echoes the original body text rather than the parsed tree, so the server's
        // field order and spacing reach stdout unchanged. Only a trailing newline is added.
        if (response.statusCode() == 200 && request.format() == CliFormat.JSON) {
            return new CliResult(exitCode, ensureNewline(response.body()), "");
        }
        if (response.statusCode() == 200) {
            return new CliResult(exitCode, summary(root), "");
        }
        // Every non-200 status, including other 2xx codes, takes the error path and writes nothing
        // to stdout.
        return new CliResult(exitCode, "", errorSummary(response.statusCode(), root));
    }

    /**
     * Fixed text that does not depend on any response. The filter names listed here must match the
     * CLI keys the commands read; for example, --dataset-id corresponds to the dataset-id key in
     * DatasetInventoryCliCommand.
     */
    public String help() {
        return """
                stb-cli v1
                platform-access.v1

                Usage:
                  stb doctor [--root <dir>]
                  stb operator-report [options]
                  stb evidence-health [options]
                  stb dataset-inventory [options]
                  stb pipeline run --strategy <path> --symbol <symbol> --timeframe <timeframe>
                  stb pipeline status
                  stb pipeline list
                  stb pipeline validate --latest
                  stb pipeline validate --run <run-id>
                  stb pipeline inspect --latest
                  stb pipeline inspect --run <run-id>
                  stb operational dashboard
                  stb indicator list
                  stb indicator inspect <indicator-id>
                  stb indicator visualize <indicator-id>
                  stb indicator compare <first-id> <second-id>
                  stb indicator compose --name <name> --indicators <ids> [--output <path>]
                  stb strategy new --id <id> --name <name> [--output <path>]
                  stb strategy edit --strategy <path> [--name <name>] [--version <version>]
                  stb strategy set-market --strategy <path> --symbol <symbol> --timeframe <timeframe> [--side <side>]
                  stb strategy add-indicator --strategy <path> --indicator <id> [--param key=value]
                  stb strategy set-param --strategy <path> --section <section> --key <key> --value <value>
                  stb strategy validate --strategy <path>
                  stb strategy compile-descriptor --strategy <path> [--output <path>]
                  stb strategy score --strategy <path> --replay <dir> [--root <dir>]
                  stb strategy compare [--strategy <path>] [--root <dir>]
                  stb market import --symbol <symbol> --timeframe <timeframe> --from <instant> --until <instant> [--source <path>] [--output <path>]
                  stb market inspect --market <path>
                  stb lab replay --strategy <path> --market <path> [--output <dir>]
                  stb lab evidence --replay <dir>
                  stb lab report --replay <dir>
                  stb lab promote-paper --strategy <path> --replay <dir> [--output <path>]
                  stb datapack export --strategy <path> --replay <dir> [--output <dir>]
                  stb monitor start --strategy <path> --symbol <symbol> --timeframe <timeframe> [--root <dir>]
                  stb monitor status [--root <dir>]
                  stb monitor signals [--root <dir>]
                  stb monitor stop [--root <dir>]
                  stb core evaluate --strategy <path> --market-snapshot <path> [--root <dir>]
                  stb core signal --strategy <path> --market-snapshot <path> [--root <dir>]
                  stb core explain --strategy <path> --latest [--root <dir>]
                  stb paper start --capital <amount> [--root <dir>]
                  stb paper status [--root <dir>]
                  stb paper positions [--root <dir>]
                  stb paper orders [--root <dir>]
                  stb paper fills [--root <dir>]
                  stb paper pnl [--root <dir>]
                  stb paper stop [--root <dir>]
                  stb paper report [--root <dir>]
                  stb session start --strategy <id-or-path> --symbol <symbol> --timeframe <timeframe> --capital <amount> [--root <dir>]
                  stb session status [--root <dir>]
                  stb session signals [--root <dir>]
                  stb session positions [--root <dir>]
                  stb session pnl [--root <dir>]
                  stb session dashboard [--root <dir>]
                  stb session stop [--root <dir>]
                  stb gui shell [--root <dir>] [--output <dir>]
                  stb gui export [--root <dir>] [--output <dir>]
                  stb dashboard [--root <dir>] [--format json]
                  stb operational timeline [--root <dir>] [--format json]
                  stb operational alerts [--root <dir>] [--format json]
                  stb report export [--root <dir>] [--output <path>] [--format json]
                  stb api start [--root <dir>] [--port <port>] [--dry-run]
                  stb api resources [--root <dir>] [--format json]

                Options:
                  --base-url=<url>       Default: http://127.0.0.1:8080
                  --format=<summary|json> Default: summary
                  --help
                  --version

                Local pipeline:
                  mode=PAPER
                  exchange=BYBIT
                  sandbox=true
                  live=false
                  status reads latest pipeline-result only
                  list reads persisted run artifacts only
                  validate checks persisted artifact integrity only
                  inspect reads persisted artifacts only
                  operational dashboard reads observability artifacts only

                Lab authoring:
                  strategy workspaces are local authoring artifacts
                  indicator and strategy commands write local knowledge artifacts only
                  compiled descriptors remain candidate, paper/sandbox first and live=false
                  no Exchange, Executor or Live Trading is invoked

                Lab replay and promotion:
                  market import writes local market-data artifacts only
                  lab replay records analyzed period and writes replay/evidence/report artifacts
                  promote-paper writes an approved Paper descriptor with runtime disabled
                  datapack export writes local references only and performs no download/upload
                  live=false, orderSent=false and exchangeAdapterInvoked=false remain mandatory

                Core runtime intelligence:
                  core evaluate consumes an approved Paper descriptor and market snapshot
                  core signal preserves StrategyDecision -> TradeSignal mapping
                  core explain reads the latest persisted local explanation
                  decisions remain Paper-only and do not invoke Executor or Exchange

                Paper executor runtime:
                  paper start creates a local fictitious-capital session
                  paper status/positions/orders/fills/pnl/report read local Paper artifacts only
                  Paper fills reuse the deterministic Paper fill simulator
                  live=false, orderSent=false and exchangeAdapterInvoked=false remain mandatory

                Paper operating session:
                  session start runs a finite local Knowledge -> Decision -> Paper -> Operator loop
                  session commands read data/sessions/current artifacts only
                  session is Paper-only, simulated and never invokes Exchange

                Local GUI shell:
                  gui shell generates data/gui/local/index.html and gui-state.json
                  gui shell is static, local, read-only and framework-free
                  gui shell reads public DTOs and official artifacts only

                Consumers, API and dashboard readiness:
                  dashboard summarizes Lab, Core, Paper, Reports and operational observability
                  operational timeline/alerts export public JSON DTOs for GUI consumption
                  report export writes a consolidated read-only report bundle
                  api resources lists public Platform Access resources for future GUI clients
                  api start opens the official loopback-only read-only Platform Access server
                  api start --dry-run validates API readiness without opening a socket

                Monitor and strategy intelligence:
                  doctor validates local readiness and writes a public readiness DTO
                  monitor commands persist local simulated monitor state only
                  strategy score reuses existing Paper metrics/score engines
                  strategy compare reuses existing Paper run comparison engine

                Evidence filters:
                  --run-id=<value>
                  --source-type=<value>
                  --origin=<value>
                  --strategy-id=<value>

                Dataset Inventory filters:
                  --dataset-id=<value>
                  --dataset-type=<value>
                  --dataset-role=<value>
                  --owner-layer=<value>
                  --artifact-type=<value>
                  --lifecycle-state=<value>
                  --trace-policy=<value>
                """;
    }

    /**
     * Same two header lines that open the help text.
     */
    public String version() {
        return """
                stb-cli v1
                platform-access.v1
                """;
    }

    /**
     * Emits the keys in this fixed order and skips any whose value is blank. For example, a body
     * of {"status":"OK","totalSignals":3} yields "status=OK" and "totalSignals=3", each followed
     * by the platform line separator. When no key is present, the result is a lone line separator.
     */
    private String summary(JsonNode root) {
        List<String> lines = new ArrayList<>();
        add(lines, "resourceId", text(root, "resourceId"));
        add(lines, "resourceVersion", text(root, "resourceVersion"));
        add(lines, "status", text(root, "status"));
        // Folds three alternative status fields into a single dataStatus line.
        add(lines, "dataStatus", dataStatus(root));
        add(lines, "totalSignals", text(root, "totalSignals"));
        add(lines, "totalRuntimeArtifacts", text(root, "totalRuntimeArtifacts"));
        add(lines, "acceptedCount", text(root, "acceptedCount"));
        add(lines, "rejectedCount", text(root, "rejectedCount"));
        add(lines, "failedCount", text(root, "failedCount"));
        add(lines, "recordedCount", text(root, "recordedCount"));
        add(lines, "totalManifests", text(root, "totalManifests"));
        add(lines, "totalDatasets", text(root, "totalDatasets"));
        // The errors line appears only when at least one entry carries a non-blank code.
        List<String> errors = errorCodes(root);
        if (!errors.isEmpty()) {
            add(lines, "errors", String.join(",", errors));
        }
        return String.join(System.lineSeparator(), lines) + System.lineSeparator();
    }

    /**
     * Always starts with the two fixed lines, so stderr is never empty for a failed request, even
     * when the body is an empty object.
     */
    private String errorSummary(int httpStatus, JsonNode root) {
        List<String> lines = new ArrayList<>();
        lines.add("Platform Access request failed.");
        lines.add("httpStatus=" + httpStatus);
        add(lines, "resourceId", text(root, "resourceId"));
        add(lines, "status", text(root, "status"));
        List<String> errors = errorCodes(root);
        if (!errors.isEmpty()) {
            // Codes are joined in body order with commas and duplicates are kept. Codes NOT_FOUND
            // and INVALID_QUERY give "errors=NOT_FOUND,INVALID_QUERY".
            lines.add("errors=" + String.join(",", errors));
        }
        // The message comes only from the first error entry, whether or not that entry has a code.
        String message = firstErrorMessage(root);
        if (!message.isBlank()) {
            lines.add("message=" + message);
        }
        return String.join(System.lineSeparator(), lines) + System.lineSeparator();
    }

    // 0 = ok, 2 = bad request, 3 = data unavailable, 4 = unsupported version, 1 = any other failure
    private int exitCode(int httpStatus, JsonNode root) {
        // A 200 never inspects the body's errors, so a 200 that carries error entries still exits
        // with 0.
        if (httpStatus == 200) {
            return 0;
        }
        List<String> errors = errorCodes(root);
        // Order of the checks sets precedence when several codes are present. A body with both
        // NOT_FOUND and INVALID_QUERY exits with 2, and one with UNSUPPORTED_VERSION and
        // SOURCE_UNAVAILABLE exits with 4.
        if (errors.contains("INVALID_QUERY") || errors.contains("READ_ONLY_VIOLATION")) {
            return 2;
        }
        if (errors.contains("UNSUPPORTED_VERSION")) {
            return 4;
        }
        if (errors.contains("SOURCE_UNAVAILABLE")
                || errors.contains("ARTIFACT_UNAVAILABLE")
                || errors.contains("NOT_FOUND")) {
            return 3;
        }
        return 1;
    }

    /**
     * Returns the first non-blank value among the three fields in this order. A body with
     * healthStatus "DEGRADED" and inventoryStatus "OK" gives "DEGRADED". When none is present it
     * returns empty, and the summary then omits the line.
     */
    private String dataStatus(JsonNode root) {
        for (String field : List.of("reportStatus", "healthStatus", "inventoryStatus")) {
            String value = text(root, field);
            if (!value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * A missing or non-array errors value yields an empty list. Otherwise codes are collected in
     * array order into a new list on each call.
     */
    private List<String> errorCodes(JsonNode root) {
        JsonNode errors = root.path("errors");
        if (!errors.isArray()) {
            return List.of();
        }
        List<String> values = new ArrayList<>();
        errors.forEach(error -> {
            // asText with a default gives empty for a missing or null code. Entries with empty or
            // blank codes are then skipped.
            String code = error.path("code").asText("");
            if (!code.isBlank()) {
                values.add(code);
            }
        });
        return values;
    }

    /**
     * Reads only the first entry. If that entry lacks a message, the result is empty even when
     * later entries have one.
     */
    private String firstErrorMessage(JsonNode root) {
        JsonNode errors = root.path("errors");
        if (errors.isArray() && !errors.isEmpty()) {
            return errors.get(0).path("message").asText("");
        }
        return "";
    }

    /**
     * Skips null or blank values, so a key never appears as "key=" with nothing after it.
     */
    private void add(List<String> lines, String key, String value) {
        if (value != null && !value.isBlank()) {
            lines.add(key + "=" + value);
        }
    }

    /**
     * Text values come back unquoted. Numbers, booleans, objects and arrays come back as their
     * JSON text, so 5 becomes "5" and {"a":1} stays {"a":1}. Missing fields and JSON null both
     * give empty.
     */
    private String text(JsonNode root, String field) {
        JsonNode value = root.path(field);
        if (value.isMissingNode() || value.isNull()) {
            return "";
        }
        return value.isTextual() ? value.asText() : value.toString();
    }

    /**
     * Accepts either the platform separator or a bare \n as an existing ending, so a body ending
     * in \n is not given a second line break on a platform whose separator is \r\n. A null value
     * becomes a lone separator.
     */
    private String ensureNewline(String value) {
        String text = value == null ? "" : value;
        if (text.endsWith(System.lineSeparator()) || text.endsWith("\n")) {
            return text;
        }
        return text + System.lineSeparator();
    }
}
