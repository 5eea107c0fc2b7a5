/*
 * Implements the read-only "stb pipeline inspect" command over the files that
 * OperationalArtifactStore writes. inspect parses the arguments into a target, either latest or a
 * named run, and locates that target's pipeline-result.json under the operational root. It then
 * renders selected fields, plus the paths of the run's other JSON files, as key=value lines. Every
 * outcome, including usage errors and I/O failures, comes back as an
 * OperationalPipelineInspectResult carrying an exit code and stdout/stderr text, rather than being
 * thrown or printed.
 */
package com.quameno.smarttrade.pipeline;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

public class OperationalPipelineInspector {

    /**
     * Exit codes: 0 for inspect output or help, 1 when the artifact is missing or unreadable, 2
     * for invalid arguments.
     */
    static final int EXIT_SUCCESS = 0;
    static final int EXIT_FAILURE = 1;
    static final int EXIT_USAGE = 2;

    private static final String COMMAND = "stb pipeline inspect";

    private final Path operationalRoot;
    private final ObjectMapper objectMapper;

    /**
     * The default root is a relative path, so it resolves against the process's working directory.
     */
    public OperationalPipelineInspector() {
        this(Path.of("data/operational"), new ObjectMapper().findAndRegisterModules());
    }

    public OperationalPipelineInspector(Path operationalRoot, ObjectMapper objectMapper) {
        this.operationalRoot = Objects.requireNonNull(operationalRoot, "operationalRoot");
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper").copy().findAndRegisterModules();
    }

    /**
     * Null args are treated as an empty array, which yields a usage error. Validity and help are
     * checked before the target is read, because invalid and help results carry a null target. On
     * success the returned runId comes from the file's runId field, not from the arguments.
     */
    public OperationalPipelineInspectResult inspect(String[] args) {
        var parseResult = parse(args == null ? new String[0] : args);
        if (!parseResult.valid()) {
            return new OperationalPipelineInspectResult(
                    EXIT_USAGE,
                    "",
                    parseResult.message() + System.lineSeparator() + usage(),
                    ""
            );
        }
        if (parseResult.help()) {
            return new OperationalPipelineInspectResult(EXIT_SUCCESS, usage(), "", "");
        }
        try {
            InspectTarget target = parseResult.target();
            Path pipelineResultPath = target.latest()
                    ? operationalRoot.resolve("latest").resolve("pipeline-result.json")
                    : operationalRoot.resolve("runs").resolve(target.runId()).resolve("pipeline-result.json");
            // A missing file is reported as exit 1 before readTree is tried, so the message can
            // name the requested run.
            if (!Files.isRegularFile(pipelineResultPath)) {
                return missing(target, pipelineResultPath);
            }
            JsonNode pipelineResult = objectMapper.readTree(pipelineResultPath.toFile());
            String runId = text(pipelineResult, "runId");
            Path runPath = runPath(pipelineResult, target, pipelineResultPath);
            return new OperationalPipelineInspectResult(
                    EXIT_SUCCESS,
                    render(pipelineResult, runPath),
                    "",
                    runId
            );
        } catch (IOException exception) {
            // JSON parse errors from readTree are IOException subtypes, so a malformed file also
            // ends here with exit 1.
            return new OperationalPipelineInspectResult(
                    EXIT_FAILURE,
                    "",
                    "Unable to inspect operational pipeline artifacts: " + exception.getMessage() + System.lineSeparator(),
                    ""
            );
        }
    }

    /**
     * For --latest the message shows the full path that was looked up and the result's runId is
     * empty; for --run it names the requested id.
     */
    private OperationalPipelineInspectResult missing(InspectTarget target, Path pipelineResultPath) {
        String message = target.latest()
                ? "No latest operational pipeline run found at " + pipelineResultPath
                : "Operational pipeline run not found: " + target.runId();
        return new OperationalPipelineInspectResult(
                EXIT_FAILURE,
                "",
                message + System.lineSeparator(),
                target.runId()
        );
    }

    /**
     * Prefers the runPath stored at persist time. If it is absent or blank, a --run target falls
     * back to runs/<run-id>, while --latest falls back to the latest directory itself, so the
     * rendered artifact paths then point into latest.
     */
    private Path runPath(JsonNode pipelineResult, InspectTarget target, Path pipelineResultPath) {
        String stored = text(pipelineResult, "runPath");
        if (!stored.isBlank()) {
            return Path.of(stored);
        }
        if (!target.latest()) {
            return operationalRoot.resolve("runs").resolve(target.runId());
        }
        return pipelineResultPath.getParent();
    }

    /**
     * Artifact paths are built from runPath and the file names OperationalArtifactStore writes,
     * not read from the JSON, so renaming a file there needs the same change here.
     * researchReportStatus and boundaryStatus are stored but not printed.
     */
    private String render(JsonNode pipelineResult, Path runPath) {
        String line = System.lineSeparator();
        StringBuilder output = new StringBuilder();
        output.append("Operational Pipeline Inspect").append(line);
        output.append("runId=").append(text(pipelineResult, "runId")).append(line);
        output.append("strategyId=").append(text(pipelineResult, "strategyId")).append(line);
        output.append("symbol=").append(text(pipelineResult, "symbol")).append(line);
        output.append("timeframe=").append(text(pipelineResult, "timeframe")).append(line);
        output.append("pipelineStatus=").append(text(pipelineResult, "pipelineStatus")).append(line);
        output.append("paperAutomationStatus=").append(text(pipelineResult, "paperAutomationStatus")).append(line);
        output.append("readinessStatus=").append(text(pipelineResult, "readinessStatus")).append(line);
        output.append("sandboxStatus=").append(text(pipelineResult, "sandboxStatus")).append(line);
        output.append("executionId=").append(text(pipelineResult, "executionId")).append(line);
        output.append("evidencePath=").append(runPath.resolve("evidence.json")).append(line);
        output.append("researchReportPath=").append(runPath.resolve("research-report.json")).append(line);
        output.append("paperReadinessPath=").append(runPath.resolve("paper-readiness.json")).append(line);
        output.append("sandboxExecutionPath=").append(runPath.resolve("sandbox-execution.json")).append(line);
        output.append("outcomeReason=").append(text(pipelineResult, "outcomeReason")).append(line);
        output.append("recommendedNextStep=").append(text(pipelineResult, "recommendedNextStep")).append(line);
        output.append("sandbox=").append(boolText(pipelineResult, "sandbox")).append(line);
        output.append("live=").append(boolText(pipelineResult, "live")).append(line);
        output.append("orderSent=").append(boolText(pipelineResult, "orderSent")).append(line);
        output.append("exchangeAdapterInvoked=").append(boolText(pipelineResult, "exchangeAdapterInvoked")).append(line);
        return output.toString();
    }

    /**
     * args exclude the program name: a valid call starts with pipeline inspect, then options. For
     * example, pipeline inspect --run abc and pipeline inspect --run=abc both give the target
     * (false, "abc"). --help gives help when it is the only argument or the only option after the
     * command; after another option it is reported as unknown.
     */
    private ParseResult parse(String[] args) {
        if (args.length == 0) {
            return ParseResult.invalidResult("Missing command: " + COMMAND);
        }
        if (args.length == 1 && "--help".equals(args[0])) {
            return ParseResult.helpResult();
        }
        if (args.length < 2 || !"pipeline".equals(args[0]) || !"inspect".equals(args[1])) {
            return ParseResult.invalidResult("Expected command: " + COMMAND);
        }
        if (args.length == 3 && "--help".equals(args[2])) {
            return ParseResult.helpResult();
        }
        boolean latest = false;
        String runId = "";
        int index = 2;
        while (index < args.length) {
            String token = args[index];
            if ("--latest".equals(token)) {
                latest = true;
                index++;
                continue;
            }
            if (token.startsWith("--run=")) {
                // A repeated --run replaces the earlier value, so the last one wins.
                runId = token.substring("--run=".length()).trim();
                if (runId.isBlank()) {
                    return ParseResult.invalidResult("Missing value for option: --run");
                }
                index++;
                continue;
            }
            if ("--run".equals(token)) {
                // A following token that starts with -- counts as a missing value, so --run
                // --latest is rejected instead of treating --latest as a run id.
                if (index + 1 >= args.length || args[index + 1].startsWith("--")) {
                    return ParseResult.invalidResult("Missing value for option: --run");
                }
                runId = args[index + 1].trim();
                index += 2;
                continue;
            }
            return ParseResult.invalidResult("Unknown option: " + token);
        }
        // --latest and --run exclude each other and one of them is required, so exactly one kind
        // of target reaches InspectTarget.
        if (latest && !runId.isBlank()) {
            return ParseResult.invalidResult("Use either --latest or --run <run-id>, not both.");
        }
        if (!latest && runId.isBlank()) {
            return ParseResult.invalidResult("Missing required option: --latest or --run <run-id>");
        }
        return ParseResult.validResult(new InspectTarget(latest, runId));
    }

    private String usage() {
        return String.join(
                System.lineSeparator(),
                "Usage:",
                "  " + COMMAND + " --latest",
                "  " + COMMAND + " --run <run-id>",
                "",
                "Inspect reads persisted artifacts only. It does not re-run the pipeline."
        ) + System.lineSeparator();
    }

    /**
     * Missing fields and JSON nulls both become empty strings. Text nodes return their raw value,
     * and other nodes return their JSON form, so the number 5 becomes "5".
     */
    private String text(JsonNode root, String field) {
        JsonNode value = root.path(field);
        if (value.isMissingNode() || value.isNull()) {
            return "";
        }
        return value.isTextual() ? value.asText() : value.toString();
    }

    /**
     * Booleans print as true or false; any other node falls back to text, so a missing flag prints
     * empty.
     */
    private String boolText(JsonNode root, String field) {
        JsonNode value = root.path(field);
        return value.isBoolean() ? Boolean.toString(value.asBoolean()) : text(root, field);
    }

    private record InspectTarget(boolean latest, String runId) {
        private InspectTarget {
            // A null id becomes empty; --latest targets always carry an empty id, which missing()
            // passes on as the result's runId.
            runId = runId == null ? "" : runId.trim();
        }
    }

    /**
     * Help results are valid but have a null target, so callers must test help before reading
     * target.
     */
    private record ParseResult(boolean valid, boolean help, InspectTarget target, String message) {

        static ParseResult validResult(InspectTarget target) {
            return new ParseResult(true, false, target, "");
        }

        static ParseResult invalidResult(String message) {
            return new ParseResult(false, false, null, message);
        }

        static ParseResult helpResult() {
            return new ParseResult(true, true, null, "");
        }
    }
}
