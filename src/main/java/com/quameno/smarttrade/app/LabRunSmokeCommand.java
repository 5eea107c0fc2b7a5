/*
 * Runs a synthetic lab run that never starts replay. Options come from system properties,
 * environment variables and --key=value arguments, with later sources overriding earlier ones, and
 * are gathered into a LabRunContext. A LabRunControl, built over that context and a
 * LabRunCheckpointWriter, receives three progress updates and then one summary, in a fixed order.
 * The command then prints the run id and the progress, summary, events and latest-status paths as
 * key=value lines. Any exception becomes a one-line message on the error stream and exit code 1.
 */
package com.quameno.smarttrade.app;

import com.quameno.smarttrade.lab.run.LabRunCheckpointWriter;
import com.quameno.smarttrade.lab.run.LabRunContext;
import com.quameno.smarttrade.lab.run.LabRunControl;
import com.quameno.smarttrade.lab.run.LabRunStatus;

import java.io.PrintStream;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class LabRunSmokeCommand {
    /**
     * The lab-specific property and variable names are looked up before the generic ones in parse,
     * so they win when both are set.
     */
    static final String STRATEGY_PROPERTY = "smarttrade.lab.strategyId";
    static final String SCENARIO_PROPERTY = "smarttrade.lab.scenario";
    static final String STRATEGY_ENV = "SMARTTRADE_LAB_STRATEGY_ID";
    static final String SCENARIO_ENV = "SMARTTRADE_LAB_SCENARIO";

    private static final Path DEFAULT_VALIDATION_ROOT = Path.of("data/validations");
    private static final String DEFAULT_STRATEGY_ID = "sell-5m-vwap-guard";
    private static final String DEFAULT_SCENARIO = "lab-run-smoke";

    /**
     * System.exit is called only for a non-zero code, so a successful run ends by returning
     * normally from main.
     */
    public static void main(String[] args) {
        int exitCode = new LabRunSmokeCommand().run(args, System.out, System.err);
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    /**
     * The output streams are parameters, so callers can capture the report lines and the error
     * line. Returns 0 on success and 1 when any step throws, option parsing included.
     */
    int run(String[] args, PrintStream out, PrintStream err) {
        try {
            CommandOptions options = CommandOptions.parse(args);
            // One timestamp serves as both the context start time and the time of the first
            // progress update, so the two agree exactly.
            Instant startedAt = Instant.now();
            // The validation directory is the root resolved by the strategy id: with the default
            // root and strategy it is data/validations/sell-5m-vwap-guard.
            LabRunContext context = new LabRunContext(
                    options.runId(),
                    options.strategyId(),
                    options.scenario(),
                    startedAt,
                    options.historyPath(),
                    options.reportDir(),
                    options.validationRoot().resolve(options.strategyId()),
                    options.maxTrades(),
                    metadata()
            );
            LabRunCheckpointWriter writer = new LabRunCheckpointWriter();
            LabRunControl control = new LabRunControl(context, writer);
            // Order matters: two RUNNING updates come before the COMPLETED one, and the first
            // numeric argument steps 0, 25, 50. The summary comes last and repeats the final 50
            // and 0.
            control.progress(LabRunStatus.RUNNING, 0L, 0L, 0L, 0L, "bootstrap", "Lab run smoke command started; replay legacy was not invoked.", startedAt);
            control.progress(LabRunStatus.RUNNING, 25L, 0L, 3L, 1L, "checkpoint-simulation", "Synthetic lab checkpoint written to prove progressive Data Pack status.", Instant.now());
            control.progress(LabRunStatus.COMPLETED, 50L, 0L, 5L, 2L, "completed", "Smoke run completed without replay, executor, paper or live startup.", Instant.now());
            control.summary(LabRunStatus.COMPLETED, 50L, 0L, "SMOKE_OK", "Lab run control infrastructure wrote progress, latest status and summary.", Instant.now());

            out.println("labRun.status=COMPLETED");
            out.println("labRun.runId=" + context.runId());
            out.println("labRun.strategyId=" + context.strategyId());
            out.println("labRun.scenario=" + context.scenario());
            // These file names are typed here independently of the writer, so renaming files
            // inside the writer would not change what is printed.
            out.println("labRun.progressPath=" + writer.runDir(context).resolve("progress.json"));
            out.println("labRun.summaryPath=" + writer.runDir(context).resolve("summary.json"));
            out.println("labRun.eventsPath=" + writer.eventPath(context));
            out.println("labRun.latestPath=" + context.validationDir().resolve("latest-run-status.json"));
            return 0;
        } catch (Exception exception) {
            err.println("Lab run smoke failed: " + exception.getMessage());
            return 1;
        }
    }

    /**
     * A new insertion-ordered map is built on each call; its false flags record that no replay,
     * executor, paper or live session was started.
     */
    private static Map<String, Object> metadata() {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("source", "lab-run-smoke-command");
        metadata.put("replayInvoked", false);
        metadata.put("executorInvoked", false);
        metadata.put("paperOrLiveStarted", false);
        return metadata;
    }

    private record CommandOptions(
            String strategyId,
            String scenario,
            String runId,
            Path historyPath,
            Path reportDir,
            Path validationRoot,
            int maxTrades
    ) {
        /**
         * Precedence, lowest to highest, is: built-in default, generic environment variable,
         * generic property, lab environment variable, lab property, then a --key=value argument.
         */
        static CommandOptions parse(String[] args) {
            String strategyId = firstNonBlank(
                    System.getProperty(STRATEGY_PROPERTY),
                    System.getenv(STRATEGY_ENV),
                    System.getProperty("smarttrade.strategyId"),
                    System.getenv("SMARTTRADE_STRATEGY_ID"),
                    DEFAULT_STRATEGY_ID
            );
            String scenario = firstNonBlank(
                    System.getProperty(SCENARIO_PROPERTY),
                    System.getenv(SCENARIO_ENV),
                    System.getenv("SCENARIO"),
                    DEFAULT_SCENARIO
            );
            // The id is generated before the arguments are read, so a --runId= argument replaces
            // it.
            String runId = defaultRunId();
            Path historyPath = Path.of(System.getenv().getOrDefault("HISTORY", ""));
            Path reportDir = Path.of(System.getenv().getOrDefault("REPORT_DIR", "data/reports/lab-run-smoke"));
            Path validationRoot = DEFAULT_VALIDATION_ROOT;
            // A non-numeric MAX_TRADES makes Integer.parseInt throw, and run reports that as exit
            // code 1.
            int maxTrades = intValue(System.getenv("MAX_TRADES"), 0);
            if (args != null) {
                // Arguments are matched by prefix and applied in order, so a repeated option keeps
                // its last value: --scenario=a --scenario=b gives b.
                for (String arg : args) {
                    if (arg == null || arg.isBlank()) {
                        continue;
                    }
                    if (arg.startsWith("--strategyId=")) {
                        strategyId = arg.substring("--strategyId=".length());
                    } else if (arg.startsWith("--scenario=")) {
                        scenario = arg.substring("--scenario=".length());
                    } else if (arg.startsWith("--runId=")) {
                        runId = arg.substring("--runId=".length());
                    } else if (arg.startsWith("--history=")) {
                        historyPath = Path.of(arg.substring("--history=".length()));
                    } else if (arg.startsWith("--reportDir=")) {
                        reportDir = Path.of(arg.substring("--reportDir=".length()));
                    } else if (arg.startsWith("--validationRoot=")) {
                        validationRoot = Path.of(arg.substring("--validationRoot=".length()));
                    } else if (arg.startsWith("--maxTrades=")) {
                        // An empty value keeps the current count: MAX_TRADES=7 with --maxTrades=
                        // leaves maxTrades at 7.
                        maxTrades = intValue(arg.substring("--maxTrades=".length()), maxTrades);
                    } else {
                        throw new IllegalArgumentException("Unknown argument: " + arg);
                    }
                }
            }
            // Both lookups end in a non-blank default, so these checks fail only on an explicit
            // blank argument such as --strategyId= or --scenario=.
            if (strategyId == null || strategyId.isBlank()) {
                throw new IllegalArgumentException("strategyId must not be blank");
            }
            if (scenario == null || scenario.isBlank()) {
                throw new IllegalArgumentException("scenario must not be blank");
            }
            return new CommandOptions(strategyId, scenario, runId, historyPath, reportDir, validationRoot, maxTrades);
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
         * Colons and dots are removed from the ISO-8601 instant and its letters are lowercased. A
         * random UUID is then appended, so two runs in the same instant still get different ids.
         */
        private static String defaultRunId() {
            String timestamp = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
                    .replace(":", "")
                    .replace(".", "")
                    .toLowerCase(Locale.ROOT);
            return "lab-smoke-" + timestamp + "-" + UUID.randomUUID();
        }

        /**
         * Missing or blank text yields the fallback. Anything else goes to Integer.parseInt, which
         * throws for non-numeric or out-of-range text.
         */
        private static int intValue(String value, int fallback) {
            if (value == null || value.isBlank()) {
                return fallback;
            }
            return Integer.parseInt(value);
        }
    }
}
