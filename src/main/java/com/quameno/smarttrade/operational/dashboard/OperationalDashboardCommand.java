/*
 * Command-line entry point for the dashboard that only reads stored artifacts. dashboard parses
 * the arguments, then uses Jackson to load timeline.json and metrics.json (both required) and
 * alerts.json (optional) from one directory. It builds a request, renders it and returns the exit
 * code, stdout and stderr as a result instead of printing or exiting. Usage errors return 2,
 * missing or unreadable files and rejected input return 1, and success and help return 0.
 */
package com.quameno.smarttrade.operational.dashboard;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.operational.alert.OperationalAlertArtifact;
import com.quameno.smarttrade.operational.metrics.OperationalMetricsArtifact;
import com.quameno.smarttrade.operational.timeline.OperationalTimelineArtifact;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

public class OperationalDashboardCommand {

    static final int EXIT_SUCCESS = 0;
    static final int EXIT_FAILURE = 1;
    static final int EXIT_USAGE = 2;
    private static final String COMMAND = "stb operational dashboard";

    /**
     * Directory holding the three artifact files; the default constructor uses
     * data/operational/intelligence/latest relative to the working directory.
     */
    private final Path intelligenceRoot;
    private final ObjectMapper objectMapper;
    private final OperationalDashboard dashboard;

    public OperationalDashboardCommand() {
        this(
                Path.of("data", "operational", "intelligence", "latest"),
                new ObjectMapper().findAndRegisterModules(),
                new OperationalDashboard()
        );
    }

    public OperationalDashboardCommand(
            Path intelligenceRoot,
            ObjectMapper objectMapper
    ) {
        this(
                intelligenceRoot,
                objectMapper,
                new OperationalDashboard()
        );
    }

    public OperationalDashboardCommand(
            Path intelligenceRoot,
            ObjectMapper objectMapper,
            OperationalDashboard dashboard
    ) {
        this.intelligenceRoot = Objects.requireNonNull(intelligenceRoot, "intelligenceRoot");
        // The supplied mapper is copied before modules are registered, so modules found on the
        // classpath are added only to the copy and the caller's mapper is left unchanged.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper")
                .copy()
                .findAndRegisterModules();
        this.dashboard = Objects.requireNonNull(dashboard, "dashboard");
    }

    public OperationalDashboardResult dashboard(String[] args) {
        // A null argument array is treated as empty, which parse reports as a missing command.
        ParseResult parseResult = parse(args == null ? new String[0] : args);
        // Invalid arguments put the message and the usage text on stderr and leave stdout empty.
        // Help is checked after validity because helpResult is marked valid.
        if (!parseResult.valid()) {
            return new OperationalDashboardResult(
                    EXIT_USAGE,
                    "",
                    parseResult.message() + System.lineSeparator() + usage()
            );
        }
        if (parseResult.help()) {
            return new OperationalDashboardResult(EXIT_SUCCESS, usage(), "");
        }

        Path timelinePath = intelligenceRoot.resolve("timeline.json");
        Path metricsPath = intelligenceRoot.resolve("metrics.json");
        Path alertsPath = intelligenceRoot.resolve("alerts.json");
        // Only timeline and metrics are required; a missing alerts file yields an empty alert
        // list. isRegularFile is also false when a directory sits at that path.
        if (!Files.isRegularFile(timelinePath)) {
            return missing("timeline", timelinePath);
        }
        if (!Files.isRegularFile(metricsPath)) {
            return missing("metrics", metricsPath);
        }

        try {
            OperationalTimelineArtifact timeline = objectMapper.readValue(
                    timelinePath.toFile(),
                    OperationalTimelineArtifact.class
            );
            OperationalMetricsArtifact metrics = objectMapper.readValue(
                    metricsPath.toFile(),
                    OperationalMetricsArtifact.class
            );
            // The anonymous TypeReference keeps the list's element type, so Jackson builds
            // OperationalAlertArtifact records.
            List<OperationalAlertArtifact> alerts = Files.isRegularFile(alertsPath)
                    ? objectMapper.readValue(alertsPath.toFile(), new TypeReference<List<OperationalAlertArtifact>>() {
            })
                    : List.of();
            OperationalDashboardView view = dashboard.render(
                    new OperationalDashboardRequest(timeline, metrics, alerts)
            );
            return new OperationalDashboardResult(EXIT_SUCCESS, view.content(), "");
        } catch (IOException exception) {
            // Read failures, including malformed JSON, are reported on stderr with exit code 1.
            return new OperationalDashboardResult(
                    EXIT_FAILURE,
                    "",
                    "Unable to read operational dashboard artifacts: " + exception.getMessage()
                            + System.lineSeparator()
            );
        } catch (IllegalArgumentException exception) {
            // Reached when OperationalDashboardRequest rejects a timelineId mismatch or another
            // constructor throws IllegalArgumentException; only the exception message goes to
            // stderr.
            return new OperationalDashboardResult(
                    EXIT_FAILURE,
                    "",
                    "Unable to build operational dashboard: " + exception.getMessage()
                            + System.lineSeparator()
            );
        }
    }

    private OperationalDashboardResult missing(String artifact, Path path) {
        return new OperationalDashboardResult(
                EXIT_FAILURE,
                "",
                "No latest operational " + artifact + " artifact found at " + path + System.lineSeparator()
        );
    }

    /**
     * Accepts exactly "operational dashboard", "operational dashboard --help" or a lone "--help".
     * For example, ["operational","dashboard","a","b"] gives "Unknown option: a" and ["dashboard"]
     * gives "Expected command"; the leading "stb" in COMMAND is not expected in args.
     */
    private ParseResult parse(String[] args) {
        if (args.length == 0) {
            return ParseResult.invalidResult("Missing command: " + COMMAND);
        }
        if (args.length == 1 && "--help".equals(args[0])) {
            return ParseResult.helpResult();
        }
        if (args.length >= 2 && "operational".equals(args[0]) && "dashboard".equals(args[1])) {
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

    /**
     * The usage text names the default directory literally, even when a different intelligenceRoot
     * was injected.
     */
    private String usage() {
        return String.join(
                System.lineSeparator(),
                "Usage:",
                "  " + COMMAND,
                "",
                "Dashboard reads data/operational/intelligence/latest/timeline.json, metrics.json and alerts.json.",
                "It does not create timelines, recalculate metrics, generate alerts or modify artifacts."
        ) + System.lineSeparator();
    }

    /**
     * help implies valid, and message is non-empty only for invalid results.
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
