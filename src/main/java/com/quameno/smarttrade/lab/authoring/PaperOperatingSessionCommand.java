/*
 * Handles the "session" command-line commands for paper operating sessions: start, status,
 * signals, positions, pnl, dashboard and stop. run() strips an optional leading "stb", dispatches
 * on the second token, and parses --key value or --key=value options from the third token on. Each
 * handler calls PaperOperatingSessionService with a data root, which is --root or the service's
 * default. It then renders the returned JSON as key=value lines in a CliResult. Exit codes are 0
 * on success, 2 for usage mistakes and 1 for I/O or argument failures.
 */
package com.quameno.smarttrade.lab.authoring;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameno.smarttrade.external.cli.CliResult;
import com.quameno.smarttrade.paper.session.PaperOperatingSessionService;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Command surface for paper operating sessions.
 */
public final class PaperOperatingSessionCommand {
    /**
     * All subcommands go through this one service, and the package-private constructor lets
     * same-package code inject it.
     */
    private final PaperOperatingSessionService sessionService;

    public PaperOperatingSessionCommand() {
        this(new PaperOperatingSessionService());
    }

    PaperOperatingSessionCommand(PaperOperatingSessionService sessionService) {
        this.sessionService = sessionService;
    }

    /**
     * Claims both "session ..." and "stb session ..." and never claims null or empty arguments.
     */
    public boolean matches(String[] args) {
        String[] values = normalize(args);
        return values.length > 0 && "session".equals(values[0]);
    }

    public CliResult run(String[] args) {
        try {
            String[] values = normalize(args);
            if (values.length < 2) {
                return invalid("Expected session subcommand.");
            }
            // Every handler parses options from index 2. Only start requires options, and unknown
            // keys are accepted by the parser and silently ignored, so "session status --foo x"
            // still succeeds.
            return switch (values[1]) {
                case "start" -> start(values);
                case "status" -> status(values);
                case "signals" -> signals(values);
                case "positions" -> positions(values);
                case "pnl" -> pnl(values);
                case "dashboard" -> dashboard(values);
                case "stop" -> stop(values);
                default -> invalid("Unknown session subcommand: " + values[1]);
            };
        } catch (UsageProblem exception) {
            // Usage mistakes from Options or requireOption end up here with exit code 2.
            return invalid(exception.getMessage());
        } catch (IOException | IllegalArgumentException exception) {
            // NumberFormatException from a malformed --capital and InvalidPathException from a bad
            // --root both extend IllegalArgumentException, so they exit 1 rather than 2.
            return new CliResult(1, "", exception.getMessage() + System.lineSeparator());
        }
    }

    /**
     * Arguments are evaluated left to right, so an unusable --root fails before a missing
     * --strategy is reported. Capital must parse as a BigDecimal; for example, "1000.50" works and
     * "1k" exits 1. The dashboardPath line is built here from the root rather than read from the
     * service's result: --root /tmp/r gives /tmp/r/sessions/current/dashboard.txt.
     */
    private CliResult start(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        JsonNode session = sessionService.start(
            root(options),
            requireOption(options, "strategy"),
            requireOption(options, "symbol"),
            requireOption(options, "timeframe"),
            new BigDecimal(requireOption(options, "capital"))
        );
        return success("session.start.status=" + session.path("status").asText() + System.lineSeparator()
            + commonSessionLines(session)
            + "dashboardPath=" + root(options).resolve("sessions/current/dashboard.txt") + System.lineSeparator());
    }

    /**
     * Reads the session through the service, and the status line echoes whatever status the
     * service returned.
     */
    private CliResult status(String[] args) throws IOException {
        JsonNode session = sessionService.status(root(Options.parse(args, 2)));
        return success("session.status=" + session.path("status").asText() + System.lineSeparator()
            + commonSessionLines(session));
    }

    /**
     * The status line is always READY here. Missing signal fields print as empty strings because
     * Jackson's path() yields a missing node rather than null.
     */
    private CliResult signals(String[] args) throws IOException {
        JsonNode signal = sessionService.signals(root(Options.parse(args, 2)));
        return success("session.signals.status=READY" + System.lineSeparator()
            + "strategyId=" + signal.path("strategyId").asText() + System.lineSeparator()
            + "symbol=" + signal.path("symbol").asText() + System.lineSeparator()
            + "timeframe=" + signal.path("timeframe").asText() + System.lineSeparator()
            + "action=" + signal.path("action").asText() + System.lineSeparator()
            + "reasonCode=" + signal.path("reasonCode").asText() + System.lineSeparator()
            + safetyLines(signal));
    }

    /**
     * totalPositions is the element count only when the service returns a JSON array and 0
     * otherwise. The three safety flags are literals, not read from the result.
     */
    private CliResult positions(String[] args) throws IOException {
        JsonNode positions = sessionService.positions(root(Options.parse(args, 2)));
        return success("session.positions.status=READY" + System.lineSeparator()
            + "totalPositions=" + (positions.isArray() ? positions.size() : 0) + System.lineSeparator()
            + "live=false" + System.lineSeparator()
            + "orderSent=false" + System.lineSeparator()
            + "exchangeAdapterInvoked=false" + System.lineSeparator());
    }

    /**
     * Each money field is printed with asText, so numbers appear in their JSON text form and an
     * absent field prints as an empty string.
     */
    private CliResult pnl(String[] args) throws IOException {
        JsonNode pnl = sessionService.pnl(root(Options.parse(args, 2)));
        return success("session.pnl.status=READY" + System.lineSeparator()
            + "capital=" + pnl.path("capital").asText() + System.lineSeparator()
            + "cashBalance=" + pnl.path("cashBalance").asText() + System.lineSeparator()
            + "equity=" + pnl.path("equity").asText() + System.lineSeparator()
            + "realizedPnl=" + pnl.path("realizedPnl").asText() + System.lineSeparator()
            + "unrealizedPnl=" + pnl.path("unrealizedPnl").asText() + System.lineSeparator()
            + "fees=" + pnl.path("fees").asText() + System.lineSeparator()
            + "slippage=" + pnl.path("slippage").asText() + System.lineSeparator()
            + "drawdown=" + pnl.path("drawdown").asText() + System.lineSeparator()
            + safetyLines(pnl));
    }

    /**
     * The service's dashboard text becomes stdout unchanged, with no status line or trailing
     * separator added.
     */
    private CliResult dashboard(String[] args) throws IOException {
        return success(sessionService.dashboard(root(Options.parse(args, 2))));
    }

    /**
     * Output has the same shape as status and start, so the stopped session's status and
     * identifiers can be compared line by line.
     */
    private CliResult stop(String[] args) throws IOException {
        JsonNode session = sessionService.stop(root(Options.parse(args, 2)));
        return success("session.stop.status=" + session.path("status").asText() + System.lineSeparator()
            + commonSessionLines(session));
    }

    /**
     * Identifier fields print empty when absent. The six flags use the same defaults as
     * safetyLines: paper, simulated and humanReviewRequired default to true, and live, orderSent
     * and exchangeAdapterInvoked default to false.
     */
    private String commonSessionLines(JsonNode session) {
        return "sessionId=" + session.path("sessionId").asText() + System.lineSeparator()
            + "strategyId=" + session.path("strategyId").asText() + System.lineSeparator()
            + "symbol=" + session.path("symbol").asText() + System.lineSeparator()
            + "timeframe=" + session.path("timeframe").asText() + System.lineSeparator()
            + "coreEvaluationId=" + session.path("coreEvaluationId").asText() + System.lineSeparator()
            + "paperExecutionSessionId=" + session.path("paperExecutionSessionId").asText() + System.lineSeparator()
            + "paper=" + session.path("paper").asBoolean(true) + System.lineSeparator()
            + "simulated=" + session.path("simulated").asBoolean(true) + System.lineSeparator()
            + "live=" + session.path("live").asBoolean(false) + System.lineSeparator()
            + "orderSent=" + session.path("orderSent").asBoolean(false) + System.lineSeparator()
            + "exchangeAdapterInvoked=" + session.path("exchangeAdapterInvoked").asBoolean(false) + System.lineSeparator()
            + "humanReviewRequired=" + session.path("humanReviewRequired").asBoolean(true) + System.lineSeparator();
    }

    /**
     * Shared by signals and pnl. The defaults apply when a flag is missing or is not convertible
     * to a boolean.
     */
    private String safetyLines(JsonNode node) {
        return "paper=" + node.path("paper").asBoolean(true) + System.lineSeparator()
            + "simulated=" + node.path("simulated").asBoolean(true) + System.lineSeparator()
            + "live=" + node.path("live").asBoolean(false) + System.lineSeparator()
            + "orderSent=" + node.path("orderSent").asBoolean(false) + System.lineSeparator()
            + "exchangeAdapterInvoked=" + node.path("exchangeAdapterInvoked").asBoolean(false) + System.lineSeparator()
            + "humanReviewRequired=" + node.path("humanReviewRequired").asBoolean(true) + System.lineSeparator();
    }

    /**
     * --root must appear at most once, because single() rejects repeats; without it the service
     * supplies the root.
     */
    private Path root(Options options) {
        return options.has("root") ? options.path("root") : sessionService.defaultDataRoot();
    }

    /**
     * Gives the same "Missing required option" usage error whether the key is absent or single()
     * finds it empty, and repeating the key is also a usage error.
     */
    private String requireOption(Options options, String key) {
        if (!options.has(key)) {
            throw new UsageProblem("Missing required option: --" + key);
        }
        return options.single(key);
    }

    /**
     * Removes at most one leading "stb"; null input becomes an empty array so callers can check
     * its length.
     */
    private String[] normalize(String[] args) {
        String[] values = args == null ? new String[0] : args;
        if (values.length > 0 && "stb".equals(values[0])) {
            return Arrays.copyOfRange(values, 1, values.length);
        }
        return values;
    }

    /**
     * Exit code 0 with empty stderr; the output text is passed through as is.
     */
    private CliResult success(String output) {
        return new CliResult(0, output, "");
    }

    /**
     * Exit code 2, with the message on stderr followed by a line separator.
     */
    private CliResult invalid(String message) {
        return new CliResult(2, "", message + System.lineSeparator());
    }

    /**
     * Unchecked so parsing and option checks can abort straight to run's usage handler.
     */
    private static final class UsageProblem extends RuntimeException {
        private UsageProblem(String message) {
            super(message);
        }
    }

    private static final class Options {
        private final Map<String, List<String>> values;

        private Options(Map<String, List<String>> values) {
            this.values = values;
        }

        /**
         * Scanning starts at startIndex, which handlers set to 2 to skip "session" and the
         * subcommand. Each option token must start with "--", and a value is either after '=' or
         * in the next token.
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
                if (equals > 2) {
                    key = arg.substring(2, equals);
                    value = arg.substring(equals + 1);
                } else {
                    key = arg.substring(2);
                    // The value token may not itself start with "--", so a value such as "--5"
                    // cannot be passed in separated form, only as --key=--5.
                    if (index + 1 >= args.length || args[index + 1].startsWith("--")) {
                        throw new UsageProblem("Missing value for --" + key);
                    }
                    index++;
                    value = args[index];
                }
                // Insertion order is kept, and repeated keys accumulate so single() can detect
                // duplicates.
                values.computeIfAbsent(key, ignored -> new ArrayList<>()).add(value);
            }
            return new Options(values);
        }

        boolean has(String key) {
            return values.containsKey(key);
        }

        /**
         * Rejects an absent key and a key given more than once, each with its own usage message.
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
}
