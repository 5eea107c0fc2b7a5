/*
 * Implements the read-only status subcommand. It checks the arguments, reads
 * latest/pipeline-result.json under the operational root and turns selected fields into a readable
 * report. Every outcome is returned as an OperationalPipelineStatusResult carrying an exit code,
 * stdout, stderr and the run id, rather than printed or thrown; this includes bad arguments and a
 * missing or unreadable file. Parsing happens first, so usage errors and help never touch the file
 * system. The JSON is read fresh on each call, and the only state kept is the root path and a
 * private mapper copy.
 */
package com.quameno.smarttrade.pipeline;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

public class OperationalPipelineStatusCommand {

    /**
     * Exit codes: 0 for a rendered status or help, 1 when the file is absent or unreadable, and 2
     * for argument errors.
     */
    static final int EXIT_SUCCESS = 0;
    static final int EXIT_FAILURE = 1;
    static final int EXIT_USAGE = 2;

    private static final String COMMAND = "stb pipeline status";

    /**
     * Base directory under which latest/pipeline-result.json is resolved on every call.
     */
    private final Path operationalRoot;
    private final ObjectMapper objectMapper;

    /**
     * The default root is relative to the process working directory.
     */
    public OperationalPipelineStatusCommand() {
        this(Path.of("data", "operational"), new ObjectMapper().findAndRegisterModules());
    }

    public OperationalPipelineStatusCommand(Path operationalRoot, ObjectMapper objectMapper) {
        this.operationalRoot = Objects.requireNonNull(operationalRoot, "operationalRoot");
        // The mapper is copied before modules are registered, so the caller's mapper is left
        // unchanged.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper")
                .copy()
                .findAndRegisterModules();
    }

    public OperationalPipelineStatusResult status(String[] args) {
        ParseResult parseResult = parse(args == null ? new String[0] : args);
        if (!parseResult.valid()) {
            return new OperationalPipelineStatusResult(
                    EXIT_USAGE,
                    "",
                    parseResult.message() + System.lineSeparator() + usage(),
                    ""
            );
        }
        if (parseResult.help()) {
            return new OperationalPipelineStatusResult(EXIT_SUCCESS, usage(), "", "");
        }

        // A directory or an absent file at this path counts as not found: the result has exit code
        // 1 and an empty stdout.
        Path pipelineResultPath = operationalRoot.resolve("latest").resolve("pipeline-result.json");
        if (!Files.isRegularFile(pipelineResultPath)) {
            return new OperationalPipelineStatusResult(
                    EXIT_FAILURE,
                    "",
                    "No latest operational pipeline status found at " + pipelineResultPath + System.lineSeparator(),
                    ""
            );
        }

        try {
            // Jackson reports malformed JSON as an IOException subtype, so a corrupt file lands in
            // the catch below rather than escaping.
            JsonNode pipelineResult = objectMapper.readTree(pipelineResultPath.toFile());
            // The run id is returned separately so callers need not parse stdout; it is empty when
            // the field is missing or null.
            String runId = text(pipelineResult, "runId");
            return new OperationalPipelineStatusResult(EXIT_SUCCESS, render(pipelineResult), "", runId);
        } catch (IOException exception) {
            return new OperationalPipelineStatusResult(
                    EXIT_FAILURE,
                    "",
                    "Unable to read latest operational pipeline status: " + exception.getMessage() + System.lineSeparator(),
                    ""
            );
        }
    }

    /**
     * Fields absent from the JSON still get their label line, with nothing after it, so the report
     * always has the same shape.
     */
    private String render(JsonNode pipelineResult) {
        String line = System.lineSeparator();
        StringBuilder output = new StringBuilder();
        output.append("Latest Operational Pipeline Status").append(line);
        output.append(line);
        output.append("Run: ").append(text(pipelineResult, "runId")).append(line);
        output.append("Strategy: ").append(text(pipelineResult, "strategyId")).append(line);
        output.append("Market: ").append(text(pipelineResult, "symbol"))
                .append(" / ")
                .append(text(pipelineResult, "timeframe"))
                .append(line);
        output.append("Pipeline: ").append(text(pipelineResult, "pipelineStatus")).append(line);
        output.append("Readiness: ").append(text(pipelineResult, "readinessStatus")).append(line);
        output.append("Sandbox: ").append(text(pipelineResult, "sandboxStatus")).append(line);
        output.append("Execution: ").append(text(pipelineResult, "executionId")).append(line);
        output.append("Next Step: ").append(text(pipelineResult, "recommendedNextStep")).append(line);
        output.append(line);
        // Safety flags go through boolText, so a real JSON boolean prints as true or false and any
        // other value prints as raw text.
        output.append("Safety:").append(line);
        output.append("sandbox=").append(boolText(pipelineResult, "sandbox")).append(line);
        output.append("live=").append(boolText(pipelineResult, "live")).append(line);
        output.append("orderSent=").append(boolText(pipelineResult, "orderSent")).append(line);
        output.append("exchangeAdapterInvoked=").append(boolText(pipelineResult, "exchangeAdapterInvoked")).append(line);
        return output.toString();
    }

    /**
     * Accepted forms are "--help", "pipeline status" and "pipeline status --help". For example,
     * "pipeline status --latest" fails with "Unknown option: --latest", and "pipeline" alone fails
     * as an unexpected command.
     */
    private ParseResult parse(String[] args) {
        if (args.length == 0) {
            return ParseResult.invalidResult("Missing command: " + COMMAND);
        }
        if (args.length == 1 && "--help".equals(args[0])) {
            return ParseResult.helpResult();
        }
        if (args.length < 2 || !"pipeline".equals(args[0]) || !"status".equals(args[1])) {
            return ParseResult.invalidResult("Expected command: " + COMMAND);
        }
        if (args.length == 3 && "--help".equals(args[2])) {
            return ParseResult.helpResult();
        }
        if (args.length > 2) {
            return ParseResult.invalidResult("Unknown option: " + args[2]);
        }
        return ParseResult.validResult();
    }

    private String usage() {
        return String.join(System.lineSeparator(),
                "Usage:",
                "  stb pipeline status",
                "",
                "Status reads data/operational/latest/pipeline-result.json only.",
                "It does not re-run the pipeline or modify artifacts."
        ) + System.lineSeparator();
    }

    /**
     * Missing and null both become an empty string. Strings are returned unquoted, and other nodes
     * are returned in their JSON form, so the number 42 gives 42 and an object gives its JSON
     * text.
     */
    private String text(JsonNode root, String field) {
        JsonNode value = root.path(field);
        if (value.isMissingNode() || value.isNull()) {
            return "";
        }
        return value.isTextual() ? value.asText() : value.toString();
    }

    /**
     * The string "false" is not a JSON boolean, so it passes through text unchanged rather than
     * being normalised.
     */
    private String boolText(JsonNode root, String field) {
        JsonNode value = root.path(field);
        return value.isBoolean() ? Boolean.toString(value.asBoolean()) : text(root, field);
    }

    /**
     * Help results are also marked valid, so status must test valid before help.
     */
    private record ParseResult(boolean valid, boolean help, String message) {
        static ParseResult validResult() {
            return new ParseResult(true, false, "");
        }

        static ParseResult invalidResult(String message) {
            return new ParseResult(false, false, message);
        }

        static ParseResult helpResult() {
            return new ParseResult(true, true, "");
        }
    }
}
