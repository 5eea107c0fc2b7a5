/*
 * Implements the "paper" command-line verb on top of a PaperExecutionSessionService and prints
 * session state as key=value lines. run strips an optional leading "stb", picks a subcommand from
 * the second token, and each handler parses the remaining tokens as --key value or --key=value
 * options. It then resolves the session root and calls start, read, stop or report on the service
 * before formatting the result. Success gives exit code 0 with output on stdout. Usage errors give
 * 2, and I/O or IllegalArgumentException failures give 1, with the message on stderr.
 */
package com.quameno.smarttrade.lab.authoring;

import com.quameno.smarttrade.external.cli.CliResult;
import com.quameno.smarttrade.lab.paper.PaperFillArtifact;
import com.quameno.smarttrade.paper.execution.PaperExecutionSession;
import com.quameno.smarttrade.paper.execution.PaperExecutionSessionService;
import com.quameno.smarttrade.paper.execution.PaperOrder;
import com.quameno.smarttrade.paper.execution.PaperPosition;
import com.quameno.smarttrade.paper.execution.PaperSessionReport;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PaperRuntimeCommand {

    /**
     * Holds the service that every subcommand calls. The public constructor builds a default one,
     * and the package-private constructor accepts any instance.
     */
    private final PaperExecutionSessionService sessionService;

    public PaperRuntimeCommand() {
        this(new PaperExecutionSessionService());
    }

    PaperRuntimeCommand(PaperExecutionSessionService sessionService) {
        this.sessionService = sessionService;
    }

    /**
     * Only the first token after normalize is checked, so both "paper" and "stb paper" match.
     * Whether the subcommand exists is decided later, in run.
     */
    public boolean matches(String[] args) {
        String[] values = normalize(args);
        return values.length > 0 && "paper".equals(values[0]);
    }

    /**
     * UsageProblem extends RuntimeException but not IllegalArgumentException, so the two catch
     * blocks never overlap. Usage mistakes exit with 2, while parse and I/O failures exit with 1.
     * A non-numeric --capital raises NumberFormatException, which is an IllegalArgumentException,
     * so it exits with 1 rather than 2.
     */
    public CliResult run(String[] args) {
        try {
            String[] values = normalize(args);
            if (values.length < 2) {
                return invalid("Expected paper subcommand.");
            }
            // Each handler parses options from index 2 because index 0 is "paper" and index 1 is
            // the subcommand. For example, ["stb","paper","status","--root","/tmp/x"] is
            // normalized to drop "stb", is routed to status, and yields root=/tmp/x.
            return switch (values[1]) {
                case "start" -> start(values);
                case "status" -> status(values);
                case "positions" -> positions(values);
                case "orders" -> orders(values);
                case "fills" -> fills(values);
                case "pnl" -> pnl(values);
                case "stop" -> stop(values);
                case "report" -> report(values);
                default -> invalid("Unknown paper subcommand: " + values[1]);
            };
        } catch (UsageProblem exception) {
            return invalid(exception.getMessage());
        } catch (IOException | IllegalArgumentException exception) {
            return new CliResult(1, "", exception.getMessage() + System.lineSeparator());
        }
    }

    /**
     * --capital is required and parsed as a BigDecimal. If it is missing, the result is exit 2.
     * The root is resolved once and reused, so the printed sessionPath refers to the same
     * directory that start used.
     */
    private CliResult start(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        BigDecimal capital = new BigDecimal(requireOption(options, "capital"));
        Path root = root(options);
        PaperExecutionSession session = sessionService.start(root, capital);
        return success("paper.start.status=" + session.status() + System.lineSeparator()
                + commonSessionLines(session)
                + "sessionPath=" + sessionService.sessionPath(root) + System.lineSeparator());
    }

    /**
     * Reads the stored session for the root and prints the shared block that start and stop also
     * print, under a status header.
     */
    private CliResult status(String[] args) throws IOException {
        PaperExecutionSession session = sessionService.read(root(Options.parse(args, 2)));
        return success("paper.status=" + session.status() + System.lineSeparator() + commonSessionLines(session));
    }

    /**
     * Prints a totalPositions count and then one fixed eight-line block per position, in the order
     * the session returns them, so a reader can split the output by positionId. The safety flags
     * are printed last, after all the blocks.
     */
    private CliResult positions(String[] args) throws IOException {
        PaperExecutionSession session = sessionService.read(root(Options.parse(args, 2)));
        List<String> lines = new ArrayList<>();
        lines.add("paper.positions.status=READY");
        lines.add("totalPositions=" + session.positions().size());
        for (PaperPosition position : session.positions()) {
            lines.add("positionId=" + position.positionId());
            lines.add("symbol=" + position.symbol());
            lines.add("side=" + position.side());
            lines.add("quantity=" + format(position.quantity()));
            lines.add("averageEntryPrice=" + format(position.averageEntryPrice()));
            lines.add("markPrice=" + format(position.markPrice()));
            lines.add("marketValue=" + format(position.marketValue()));
            lines.add("unrealizedPnl=" + format(position.unrealizedPnl()));
        }
        lines.add("live=" + session.live());
        lines.add("orderSent=" + session.orderSent());
        lines.add("exchangeAdapterInvoked=" + session.exchangeAdapterInvoked());
        return success(String.join(System.lineSeparator(), lines) + System.lineSeparator());
    }

    /**
     * The per-order sent flag is printed as realOrderSent. Unlike positions and fills, this
     * listing has no session-level orderSent line.
     */
    private CliResult orders(String[] args) throws IOException {
        PaperExecutionSession session = sessionService.read(root(Options.parse(args, 2)));
        List<String> lines = new ArrayList<>();
        lines.add("paper.orders.status=READY");
        lines.add("totalOrders=" + session.orders().size());
        for (PaperOrder order : session.orders()) {
            lines.add("orderId=" + order.orderId());
            lines.add("symbol=" + order.symbol());
            lines.add("action=" + order.action());
            lines.add("requestedPrice=" + format(order.requestedPrice()));
            lines.add("requestedQuantity=" + format(order.requestedQuantity()));
            lines.add("requestedNotional=" + format(order.requestedNotional()));
            lines.add("orderStatus=" + order.status());
            lines.add("realOrderSent=" + order.orderSent());
        }
        lines.add("live=" + session.live());
        lines.add("exchangeAdapterInvoked=" + session.exchangeAdapterInvoked());
        return success(String.join(System.lineSeparator(), lines) + System.lineSeparator());
    }

    /**
     * Same layout as positions: a count, then ten lines per fill, then the session flags. Null
     * amounts print as "0" through format.
     */
    private CliResult fills(String[] args) throws IOException {
        PaperExecutionSession session = sessionService.read(root(Options.parse(args, 2)));
        List<String> lines = new ArrayList<>();
        lines.add("paper.fills.status=READY");
        lines.add("totalFills=" + session.fills().size());
        for (PaperFillArtifact fill : session.fills()) {
            lines.add("fillId=" + fill.fillId());
            lines.add("symbol=" + fill.symbol());
            lines.add("action=" + fill.action());
            lines.add("fillStatus=" + fill.fillStatus());
            lines.add("requestedPrice=" + format(fill.requestedPrice()));
            lines.add("executedPrice=" + format(fill.executedPrice()));
            lines.add("executedQuantity=" + format(fill.executedQuantity()));
            lines.add("executedNotional=" + format(fill.executedNotional()));
            lines.add("feeAmount=" + format(fill.feeAmount()));
            lines.add("slippageAmount=" + format(fill.slippageAmount()));
        }
        lines.add("live=" + session.live());
        lines.add("orderSent=" + session.orderSent());
        lines.add("exchangeAdapterInvoked=" + session.exchangeAdapterInvoked());
        return success(String.join(System.lineSeparator(), lines) + System.lineSeparator());
    }

    /**
     * A flat summary built from session totals rather than from per-item lists. Null totals print
     * as "0".
     */
    private CliResult pnl(String[] args) throws IOException {
        PaperExecutionSession session = sessionService.read(root(Options.parse(args, 2)));
        return success("paper.pnl.status=READY" + System.lineSeparator()
                + "capital=" + format(session.startingCapital()) + System.lineSeparator()
                + "cashBalance=" + format(session.cashBalance()) + System.lineSeparator()
                + "equity=" + format(session.equity()) + System.lineSeparator()
                + "realizedPnl=" + format(session.realizedPnl()) + System.lineSeparator()
                + "unrealizedPnl=" + format(session.unrealizedPnl()) + System.lineSeparator()
                + "fees=" + format(session.totalFees()) + System.lineSeparator()
                + "slippage=" + format(session.totalSlippage()) + System.lineSeparator()
                + "drawdown=" + format(session.maxDrawdown()) + System.lineSeparator()
                + "live=" + session.live() + System.lineSeparator()
                + "orderSent=" + session.orderSent() + System.lineSeparator()
                + "exchangeAdapterInvoked=" + session.exchangeAdapterInvoked() + System.lineSeparator());
    }

    /**
     * Delegates the state change to service.stop and echoes the returned session through the same
     * shared block as status.
     */
    private CliResult stop(String[] args) throws IOException {
        PaperExecutionSession session = sessionService.stop(root(Options.parse(args, 2)));
        return success("paper.stop.status=" + session.status() + System.lineSeparator() + commonSessionLines(session));
    }

    /**
     * The positions, orders and fills counts come from the report object rather than from list
     * sizes. The path line comes from reportPath for the same root passed to report.
     */
    private CliResult report(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        Path root = root(options);
        PaperSessionReport report = sessionService.report(root);
        return success("paper.report.status=READY" + System.lineSeparator()
                + "sessionId=" + report.sessionId() + System.lineSeparator()
                + "capital=" + format(report.startingCapital()) + System.lineSeparator()
                + "cashBalance=" + format(report.cashBalance()) + System.lineSeparator()
                + "equity=" + format(report.equity()) + System.lineSeparator()
                + "realizedPnl=" + format(report.realizedPnl()) + System.lineSeparator()
                + "unrealizedPnl=" + format(report.unrealizedPnl()) + System.lineSeparator()
                + "fees=" + format(report.totalFees()) + System.lineSeparator()
                + "slippage=" + format(report.totalSlippage()) + System.lineSeparator()
                + "drawdown=" + format(report.maxDrawdown()) + System.lineSeparator()
                + "positions=" + report.positionsCount() + System.lineSeparator()
                + "orders=" + report.ordersCount() + System.lineSeparator()
                + "fills=" + report.fillsCount() + System.lineSeparator()
                + "path=" + sessionService.reportPath(root) + System.lineSeparator()
                + "live=" + report.live() + System.lineSeparator()
                + "orderSent=" + report.orderSent() + System.lineSeparator()
                + "exchangeAdapterInvoked=" + report.exchangeAdapterInvoked() + System.lineSeparator()
                + "humanReviewRequired=" + report.humanReviewRequired() + System.lineSeparator());
    }

    /**
     * Shared block for start, status and stop. Every line, including the last, ends with a
     * separator so callers can append further lines directly.
     */
    private String commonSessionLines(PaperExecutionSession session) {
        return "sessionId=" + session.sessionId() + System.lineSeparator()
                + "capital=" + format(session.startingCapital()) + System.lineSeparator()
                + "cashBalance=" + format(session.cashBalance()) + System.lineSeparator()
                + "equity=" + format(session.equity()) + System.lineSeparator()
                + "positions=" + session.positions().size() + System.lineSeparator()
                + "orders=" + session.orders().size() + System.lineSeparator()
                + "fills=" + session.fills().size() + System.lineSeparator()
                + "fees=" + format(session.totalFees()) + System.lineSeparator()
                + "slippage=" + format(session.totalSlippage()) + System.lineSeparator()
                + "drawdown=" + format(session.maxDrawdown()) + System.lineSeparator()
                + "simulated=" + session.simulated() + System.lineSeparator()
                + "live=" + session.live() + System.lineSeparator()
                + "orderSent=" + session.orderSent() + System.lineSeparator()
                + "exchangeAdapterInvoked=" + session.exchangeAdapterInvoked() + System.lineSeparator();
    }

    /**
     * --root must appear at most once, because single throws on duplicates. When --root is absent,
     * the service's defaultRoot is used.
     */
    private Path root(Options options) {
        return options.has("root") ? options.path("root") : sessionService.defaultRoot();
    }

    /**
     * Null prints as "0". stripTrailingZeros followed by toPlainString removes padding without
     * scientific notation: 1500.00 becomes 1.5E+3 after stripping and then "1500", and 0.0100
     * becomes "0.01".
     */
    private String format(BigDecimal value) {
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }

    /**
     * Only used for --capital. Absence and repetition both surface as UsageProblem, which run maps
     * to exit 2.
     */
    private String requireOption(Options options, String key) {
        if (!options.has(key)) {
            throw new UsageProblem("Missing required option: --" + key);
        }
        return options.single(key);
    }

    /**
     * A null array becomes empty. A single leading "stb" is dropped via a copy. Otherwise the
     * caller's array is returned as-is.
     */
    private String[] normalize(String[] args) {
        String[] values = args == null ? new String[0] : args;
        if (values.length > 0 && "stb".equals(values[0])) {
            return Arrays.copyOfRange(values, 1, values.length);
        }
        return values;
    }

    private CliResult success(String output) {
        return new CliResult(0, output, "");
    }

    private CliResult invalid(String message) {
        return new CliResult(2, "", message + System.lineSeparator());
    }

    /**
     * Unchecked so it can propagate out of Options and the helper methods without throws clauses.
     * run catches it and turns it into exit 2 with its message.
     */
    private static final class UsageProblem extends RuntimeException {
        private UsageProblem(String message) {
            super(message);
        }
    }

    /**
     * Maps each option key to every value given for it, in input order. Repeats are kept so that
     * single can reject them.
     */
    private static final class Options {
        private final Map<String, List<String>> values;

        private Options(Map<String, List<String>> values) {
            this.values = values;
        }

        /**
         * Every token from startIndex on must start with "--". The form "--root=/x" has '=' at
         * index 6 (>2), giving key "root" and value "/x". Because the first '=' splits the token,
         * "--a=b=c" gives a=b=c. "--=x" has '=' at index 2, so it falls through to the
         * separate-value form with key "=x".
         */
        static Options parse(String[] args, int startIndex) {
            Map<String, List<String>> values = new LinkedHashMap<>();
            for (int index = startIndex; index < args.length; index++) {
                String arg = args[index];
                if (!arg.startsWith("--")) {
                    throw new UsageProblem("Unexpected positional argument: " + arg);
                }
                String key;
                String value;
                int equals = arg.indexOf('=');
                if (equals > 2) {
                    key = arg.substring(2, equals);
                    value = arg.substring(equals + 1);
                } else {
                    key = arg.substring(2);
                    // In the separate form, the next token must exist and must not look like an
                    // option. A value beginning with "--" can only be passed as --key=--value.
                    if (index + 1 >= args.length || args[index + 1].startsWith("--")) {
                        throw new UsageProblem("Missing value for --" + key);
                    }
                    // The pre-increment consumes the value token so the loop does not treat it as
                    // an option.
                    value = args[++index];
                }
                values.computeIfAbsent(key, ignored -> new ArrayList<>()).add(value);
            }
            return new Options(values);
        }

        boolean has(String key) {
            return values.containsKey(key);
        }

        /**
         * Enforces exactly one value per key. An absent key and a repeated key both raise
         * UsageProblem.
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

        /**
         * Path.of throws InvalidPathException, an IllegalArgumentException, for strings it cannot
         * parse, which run reports as exit 1.
         */
        Path path(String key) {
            return Path.of(single(key));
        }
    }
}
