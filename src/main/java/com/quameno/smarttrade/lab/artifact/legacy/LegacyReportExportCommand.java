/*
 * Command-line entry point that reads options from system properties, environment variables and
 * --key=value arguments, picks one legacy JSON report, and passes a LegacyReportReference to
 * LegacyReportArtifactExporter. Parsing comes first, then report resolution, then export. All
 * three run inside one try block, so any failure becomes a single error line and exit code 1. On
 * success it prints key=value lines with the chosen report, the paths returned by the exporter,
 * the evidence level and the validation status.
 */
package com.quameno.smarttrade.lab.artifact.legacy;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class LegacyReportExportCommand {
    private static final String DEFAULT_STRATEGY_ID = "sell-5m-vwap-guard";
    private static final Path DEFAULT_VALIDATION_ROOT = Path.of("data/validations");
    private static final Path DEFAULT_EVIDENCE_ROOT = Path.of("data/evidence");
    private static final Path DEFAULT_REPLAY_APPROVAL = Path.of("data/reports/replay-approval-latest.json");

    /**
     * System.exit is called only for a failure code, so a successful run ends by returning from
     * main.
     */
    public static void main(String[] args) {
        int exitCode = new LegacyReportExportCommand().run(args, System.out, System.err);
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    /**
     * Takes the streams as parameters and returns the exit code rather than exiting, which leaves
     * the exit decision to main. Nothing is written to out on failure, because every out line
     * comes after export returns.
     */
    int run(String[] args, PrintStream out, PrintStream err) {
        try {
            CommandOptions options = CommandOptions.parse(args);
            Path reportPath = resolveReportPath(options);
            LegacyReportReference reference = new LegacyReportReference(
                    options.strategyId(),
                    options.runId(),
                    reportPath,
                    options.validationRoot(),
                    options.evidenceRoot(),
                    options.replayApprovalPath()
            );
            LegacyReportArtifactExporter.LegacyReportExportResult result = new LegacyReportArtifactExporter()
                    .export(reference);
            out.println("legacyReportExport.status=GENERATED");
            out.println("legacyReportExport.strategyId=" + options.strategyId());
            out.println("legacyReportExport.runId=" + options.runId());
            out.println("legacyReportExport.reportPath=" + reportPath);
            out.println("legacyReportExport.validationPath=" + result.validationPath());
            out.println("legacyReportExport.evidencePath=" + result.evidencePath());
            out.println("legacyReportExport.evidenceLevel=" + result.evidence().evidenceLevel());
            out.println("legacyReportExport.validationStatus=" + result.validation().status());
            return 0;
        } catch (Exception exception) {
            err.println("Legacy report export failed: " + exception.getMessage());
            return 1;
        }
    }

    /**
     * An explicit report path wins over a directory and must name an existing regular file.
     * Otherwise the directory must exist and is searched one level deep. Throws
     * IllegalArgumentException when neither option is set or when no file matches.
     */
    private Path resolveReportPath(CommandOptions options) throws Exception {
        if (options.reportPath() != null) {
            if (!Files.isRegularFile(options.reportPath())) {
                throw new IllegalArgumentException("REPORT_PATH not found: " + options.reportPath());
            }
            return options.reportPath();
        }
        if (options.reportDir() == null) {
            throw new IllegalArgumentException("REPORT_PATH or REPORT_DIR must be provided");
        }
        if (!Files.isDirectory(options.reportDir())) {
            throw new IllegalArgumentException("REPORT_DIR not found: " + options.reportDir());
        }
        List<Path> jsonFiles;
        // Files.list keeps a directory handle open, so the stream is closed with
        // try-with-resources. Sorting by file name gives choose a fixed order to take the last
        // match from.
        try (Stream<Path> stream = Files.list(options.reportDir())) {
            jsonFiles = stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        }
        // Three tiers are tried in turn, and each takes its last match by name: first any
        // *-latest.json other than replay-gate-latest.json and replay-approval-latest.json, then
        // replay-gate-latest.json, then any
        // paper-test-* file. With a-latest.json, b-latest.json and replay-gate-latest.json the
        // result is b-latest.json. With only paper-test-10.json and paper-test-2.json it is
        // paper-test-2.json, because name order puts '2' after '1'.
        return choose(jsonFiles, path -> {
            String name = path.getFileName().toString();
            return name.endsWith("-latest.json") && !"replay-gate-latest.json".equals(name)
                    && !"replay-approval-latest.json".equals(name);
        }).or(() -> choose(jsonFiles, path -> "replay-gate-latest.json".equals(path.getFileName().toString())))
                .or(() -> choose(jsonFiles, path -> path.getFileName().toString().startsWith("paper-test-")))
                .orElseThrow(() -> new IllegalArgumentException("No legacy JSON report found in REPORT_DIR: " + options.reportDir()));
    }

    /**
     * Returns the last element the predicate accepts, which relies on the caller's sort order. An
     * empty or fully rejected list gives an empty Optional, so resolveReportPath moves on to the
     * next tier.
     */
    private Optional<Path> choose(List<Path> files, Predicate<Path> predicate) {
        return files.stream()
                .filter(predicate)
                .reduce((first, second) -> second);
    }

    /**
     * reportPath and reportDir may be null. The three roots always hold a path because their
     * defaults are non-blank.
     */
    private record CommandOptions(
            String strategyId,
            String runId,
            Path reportPath,
            Path reportDir,
            Path validationRoot,
            Path evidenceRoot,
            Path replayApprovalPath
    ) {
        /**
         * Precedence is argument, then system property, then environment variable, then default.
         * The validation, evidence and replay-approval roots consult only environment variables
         * before their defaults. Arguments are applied in order, so a repeated flag keeps its last
         * value.
         */
        static CommandOptions parse(String[] args) {
            String strategyId = firstNonBlank(
                    System.getProperty("smarttrade.lab.strategyId"),
                    System.getenv("SMARTTRADE_LAB_STRATEGY_ID"),
                    System.getProperty("smarttrade.strategyId"),
                    System.getenv("SMARTTRADE_STRATEGY_ID"),
                    DEFAULT_STRATEGY_ID
            );
            // firstNonBlank skips blank values, including the trailing empty string, so runId
            // stays null unless some source supplies one.
            String runId = firstNonBlank(System.getProperty("smarttrade.lab.runId"), System.getenv("SMARTTRADE_LAB_RUN_ID"), System.getenv("RUN_ID"), "");
            Path reportPath = path(firstNonBlank(System.getProperty("smarttrade.lab.reportPath"), System.getenv("REPORT_PATH")));
            Path reportDir = path(firstNonBlank(System.getProperty("smarttrade.lab.reportDir"), System.getenv("REPORT_DIR")));
            Path validationRoot = path(firstNonBlank(System.getenv("VALIDATION_ROOT"), DEFAULT_VALIDATION_ROOT.toString()));
            Path evidenceRoot = path(firstNonBlank(System.getenv("EVIDENCE_ROOT"), DEFAULT_EVIDENCE_ROOT.toString()));
            Path replayApproval = path(firstNonBlank(System.getenv("REPLAY_APPROVAL"), DEFAULT_REPLAY_APPROVAL.toString()));
            if (args != null) {
                for (String arg : args) {
                    if (arg == null || arg.isBlank()) {
                        continue;
                    }
                    if (arg.startsWith("--strategyId=")) {
                        strategyId = arg.substring("--strategyId=".length());
                    } else if (arg.startsWith("--runId=")) {
                        runId = arg.substring("--runId=".length());
                    } else if (arg.startsWith("--reportPath=")) {
                        reportPath = Path.of(arg.substring("--reportPath=".length()));
                    } else if (arg.startsWith("--reportDir=")) {
                        reportDir = Path.of(arg.substring("--reportDir=".length()));
                    } else if (arg.startsWith("--validationRoot=")) {
                        validationRoot = Path.of(arg.substring("--validationRoot=".length()));
                    } else if (arg.startsWith("--evidenceRoot=")) {
                        evidenceRoot = Path.of(arg.substring("--evidenceRoot=".length()));
                    } else if (arg.startsWith("--replayApproval=")) {
                        replayApproval = Path.of(arg.substring("--replayApproval=".length()));
                    } else {
                        // Any argument without a known prefix aborts parsing, and run reports that
                        // as exit code 1.
                        throw new IllegalArgumentException("Unknown argument: " + arg);
                    }
                }
            }
            // Checked after the loop because --strategyId= with nothing after it can replace the
            // default with a blank string.
            if (strategyId == null || strategyId.isBlank()) {
                throw new IllegalArgumentException("strategyId must not be blank");
            }
            return new CommandOptions(strategyId, runId, reportPath, reportDir, validationRoot, evidenceRoot, replayApproval);
        }

        private static String firstNonBlank(String... values) {
            for (String value : values) {
                if (value != null && !value.isBlank()) {
                    return value;
                }
            }
            return null;
        }

        /**
         * Null or blank becomes null, so an unset option stays absent instead of turning into an
         * empty path.
         */
        private static Path path(String value) {
            return value == null || value.isBlank() ? null : Path.of(value);
        }
    }
}
