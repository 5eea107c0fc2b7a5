/*
 * Lists past operational pipeline runs as a fixed-width text table and never writes anything. It
 * reads one pipeline-result.json from each subdirectory of the runs folder under the operational
 * root. list checks the arguments first, then turns each artifact into an
 * OperationalPipelineRunList through readRun and createdAt, sorts the runs newest first and passes
 * them to render. Every outcome, including usage errors and read failures, comes back as an
 * OperationalPipelineListResult with an exit code, stdout and stderr rather than being printed or
 * thrown.
 */
package com.quameno.smarttrade.pipeline;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class OperationalPipelineListCommand {
    static final int EXIT_SUCCESS = 0;
    static final int EXIT_FAILURE = 1;
    static final int EXIT_USAGE = 2;

    private static final String COMMAND = "stb pipeline list";

    private final Path operationalRoot;
    private final ObjectMapper objectMapper;

    public OperationalPipelineListCommand() {
        this(Path.of("data/operational"), new ObjectMapper().findAndRegisterModules());
    }

    public OperationalPipelineListCommand(Path operationalRoot, ObjectMapper objectMapper) {
        this.operationalRoot = Objects.requireNonNull(operationalRoot, "operationalRoot");
        // Works on a copy of the given mapper, so registering modules here leaves the caller's
        // instance unchanged.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper").copy().findAndRegisterModules();
    }

    public OperationalPipelineListResult list(String[] args) {
        // A null argument array is treated as empty, which parse reports as a missing command.
        ParseResult parseResult = parse(args == null ? new String[0] : args);
        if (!parseResult.valid()) {
            return new OperationalPipelineListResult(EXIT_USAGE, "", parseResult.message() + System.lineSeparator() + usage(), 0);
        }
        if (parseResult.help()) {
            return new OperationalPipelineListResult(EXIT_SUCCESS, usage(), "", 0);
        }

        Path runsPath = operationalRoot.resolve("runs");
        // A missing runs folder is not an error: it prints the same empty table as a folder with
        // no readable runs.
        if (!Files.isDirectory(runsPath)) {
            return new OperationalPipelineListResult(EXIT_SUCCESS, emptyOutput(), "", 0);
        }

        // Files.list is not recursive and holds an open directory handle, hence
        // try-with-resources. Plain files directly under runs are dropped by the directory filter.
        try (Stream<Path> paths = Files.list(runsPath)) {
            // Directories without a pipeline-result.json come back from readRun as null and are
            // dropped. reversed applies only to sortKey, so the latest runs come first and runs
            // with equal instants fall back to ascending runId. For example, runs a and b at the
            // same instant list as a, then b.
            List<OperationalPipelineRunList> runs = paths
                    .filter(Files::isDirectory)
                    .map(this::readRun)
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(OperationalPipelineRunList::sortKey)
                            .reversed()
                            .thenComparing(OperationalPipelineRunList::runId))
                    .toList();
            return new OperationalPipelineListResult(EXIT_SUCCESS, render(runs), "", runs.size());
        } catch (IOException | IllegalStateException exception) {
            return new OperationalPipelineListResult(EXIT_FAILURE,
                    "",
                    "Unable to list operational pipeline runs: " + exception.getMessage() + System.lineSeparator(),
                    0);
        }
    }

    private OperationalPipelineRunList readRun(Path runPath) {
        Path pipelineResultPath = runPath.resolve("pipeline-result.json");
        if (!Files.isRegularFile(pipelineResultPath)) {
            return null;
        }

        try {
            // Malformed JSON surfaces from Jackson as an IOException. It is rethrown below as an
            // unchecked exception so it can leave the stream lambda.
            JsonNode pipelineResult = objectMapper.readTree(pipelineResultPath.toFile());
            CreatedAt createdAt = createdAt(pipelineResult, pipelineResultPath);
            // runId falls back to the directory name only when the field is absent or JSON null.
            // An explicit empty string stays empty and renders as a dash.
            return new OperationalPipelineRunList(
                    text(pipelineResult, "runId", runPath.getFileName().toString()),
                    text(pipelineResult, "strategyId"),
                    text(pipelineResult, "symbol"),
                    text(pipelineResult, "timeframe"),
                    text(pipelineResult, "pipelineStatus"),
                    text(pipelineResult, "readinessStatus"),
                    text(pipelineResult, "sandboxStatus"),
                    createdAt.text(),
                    createdAt.instant()
            );
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to read operational run artifact " + pipelineResultPath
                    + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * Prefers the artifact's own createdAt when it parses as an Instant. A blank value, an
     * unparsable one or one with surrounding spaces falls back to the file's last-modified time.
     * Either way the text and the instant describe the same moment, so the displayed column
     * matches the sort order.
     */
    private CreatedAt createdAt(JsonNode pipelineResult, Path pipelineResultPath) throws IOException {
        String declared = text(pipelineResult, "createdAt");
        if (!declared.isBlank()) {
            try {
                Instant instant = Instant.parse(declared);
                return new CreatedAt(declared, instant);
            } catch (DateTimeParseException ignored) {
                // Fall back to the artifact modification time below.
            }
        }
        Instant modifiedAt = Files.getLastModifiedTime(pipelineResultPath).toInstant();
        return new CreatedAt(modifiedAt.toString(), modifiedAt);
    }

    private String render(List<OperationalPipelineRunList> runs) {
        if (runs.isEmpty()) {
            return emptyOutput();
        }
        String line = System.lineSeparator();
        StringBuilder output = new StringBuilder();
        output.append("Operational Pipeline Runs").append(line);
        // Columns are padded but never truncated, so a value longer than its width pushes the rest
        // of that row right. %n ends each row with the platform line separator.
        output.append(String.format("%-36s %-22s %-14s %-14s %-28s %-14s %s%n",
                "RUN ID",
                "STRATEGY",
                "MARKET",
                "STATUS",
                "READINESS",
                "SANDBOX",
                "CREATED AT"));
        for (OperationalPipelineRunList run : runs) {
            output.append(String.format("%-36s %-22s %-14s %-14s %-28s %-14s %s%n",
                    dash(run.runId()),
                    dash(run.strategyId()),
                    dash(market(run)),
                    dash(run.pipelineStatus()),
                    dash(run.readinessStatus()),
                    dash(run.sandboxStatus()),
                    dash(run.createdAt())));
        }
        return output.toString();
    }

    private String emptyOutput() {
        return "Operational Pipeline Runs" + System.lineSeparator()
                + System.lineSeparator()
                + "No operational pipeline runs found." + System.lineSeparator();
    }

    /**
     * Accepts exactly --help, pipeline list, and pipeline list --help. Any other third token is
     * reported as unknown, e.g. pipeline list --json gives Unknown option: --json. A different
     * verb, such as pipeline run, gives Expected command.
     */
    private ParseResult parse(String[] args) {
        if (args.length == 0) {
            return ParseResult.invalidResult("Missing command: " + COMMAND);
        }
        if (args.length == 1 && "--help".equals(args[0])) {
            return ParseResult.helpResult();
        }
        if (args.length >= 2 && "pipeline".equals(args[0]) && "list".equals(args[1])) {
            if (args.length == 3 && "--help".equals(args[2])) {
                return ParseResult.helpResult();
            }
            if (args.length > 2) {
                return ParseResult.invalidResult("Unknown option: " + args[2]);
            }
            return ParseResult.validResult();
        }
        return ParseResult.invalidResult("Expected command: " + COMMAND);
    }

    private String usage() {
        return String.join(System.lineSeparator(),
                "Usage:",
                "  " + COMMAND,
                "",
                "List reads data/operational/runs/*/pipeline-result.json only.",
                "It does not re-run the pipeline or modify artifacts."
        ) + System.lineSeparator();
    }

    /**
     * Joins symbol and timeframe with one space and drops whichever is blank. Symbol ABC with a
     * blank timeframe gives ABC, and both blank gives an empty string that dash shows as a dash.
     */
    private String market(OperationalPipelineRunList run) {
        if (run.symbol().isBlank() && run.timeframe().isBlank()) {
            return "";
        }
        if (run.timeframe().isBlank()) {
            return run.symbol();
        }
        if (run.symbol().isBlank()) {
            return run.timeframe();
        }
        return run.symbol() + " " + run.timeframe();
    }

    private String dash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    private String text(JsonNode root, String field) {
        return text(root, field, "");
    }

    /**
     * path returns a missing node rather than null for an absent field, so both absent and JSON
     * null fields yield the fallback. Text nodes give their raw value. Any other node is rendered
     * in its JSON form: a number 5 becomes 5, and an object keeps its braces.
     */
    private String text(JsonNode root, String field, String fallback) {
        JsonNode value = root.path(field);
        if (value.isMissingNode() || value.isNull()) {
            return fallback == null ? "" : fallback;
        }
        return value.isTextual() ? value.asText() : value.toString();
    }

    private record CreatedAt(String text, Instant instant) {
    }

    /**
     * Help results are marked valid, so list can test validity first and help second.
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
