/*
 * Runs the sandbox pipeline once from the command line, with mode fixed to PAPER, execution mode
 * SANDBOX and live trading off. run parses the pipeline run arguments and loads the strategy
 * descriptor. It then builds one EndToEndSandboxPipelineRequest whose identifiers all derive from
 * a single runId and timestamp, and executes a freshly assembled EndToEndSandboxExecutionPipeline.
 * The result is persisted through OperationalArtifactStore under the operational root and rendered
 * as a text summary. Every component shares the injected clock, so a fixed clock gives repeatable
 * identifiers and timestamps.
 */
package com.quameno.smarttrade.pipeline;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.core.signal.PaperRuntime;
import com.quameno.smarttrade.core.signal.PaperSignalArtifact;
import com.quameno.smarttrade.core.signal.PaperSignalMode;
import com.quameno.smarttrade.core.strategy.TradeSignal;
import com.quameno.smarttrade.core.strategy.TradeSignalAction;
import com.quameno.smarttrade.data.strategy.StrategyDescriptor;
import com.quameno.smarttrade.data.strategy.StrategyDescriptorLoader;
import com.quameno.smarttrade.executor.boundary.BybitExecutorBoundary;
import com.quameno.smarttrade.executor.boundary.ExecutionConfiguration;
import com.quameno.smarttrade.executor.sandbox.BybitExecutorSandbox;
import com.quameno.smarttrade.lab.artifact.LabArtifactWriter;
import com.quameno.smarttrade.lab.artifact.ResearchReportGenerator;
import com.quameno.smarttrade.lab.paper.PaperAutomationRequest;
import com.quameno.smarttrade.lab.paper.PaperAutomationService;
import com.quameno.smarttrade.lab.paper.PaperReadinessEngine;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class OperationalPipelineRunner {
    /**
     * Exit codes: 0 for help or a completed pipeline, 1 for a pipeline that did not complete or a
     * caught exception, and 2 for bad arguments.
     */
    static final int EXIT_SUCCESS = 0;
    static final int EXIT_FAILURE = 1;
    static final int EXIT_USAGE = 2;

    private static final String COMMAND = "stb pipeline run";
    private static final String TARGET_EXCHANGE = "BYBIT";
    private static final String EXECUTION_MODE = "SANDBOX";

    private final ObjectMapper objectMapper;
    private final StrategyDescriptorLoader strategyDescriptorLoader;
    private final Path operationalRoot;
    private final Clock clock;

    public OperationalPipelineRunner() {
        // The loader gets its own default mapper, separate from the one this runner copies.
        this(defaultObjectMapper(), new StrategyDescriptorLoader(defaultObjectMapper()), Path.of("data/operational"), Clock.systemUTC());
    }

    public OperationalPipelineRunner(
            ObjectMapper objectMapper,
            StrategyDescriptorLoader strategyDescriptorLoader,
            Path operationalRoot,
            Clock clock
    ) {
        // Copying first means registering modules here leaves the caller's mapper untouched.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper").copy().findAndRegisterModules();
        this.strategyDescriptorLoader = Objects.requireNonNull(strategyDescriptorLoader, "strategyDescriptorLoader");
        this.operationalRoot = Objects.requireNonNull(operationalRoot, "operationalRoot");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public OperationalPipelineRunnerResult run(String[] args) {
        ParseResult parseResult = parse(args == null ? new String[0] : args);
        if (!parseResult.valid()) {
            // Usage errors return before any descriptor is loaded or any file is written.
            return new OperationalPipelineRunnerResult(EXIT_USAGE, "", parseResult.message() + System.lineSeparator() + usage(), null, null);
        }
        if (parseResult.help()) {
            return new OperationalPipelineRunnerResult(EXIT_SUCCESS, usage(), "", null, null);
        }

        RunnerOptions options = parseResult.options();
        try {
            // Loading comes first, so a missing or unreadable descriptor fails before any pipeline
            // work or persistence.
            StrategyDescriptor descriptor = strategyDescriptorLoader.load(options.strategyPath());
            EndToEndSandboxPipelineResult pipelineResult = pipeline().run(request(options, descriptor));
            // Persistence happens for every pipeline outcome, not only completed ones. It must
            // come before rendering, because the summary prints the run and latest-summary paths
            // it returns.
            OperationalRunDirectory runDirectory = new OperationalArtifactStore(operationalRoot, objectMapper)
                    .persist(pipelineResult, options.symbol(), options.timeframe());
            // Any status other than COMPLETED still yields the full summary on stdout, but with
            // exit code 1.
            int exitCode = pipelineResult.status() == EndToEndSandboxPipelineStatus.COMPLETED ? EXIT_SUCCESS : EXIT_FAILURE;
            return new OperationalPipelineRunnerResult(
                    exitCode,
                    renderOutput(options, pipelineResult, runDirectory),
                    "",
                    pipelineResult,
                    runDirectory
            );
        } catch (IOException | IllegalArgumentException exception) {
            // Only IOException and IllegalArgumentException are turned into exit code 1; other
            // runtime exceptions propagate to the caller. No pipeline result or run directory is
            // attached here.
            return new OperationalPipelineRunnerResult(
                    EXIT_FAILURE,
                    "",
                    "Unable to run operational pipeline: " + exception.getMessage() + System.lineSeparator(),
                    null,
                    null
            );
        }
    }

    /**
     * Builds a new pipeline for each run. One boundary instance goes both to the pipeline and to
     * the sandbox, and lab artifacts are written under the pipeline-artifacts folder of the
     * operational root.
     */
    private EndToEndSandboxExecutionPipeline pipeline() {
        BybitExecutorBoundary boundary = new BybitExecutorBoundary(clock);
        return new EndToEndSandboxExecutionPipeline(
                new PaperAutomationService(
                        new PaperRuntime(clock),
                        new LabArtifactWriter(operationalRoot.resolve("pipeline-artifacts"), objectMapper),
                        new ResearchReportGenerator(),
                        clock
                ),
                new PaperReadinessEngine(clock),
                boundary,
                new BybitExecutorSandbox(boundary, clock)
        );
    }

    private EndToEndSandboxPipelineRequest request(RunnerOptions options, StrategyDescriptor descriptor) {
        // The clock is read once. This instant is reused for the signal, the automation request
        // and the request itself, so all of them carry the same timestamp.
        Instant now = Instant.now(clock);
        // Example: descriptor id ema cross/v1 with the clock at epoch millisecond 1234 gives
        // pipeline-run-ema-cross-v1-1234 and signal id
        // paper-signal-pipeline-run-ema-cross-v1-1234. Run identity therefore rests on the clock's
        // millisecond value.
        String runId = "pipeline-run-" + safeId(descriptor.id()) + "-" + now.toEpochMilli();
        String signalId = "paper-signal-" + runId;
        return new EndToEndSandboxPipelineRequest(
                runId,
                descriptor,
                tradeSignal(descriptor, options, signalId, now),
                executionConfiguration(runId, options),
                paperAutomationRequest(runId, descriptor, options, signalId, now),
                now
        );
    }

    /**
     * The action is always HOLD. The metadata uses Map.of, which is immutable and rejects null
     * values.
     */
    private TradeSignal tradeSignal(StrategyDescriptor descriptor, RunnerOptions options, String signalId, Instant timestamp) {
        return new TradeSignal(
                descriptor.id(),
                options.symbol(),
                options.timeframe(),
                TradeSignalAction.HOLD,
                "Controlled PAPER signal created by Operational Pipeline Runner.",
                "OPERATIONAL_PIPELINE_RUNNER_SIGNAL",
                timestamp,
                Map.of(
                        "signalId", signalId,
                        "mode", "PAPER",
                        "sandbox", true,
                        "live", false
                )
        );
    }

    private ExecutionConfiguration executionConfiguration(String runId, RunnerOptions options) {
        // LinkedHashMap keeps the metadata keys in the order they are put.
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("symbol", options.symbol());
        metadata.put("timeframe", options.timeframe());
        metadata.put("runner", "operational-pipeline-runner");
        metadata.put("mode", "PAPER");
        metadata.put("sandbox", true);
        metadata.put("live", false);
        // Pairs the fixed exchange and SANDBOX constants with an id derived from runId.
        return new ExecutionConfiguration(
                "execution-config-" + runId,
                TARGET_EXCHANGE,
                EXECUTION_MODE,
                false,
                false,
                metadata
        );
    }

    /**
     * Every identifier here is runId with a different prefix, so the automation, workspace,
     * dossier, evidence and run records of one invocation can be matched by that runId. The title
     * is symbol, timeframe and descriptor name joined by spaces.
     */
    private PaperAutomationRequest paperAutomationRequest(
            String runId,
            StrategyDescriptor descriptor,
            RunnerOptions options,
            String signalId,
            Instant timestamp
    ) {
        return new PaperAutomationRequest(
                "automation-" + runId,
                descriptor.id(),
                options.strategyPath().toString(),
                "workspace-" + runId,
                "dossier-" + runId,
                runId,
                "evidence-" + runId,
                timestamp,
                options.symbol() + " " + options.timeframe() + " " + descriptor.name(),
                "Operational Pipeline Runner can execute the local Paper/Sandbox pipeline safely.",
                "Local runner execution with PAPER mode, BYBIT sandbox target and Live disabled.",
                List.of(
                        "strategy=" + descriptor.id(),
                        "symbol=" + options.symbol(),
                        "timeframe=" + options.timeframe(),
                        "mode=PAPER",
                        "exchange=BYBIT",
                        "sandbox=true"
                ),
                List.of(
                        "Human Review remains required before Live.",
                        "Bybit Executor Sandbox is not a real exchange execution."
                ),
                "Inspect Evidence, Research Report, Paper Readiness and Sandbox Execution Result.",
                paperSignal(descriptor, options, signalId, timestamp),
                List.of(
                        options.strategyPath().toString(),
                        "docs/OPERATIONAL_PIPELINE_RUNNER_MVP.md",
                        "docs/END_TO_END_SANDBOX_EXECUTION_PIPELINE.md"
                )
        );
    }

    /**
     * Reuses the signalId placed in the trade signal's metadata, which ties this paper signal to
     * that trade signal.
     */
    private PaperSignalArtifact paperSignal(StrategyDescriptor descriptor, RunnerOptions options, String signalId, Instant timestamp) {
        return new PaperSignalArtifact(
                signalId,
                descriptor.id(),
                options.symbol(),
                options.timeframe(),
                TradeSignalAction.HOLD,
                "paper signal for operational pipeline runner",
                "OPERATIONAL_PIPELINE_RUNNER_PAPER_SIGNAL",
                timestamp,
                PaperSignalMode.PAPER,
                Map.of(
                        "runner", "operational-pipeline-runner",
                        "sandbox", true,
                        "live", false
                )
        );
    }

    /**
     * Fields that may be missing go through text and print n/a when null or blank. Status and
     * paper automation status are appended directly, so a null there prints as null. Evidence
     * shows the path when present, otherwise the evidence id.
     */
    private String renderOutput(
            RunnerOptions options,
            EndToEndSandboxPipelineResult result,
            OperationalRunDirectory runDirectory
    ) {
        String line = System.lineSeparator();
        StringBuilder output = new StringBuilder();
        output.append("Operational Pipeline Runner").append(line);
        output.append("Command: ").append(COMMAND).append(line);
        output.append("Strategy: ").append(result.strategyId()).append(line);
        output.append("Strategy Descriptor: ").append(options.strategyPath()).append(line);
        output.append("Symbol: ").append(options.symbol()).append(line);
        output.append("Timeframe: ").append(options.timeframe()).append(line);
        output.append("Pipeline Status: ").append(result.status()).append(line);
        output.append("Paper Automation Status: ").append(result.paperAutomationStatus()).append(line);
        output.append("Paper Readiness: ").append(text(result.readinessStatus())).append(line);
        output.append("Sandbox Status: ").append(text(result.sandboxStatus())).append(line);
        output.append("Evidence: ").append(text(result.evidencePath(), result.evidenceId())).append(line);
        output.append("Research Report: ").append(text(result.reportPath())).append(line);
        output.append("Run Artifacts: ").append(runDirectory.runPath()).append(line);
        output.append("Latest Summary: ").append(runDirectory.latestSummaryPath()).append(line);
        output.append("Execution: ").append(text(result.executionId())).append(line);
        output.append("Outcome: ").append(text(result.outcomeReason())).append(line);
        output.append("Next Step: ").append(text(result.recommendedNextStep())).append(line);
        output.append("Safety: sandbox=").append(result.sandbox())
                .append(", live=").append(result.live())
                .append(", orderSent=").append(result.orderSent())
                .append(", exchangeAdapterInvoked=").append(result.exchangeAdapterInvoked())
                .append(line);
        return output.toString();
    }

    /**
     * Accepts --help, pipeline run --help, or pipeline run followed by the three options in any
     * order, each written as --name=value or --name value.
     */
    private ParseResult parse(String[] args) {
        if (args.length == 0) {
            return ParseResult.invalidResult("Missing command: " + COMMAND);
        }
        if (args.length == 1 && "--help".equals(args[0])) {
            return ParseResult.helpResult();
        }
        if (args.length >= 2 && "pipeline".equals(args[0]) && "run".equals(args[1])) {
            if (args.length == 3 && "--help".equals(args[2])) {
                return ParseResult.helpResult();
            }

            Map<String, String> values = new LinkedHashMap<>();
            for (int index = 2; index < args.length; index++) {
                String token = args[index];
                // Every token after pipeline run must be an option, so a stray bare word is
                // rejected.
                if (!token.startsWith("--")) {
                    return ParseResult.invalidResult("Unexpected argument: " + token);
                }
                int equals = token.indexOf('=');
                String option;
                String value;
                // equals is never 0, because tokens start with --, so this is the --name=value
                // form. Here --symbol=--x is accepted, while the separate form below refuses a
                // value that starts with --.
                if (equals > 0) {
                    option = token.substring(0, equals);
                    value = token.substring(equals + 1);
                } else {
                    option = token;
                    if (index + 1 >= args.length || args[index + 1].startsWith("--")) {
                        return ParseResult.invalidResult("Missing value for option: " + option);
                    }
                    // Consumes the value token so the loop skips over it.
                    index++;
                    value = args[index];
                }
                // The name is checked after its value is consumed, so --foo bar reports Unknown
                // option: --foo rather than an unexpected argument.
                if (!List.of("--strategy", "--symbol", "--timeframe").contains(option)) {
                    return ParseResult.invalidResult("Unknown option: " + option);
                }
                // Catches --symbol= and values made only of spaces.
                if (value == null || value.isBlank()) {
                    return ParseResult.invalidResult("Missing value for option: " + option);
                }
                // A repeated option overwrites the earlier value, so the last occurrence wins.
                values.put(option, value.trim());
            }
            // Example: pipeline run --strategy=s.json --symbol ABC --timeframe 1h is valid, while
            // leaving out --timeframe gives Missing required option: --timeframe.
            for (String required : List.of("--strategy", "--symbol", "--timeframe")) {
                if (!values.containsKey(required)) {
                    return ParseResult.invalidResult("Missing required option: " + required);
                }
            }
            return ParseResult.validResult(new RunnerOptions(
                    Path.of(values.get("--strategy")),
                    values.get("--symbol"),
                    values.get("--timeframe")
            ));
        }
        return ParseResult.invalidResult("Expected command: " + COMMAND);
    }

    private String usage() {
        return String.join(System.lineSeparator(),
                "Usage:",
                "  " + COMMAND + " --strategy <path> --symbol <symbol> --timeframe <timeframe>",
                "",
                "Fixed in this MVP:",
                "  mode=PAPER",
                "  exchange=BYBIT",
                "  sandbox=true",
                "  live=false"
        ) + System.lineSeparator();
    }

    /**
     * Renders null or blank values as n/a in the summary.
     */
    private String text(Object value) {
        return value == null || value.toString().isBlank() ? "n/a" : value.toString();
    }

    private String text(String primary, String fallback) {
        if (primary != null && !primary.isBlank()) {
            return primary;
        }
        return text(fallback);
    }

    /**
     * Replaces each character outside letters, digits, underscore, dot and hyphen with a hyphen so
     * the id can sit inside runId. A null id becomes unknown.
     */
    private String safeId(String value) {
        return value == null ? "unknown" : value.replaceAll("[^A-Za-z0-9_.-]", "-");
    }

    private static ObjectMapper defaultObjectMapper() {
        return new ObjectMapper().findAndRegisterModules();
    }

    private record RunnerOptions(Path strategyPath, String symbol, String timeframe) {
        /**
         * parse has already trimmed values and rejected blank ones, so these checks matter only
         * for direct construction; they still trim.
         */
        private RunnerOptions {
            strategyPath = Objects.requireNonNull(strategyPath, "strategyPath");
            symbol = requireText(symbol, "symbol");
            timeframe = requireText(timeframe, "timeframe");
        }
    }

    /**
     * options is set only for a valid non-help result, which is why run reads it only after both
     * checks.
     */
    private record ParseResult(
            boolean valid,
            boolean help,
            RunnerOptions options,
            String message
    ) {
        static ParseResult validResult(RunnerOptions options) {
            return new ParseResult(true, false, options, "");
        }

        static ParseResult invalidResult(String message) {
            return new ParseResult(false, false, null, message);
        }

        static ParseResult helpResult() {
            return new ParseResult(true, true, null, "");
        }
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }
}
