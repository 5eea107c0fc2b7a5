/*
 * Handles the "core" CLI command by parsing options, resolving the strategy file, market snapshot
 * and output root, and passing the evaluation to DescriptorRuntimeEvaluationService. evaluate and
 * signal share one path and differ only in whether a missing trade signal fails the command.
 * explain reads back a previously written explanation.txt without evaluating anything. Results are
 * printed as key=value lines, with exit 0 for success, 2 for usage problems, and 1 for IO or
 * argument failures or a missing signal.
 */
package com.quameno.smarttrade.lab.authoring;

import com.quameno.smarttrade.core.strategy.DescriptorRuntimeEvaluation;
import com.quameno.smarttrade.core.strategy.DescriptorRuntimeEvaluationService;
import com.quameno.smarttrade.core.strategy.TradeSignal;
import com.quameno.smarttrade.external.cli.CliResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Executes the Lab Core CLI bridge, delegating descriptor evaluation to the runtime evaluation service.
 */
public final class LabCoreRuntimeCommand {
    /**
     * Base directory for snapshots located by --symbol and --timeframe; it is relative, so it
     * resolves against the working directory.
     */
    private static final Path DEFAULT_MARKET_ROOT = Path.of("data/lab/market");

    private final DescriptorRuntimeEvaluationService evaluationService;

    public LabCoreRuntimeCommand() {
        this(new DescriptorRuntimeEvaluationService());
    }

    /**
     * Package-private so that a different evaluation service can be supplied in place of the
     * default one.
     */
    LabCoreRuntimeCommand(DescriptorRuntimeEvaluationService evaluationService) {
        this.evaluationService = evaluationService;
    }

    /**
     * Only the command word is checked, after an optional "stb" prefix is removed.
     */
    public boolean matches(String[] args) {
        String[] values = normalize(args);
        return values.length > 0 && "core".equals(values[0]);
    }

    /**
     * values[0] is "core" and values[1] is the subcommand, so options start at index 2. Only
     * UsageProblem, IOException and IllegalArgumentException are turned into exit codes; other
     * exceptions propagate to the caller.
     */
    public CliResult run(String[] args) {
        try {
            String[] values = normalize(args);
            if (values.length < 2) {
                return invalid("Expected core subcommand.");
            }
            return switch (values[1]) {
                case "evaluate" -> evaluate(values, false);
                case "signal" -> evaluate(values, true);
                case "explain" -> explain(values);
                default -> invalid("Unknown core subcommand: " + values[1]);
            };
        } catch (UsageProblem exception) {
            return invalid(exception.getMessage());
        } catch (IOException | IllegalArgumentException exception) {
            return new CliResult(1, "", exception.getMessage() + System.lineSeparator());
        }
    }

    /**
     * The same evaluation runs for both subcommands. requireSignal only changes how the result is
     * reported and whether an absent signal counts as an error.
     */
    private CliResult evaluate(String[] args, boolean requireSignal) throws IOException {
        Options options = Options.parse(args, 2);
        Path strategy = requirePath(options, "strategy");
        Path marketSnapshot = marketSnapshot(options);
        // --root overrides the service's default output root for this evaluation only.
        Path outputRoot = options.has("root") ? options.path("root") : evaluationService.defaultOutputRoot();
        DescriptorRuntimeEvaluation evaluation = evaluationService.evaluate(strategy, marketSnapshot, outputRoot);
        // In signal mode, an evaluation without a trade signal gives exit 1, with the decision
        // type and reason written to stderr rather than stdout.
        if (requireSignal && evaluation.tradeSignal().isEmpty()) {
            return new CliResult(
                    1,
                    "",
                    "core.signal.status=NO_SIGNAL" + System.lineSeparator()
                            + "decisionType=" + evaluation.decision().type().name() + System.lineSeparator()
                            + "reason=" + evaluation.decision().reason() + System.lineSeparator());
        }
        if (requireSignal) {
            // orElseThrow cannot fail here, because the empty case has already returned above.
            TradeSignal signal = evaluation.tradeSignal().orElseThrow();
            return success(
                    "core.signal.status=PRODUCED" + System.lineSeparator()
                            + "strategyId=" + signal.strategyId() + System.lineSeparator()
                            + "adapterType=" + evaluation.adapterType() + System.lineSeparator()
                            + "decisionType=" + evaluation.decision().type().name() + System.lineSeparator()
                            + "signalAction=" + signal.action().name() + System.lineSeparator()
                            + "reasonCode=" + signal.reasonCode() + System.lineSeparator()
                            + "path=" + evaluation.outputDirectory().resolve("signal.json") + System.lineSeparator()
                            + "mode=PAPER" + System.lineSeparator()
                            + "live=false" + System.lineSeparator()
                            + "orderSent=false" + System.lineSeparator()
                            + "exchangeAdapterInvoked=false" + System.lineSeparator());
        }
        return success(
                "core.evaluate.status=COMPLETED" + System.lineSeparator()
                        + "evaluationId=" + evaluation.evaluationId() + System.lineSeparator()
                        + "strategyId=" + evaluation.strategyId() + System.lineSeparator()
                        + "adapterType=" + evaluation.adapterType() + System.lineSeparator()
                        + "decisionType=" + evaluation.decision().type().name() + System.lineSeparator()
                        + "signalProduced=" + evaluation.signalProduced() + System.lineSeparator()
                        + "path=" + evaluation.outputDirectory().resolve("decision.json") + System.lineSeparator()
                        + "mode=PAPER" + System.lineSeparator()
                        + "live=false" + System.lineSeparator()
                        + "orderSent=false" + System.lineSeparator()
                        + "exchangeAdapterInvoked=false" + System.lineSeparator());
    }

    /**
     * Requires the --latest flag and a strategy path. The strategy id is taken from the file name,
     * not the file's content, and no evaluation is run.
     */
    private CliResult explain(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        if (!options.has("latest")) {
            throw new UsageProblem("core explain requires --latest");
        }
        Path strategy = requirePath(options, "strategy");
        String strategyId = strategyId(strategy);
        Path outputRoot = options.has("root") ? options.path("root") : evaluationService.defaultOutputRoot();
        Path explanation = outputRoot.resolve(strategyId).resolve("explanation.txt");
        if (!Files.isRegularFile(explanation)) {
            throw new IOException("Core explanation not found: " + explanation);
        }
        return success(Files.readString(explanation));
    }

    /**
     * An explicit --market-snapshot wins; otherwise both --symbol and --timeframe are required.
     * For example, --symbol btcusdt --timeframe 1h yields
     * data/lab/market/BTCUSDT/1h/market-data.json, and only the symbol is upper-cased.
     */
    private Path marketSnapshot(Options options) {
        if (options.has("market-snapshot")) {
            return options.path("market-snapshot");
        }
        if (!options.has("symbol") || !options.has("timeframe")) {
            throw new UsageProblem("Expected --market-snapshot or --symbol plus --timeframe");
        }
        return DEFAULT_MARKET_ROOT
                .resolve(options.single("symbol").toUpperCase(Locale.ROOT))
                .resolve(options.single("timeframe"))
                .resolve("market-data.json");
    }

    /**
     * The longer ".approved.strategy.json" suffix is checked first because it also ends with
     * ".strategy.json"; reversing the order would leave ".approved" in the id. A name with neither
     * suffix has every ".json" occurrence removed, so "alpha.json" becomes "alpha".
     */
    private String strategyId(Path strategy) {
        String filename = strategy.getFileName().toString();
        if (filename.endsWith(".approved.strategy.json")) {
            return filename.substring(0, filename.length() - ".approved.strategy.json".length());
        }
        if (filename.endsWith(".strategy.json")) {
            return filename.substring(0, filename.length() - ".strategy.json".length());
        }
        return filename.replace(".json", "");
    }

    /**
     * A null array is treated as empty, and one leading "stb" is dropped.
     */
    private String[] normalize(String[] args) {
        String[] values = args == null ? new String[0] : args;
        if (values.length > 0 && "stb".equals(values[0])) {
            return Arrays.copyOfRange(values, 1, values.length);
        }
        return values;
    }

    private Path requirePath(Options options, String key) {
        return Path.of(requireOption(options, key));
    }

    /**
     * Missing keys and repeated keys both become a UsageProblem, so either one is exit 2.
     */
    private String requireOption(Options options, String key) {
        if (!options.has(key)) {
            throw new UsageProblem("Missing required option: --" + key);
        }
        return options.single(key);
    }

    private CliResult success(String output) {
        return new CliResult(0, output, "");
    }

    private CliResult invalid(String message) {
        return new CliResult(2, "", message + System.lineSeparator());
    }

    /**
     * Collects every value for each option key in order of appearance, keeping repeats so that
     * single can reject them.
     */
    private static final class Options {
        private final Map<String, List<String>> values;

        private Options(Map<String, List<String>> values) {
            this.values = values;
        }

        /**
         * Accepts "--key=value" or "--key value". --latest never takes a value and is stored as
         * "true", so "--latest out" does not consume "out", which is then rejected as a positional
         * argument. Any other key without a value is a usage error.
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
                // equals > 2 requires at least one key character before "=".
                if (equals > 2) {
                    key = arg.substring(2, equals);
                    value = arg.substring(equals + 1);
                } else {
                    key = arg.substring(2);
                    if ("latest".equals(key)) {
                        value = "true";
                    } else if (index + 1 < args.length && !args[index + 1].startsWith("--")) {
                        value = args[++index];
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
         * Throws UsageProblem for an absent or repeated key.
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
     * Unchecked, so the parser can throw it without throws clauses; run turns it into exit 2.
     */
    private static final class UsageProblem extends RuntimeException {
        private UsageProblem(String message) {
            super(message);
        }
    }
}
