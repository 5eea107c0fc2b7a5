/*
 * Command-line entry point that gathers strategy and path settings from system properties,
 * environment variables and --name=value arguments, then picks the JSON reports to review. It
 * hands those reports to LegacyReportEvidenceAggregator and prints the resulting promotion review
 * as plain text. Control runs from run through CommandOptions.parse, resolveReportPaths, the
 * aggregator and printReview, and any exception along the way becomes one error line and exit code
 * 1. Reports come either from an explicit comma-separated list, checked file by file, or from a
 * directory scan ordered by a fixed set of name rules.
 */
package com.quameno.smarttrade.app;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.quameno.smarttrade.lab.artifact.PromotionReviewArtifact;
import com.quameno.smarttrade.lab.artifact.legacy.LegacyReportEvidenceAggregator;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class LabReviewStrategyPromotionCommand {
    /**
     * Defaults used when no property, variable or argument supplies a value. The paths are
     * relative, so they resolve against the process working directory.
     */
    private static final String DEFAULT_STRATEGY_ID = "sell-5m-vwap-guard";
    private static final Path DEFAULT_VALIDATION_ROOT = Path.of("data/validations");
    private static final Path DEFAULT_EVIDENCE_ROOT = Path.of("data/evidence");
    private static final Path DEFAULT_REPORT_ROOT = Path.of("data/reports");
    private static final Path DEFAULT_STRATEGIES_DIR = Path.of("data/strategies");

    /**
     * Configured once and handed to each aggregator created in run. The package-private
     * constructor lets a caller supply its own mapper.
     */
    private final ObjectMapper objectMapper;

    /**
     * Registers Java time support and turns off numeric timestamps, so date-time values are
     * written as ISO-8601 text rather than epoch numbers.
     */
    public LabReviewStrategyPromotionCommand() {
        this(new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS));
    }

    LabReviewStrategyPromotionCommand(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * System.exit is called only on failure, so a successful run ends normally without forcing the
     * JVM down.
     */
    public static void main(String[] args) {
        int exitCode = new LabReviewStrategyPromotionCommand().run(args, System.out, System.err);
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    /**
     * Returns 0 after printing the review, or 1 after printing the exception message to err. The
     * output streams are parameters, so the command can run without touching System.out. Every
     * failure is caught here rather than thrown, including bad arguments, missing reports and
     * aggregator errors.
     */
    int run(String[] args, PrintStream out, PrintStream err) {
        try {
            CommandOptions options = CommandOptions.parse(args);
            List<Path> reports = resolveReportPaths(options);

            LegacyReportEvidenceAggregator.PromotionReviewAggregationRequest request =
                    new LegacyReportEvidenceAggregator.PromotionReviewAggregationRequest(
                            options.strategyId(),
                            options.runId(),
                            reports,
                            options.validationRoot(),
                            options.evidenceRoot(),
                            options.reportRoot(),
                            options.strategiesDirectory()
                    );

            // A new aggregator is built on every call and shares only the mapper.
            LegacyReportEvidenceAggregator.PromotionReviewAggregationResult result =
                    new LegacyReportEvidenceAggregator(objectMapper).aggregate(request);

            printReview(result, out);
            return 0;
        } catch (Exception exception) {
            err.println("Lab promotion review failed: " + exception.getMessage());
            return 1;
        }
    }

    /**
     * Prints fixed sections in a set order. Metrics are looked up by name, so keys absent from
     * metricsSummary are skipped rather than printed.
     */
    private void printReview(LegacyReportEvidenceAggregator.PromotionReviewAggregationResult result,
                             PrintStream out) {
        PromotionReviewArtifact review = result.promotionReview();

        out.println("=== SMT LAB PROMOTION REVIEW ===");
        out.println();
        out.println("Strategy: " + review.strategyId());
        out.println("Run: " + review.runId());
        out.println("Evidence: " + review.evidenceLevel());
        out.println("Review status: " + review.reviewStatus());
        out.println("Recommended decision: " + review.recommendedDecision());
        out.println("Next action: " + review.recommendedNextAction());
        out.println();

        out.println("Reports used:");
        review.reportsUsed().forEach(path -> out.println("- " + path));
        out.println();

        out.println("Key metrics:");
        // Only these six keys are shown, in this order. Any other entries in metricsSummary are
        // not printed.
        printMetric(out, review.metricsSummary(), "trades");
        printMetric(out, review.metricsSummary(), "netPnl");
        printMetric(out, review.metricsSummary(), "profitFactor");
        printMetric(out, review.metricsSummary(), "feeRatio");
        printMetric(out, review.metricsSummary(), "tradesWithFeeRatioAbove1");
        printMetric(out, review.metricsSummary(), "outlierDependency");
        out.println();

        out.println("Risks:");
        if (review.risks().isEmpty()) {
            out.println("- none detected by aggregator");
        } else {
            review.risks().forEach(risk -> out.println("- " + risk));
        }
        out.println();

        out.println("Artifacts:");
        out.println("- validation: " + result.validationPath());
        out.println("- evidence: " + result.evidencePath());
        out.println("- promotionReview: " + result.promotionReviewPath());
        // The run-specific artifact path may be null, and then its line is left out.
        if (result.promotionReviewRunPath() != null) {
            out.println("- promotionReviewRun: " + result.promotionReviewRunPath());
        }
        out.println();

        out.println("This is NOT automatic approval.");
        out.println("Human review is required.");
        out.println("Runtime remains disabled.");
    }

    /**
     * The test is containsKey rather than a null check on get. A key present with a null value
     * therefore still prints as null, while a missing key prints nothing.
     */
    private void printMetric(PrintStream out, Map<String, Object> metrics, String key) {
        if (metrics.containsKey(key)) {
            out.println("- " + key + ": " + metrics.get(key));
        }
    }

    /**
     * Explicit report paths take precedence: when the list is non-empty, REPORT_DIR is ignored and
     * every listed path must be an existing regular file. The first missing file aborts the run.
     * Without explicit paths, REPORT_DIR must name a directory, and its top-level .json files are
     * filtered by the name rules below.
     */
    private List<Path> resolveReportPaths(CommandOptions options) throws Exception {
        if (!options.reportPaths().isEmpty()) {
            for (Path path : options.reportPaths()) {
                if (!Files.isRegularFile(path)) {
                    throw new IllegalArgumentException("REPORT_PATHS entry not found: " + path);
                }
            }
            return options.reportPaths();
        }

        if (options.reportDir() == null) {
            throw new IllegalArgumentException("REPORT_PATHS or REPORT_DIR must be provided");
        }

        if (!Files.isDirectory(options.reportDir())) {
            throw new IllegalArgumentException("REPORT_DIR not found: " + options.reportDir());
        }

        List<Path> jsonFiles;
        // Files.list is not recursive and must be closed, hence the try-with-resources. Sorting by
        // file name gives a stable order regardless of how the file system lists entries.
        try (Stream<Path> stream = Files.list(options.reportDir())) {
            jsonFiles = stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        }

        // LinkedHashSet keeps each file at the position of its first match and drops later
        // duplicates, so the order of the rules below sets the report order. Example: the sorted
        // list audit-run.json, shadow-latest.json, x-comparison.json yields shadow-latest.json,
        // x-comparison.json, audit-run.json. The shadow rule adds nothing because
        // shadow-latest.json is already in.
        Set<Path> selected = new LinkedHashSet<>();

        addMatches(selected, jsonFiles, name -> name.endsWith("-latest.json"));
        addMatches(selected, jsonFiles, name -> "replay-gate-latest.json".equals(name));
        addMatches(selected, jsonFiles, name -> name.contains("comparison"));
        addMatches(selected, jsonFiles, name -> name.contains("shadow"));
        addMatches(selected, jsonFiles, name -> name.contains("walkforward"));
        addMatches(selected, jsonFiles, name -> name.contains("audit"));

        // JSON files whose names match none of the rules are left out. If nothing matches, the run
        // fails even when the directory holds other JSON files.
        if (selected.isEmpty()) {
            throw new IllegalArgumentException("No promotion review JSON reports found in REPORT_DIR: " + options.reportDir());
        }

        // Returns an unmodifiable copy that keeps the insertion order.
        return List.copyOf(selected);
    }

    /**
     * Tests the predicate against the bare file name, never the full path, and appends matches in
     * the sorted order of files.
     */
    private void addMatches(Set<Path> selected,
                            List<Path> files,
                            Predicate<String> predicate) {
        files.stream()
                .filter(path -> predicate.test(path.getFileName().toString()))
                .forEach(selected::add);
    }

    /**
     * Resolved settings for one run. reportPaths is never null and is empty when unset, while
     * reportDir is null when no source gives one.
     */
    private record CommandOptions(
            String strategyId,
            String runId,
            List<Path> reportPaths,
            Path reportDir,
            Path validationRoot,
            Path evidenceRoot,
            Path reportRoot,
            Path strategiesDirectory
    ) {
        /**
         * Each setting starts from the first non-blank source, in the order system property,
         * environment variable, then default. A --name=value argument then overrides it, and the
         * last occurrence wins. Example: SMARTTRADE_STRATEGY_ID=a with --strategyId=b gives b.
         * Arguments match by prefix only, so a value may be empty, which is why strategyId is
         * checked after the loop. An unrecognised argument throws.
         */
        static CommandOptions parse(String[] args) {
            String strategyId = firstNonBlank(
                    System.getProperty("smarttrade.lab.strategyId"),
                    System.getenv("SMARTTRADE_LAB_STRATEGY_ID"),
                    System.getProperty("smarttrade.strategyId"),
                    System.getenv("SMARTTRADE_STRATEGY_ID"),
                    DEFAULT_STRATEGY_ID
            );

            // The trailing empty string keeps runId non-null when no source sets it.
            String runId = firstNonBlank(
                    System.getProperty("smarttrade.lab.runId"),
                    System.getenv("SMARTTRADE_LAB_RUN_ID"),
                    System.getenv("RUN_ID"),
                    ""
            );

            // There is no default here: an empty list tells resolveReportPaths to scan REPORT_DIR
            // instead.
            List<Path> reportPaths = splitPaths(firstNonBlank(
                    System.getProperty("smarttrade.lab.reportPaths"),
                    System.getenv("REPORT_PATHS")
            ));

            Path reportDir = path(firstNonBlank(
                    System.getProperty("smarttrade.lab.reportDir"),
                    System.getenv("REPORT_DIR")
            ));

            // The root directories can be set only by environment variables and arguments; no
            // system properties are read for them.
            Path validationRoot = path(firstNonBlank(
                    System.getenv("VALIDATION_ROOT"),
                    DEFAULT_VALIDATION_ROOT.toString()
            ));

            Path evidenceRoot = path(firstNonBlank(
                    System.getenv("EVIDENCE_ROOT"),
                    DEFAULT_EVIDENCE_ROOT.toString()
            ));

            Path reportRoot = path(firstNonBlank(
                    System.getenv("REPORT_ROOT"),
                    DEFAULT_REPORT_ROOT.toString()
            ));

            Path strategiesDirectory = path(firstNonBlank(
                    System.getenv("STRATEGIES_DIR"),
                    DEFAULT_STRATEGIES_DIR.toString()
            ));

            if (args != null) {
                for (String arg : args) {
                    if (arg == null || arg.isBlank()) {
                        continue;
                    }
                    if (arg.startsWith("--strategyId=")) {
                        strategyId = arg.substring("--strategyId=".length());
                    } else if (arg.startsWith("--runId=")) {
                        runId = arg.substring("--runId=".length());
                    } else if (arg.startsWith("--reportPaths=")) {
                        reportPaths = splitPaths(arg.substring("--reportPaths=".length()));
                    } else if (arg.startsWith("--reportDir=")) {
                        // Unlike the property and variable path, an empty --reportDir= value
                        // becomes Path.of("") rather than null.
                        reportDir = Path.of(arg.substring("--reportDir=".length()));
                    } else if (arg.startsWith("--validationRoot=")) {
                        validationRoot = Path.of(arg.substring("--validationRoot=".length()));
                    } else if (arg.startsWith("--evidenceRoot=")) {
                        evidenceRoot = Path.of(arg.substring("--evidenceRoot=".length()));
                    } else if (arg.startsWith("--reportRoot=")) {
                        reportRoot = Path.of(arg.substring("--reportRoot=".length()));
                    } else if (arg.startsWith("--strategiesDirectory=")) {
                        strategiesDirectory = Path.of(arg.substring("--strategiesDirectory=".length()));
                    } else {
                        throw new IllegalArgumentException("Unknown argument: " + arg);
                    }
                }
            }

            if (strategyId == null || strategyId.isBlank()) {
                throw new IllegalArgumentException("strategyId must not be blank");
            }

            return new CommandOptions(
                    strategyId,
                    runId,
                    reportPaths,
                    reportDir,
                    validationRoot,
                    evidenceRoot,
                    reportRoot,
                    strategiesDirectory
            );
        }

        /**
         * Returns null when every value is null or blank. Callers either pass a non-blank default
         * last or must handle null.
         */
        private static String firstNonBlank(String... values) {
            for (String value : values) {
                if (value != null && !value.isBlank()) {
                    return value;
                }
            }
            return null;
        }

        private static Path path(String value) {
            if (value == null || value.isBlank()) {
                return null;
            }
            return Path.of(value);
        }

        /**
         * Splits on commas, drops blank items and trims the rest. Example: " a.json, ,b.json "
         * gives [a.json, b.json]. The returned list is unmodifiable.
         */
        private static List<Path> splitPaths(String value) {
            if (value == null || value.isBlank()) {
                return List.of();
            }
            List<Path> paths = new ArrayList<>();
            for (String item : value.split(",")) {
                if (!item.isBlank()) {
                    paths.add(Path.of(item.trim()));
                }
            }
            return List.copyOf(paths);
        }
    }
}
