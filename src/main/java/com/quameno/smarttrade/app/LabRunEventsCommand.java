/*
 * Prints the progress events of one lab run, which are stored one JSON object per line in
 * runs/<runId>/events.ndjson under the strategy's validation directory, and can keep polling that
 * file for new lines. run resolves the run id, falling back to latest-run-status.json, and prints
 * the lines already present. It then passes the byte offset it reached to tail, which reads only
 * what was appended since. A terminal status in an event can end the command early. The injected
 * Sleeper and output streams let polling run without real waits.
 */
package com.quameno.smarttrade.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.quameno.smarttrade.lab.run.LabRunStatus;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LabRunEventsCommand {
    private static final Path DEFAULT_VALIDATION_ROOT = Path.of("data/validations");
    private static final String DEFAULT_STRATEGY_ID = "sell-5m-vwap-guard";
    /**
     * Default pause between tail polls.
     */
    private static final long DEFAULT_POLL_MILLIS = 1000L;

    private final ObjectMapper objectMapper;
    /**
     * Called between polls. The default constructor binds it to Thread::sleep.
     */
    private final Sleeper sleeper;

    public LabRunEventsCommand() {
        this(new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS), Thread::sleep);
    }

    LabRunEventsCommand(ObjectMapper objectMapper, Sleeper sleeper) {
        this.objectMapper = objectMapper;
        this.sleeper = sleeper;
    }

    public static void main(String[] args) {
        int exitCode = new LabRunEventsCommand().run(args, System.out, System.err);
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    /**
     * Without --tail, a missing events file is an error. With --tail it is allowed, because tail
     * waits for the file to appear and reads it from offset 0. Tailing is skipped when
     * stopOnTerminal is on and a terminal event was already among the printed lines.
     */
    int run(String[] args, PrintStream out, PrintStream err) {
        try {
            CommandOptions options = CommandOptions.parse(args);
            // The strategy id is used directly as a directory name under the validation root.
            Path strategyDir = options.validationRoot().resolve(options.strategyId());
            String runId = options.runId();
            if (runId == null || runId.isBlank()) {
                runId = resolveLatestRunId(strategyDir);
            }

            Path eventsPath = strategyDir.resolve("runs").resolve(runId).resolve("events.ndjson");
            if (!Files.exists(eventsPath) && !options.tail()) {
                throw new IllegalArgumentException("events.ndjson not found: " + eventsPath);
            }

            out.println("labRun.eventsPath=" + eventsPath);
            PrintResult result = printExistingEvents(eventsPath, options, out);
            if (options.tail() && (!options.stopOnTerminal() || !result.terminalSeen())) {
                tail(eventsPath, options, out, result.offset());
            }
            return 0;
        } catch (Exception exception) {
            err.println("Lab run events failed: " + exception.getMessage());
            return 1;
        }
    }

    /**
     * Reads only the runId field of latest-run-status.json. A missing file, a missing field or a
     * blank value all abort with IllegalArgumentException.
     */
    private String resolveLatestRunId(Path strategyDir) throws Exception {
        Path latestPath = strategyDir.resolve("latest-run-status.json");
        if (!Files.exists(latestPath)) {
            throw new IllegalArgumentException("runId was not provided and latest-run-status.json was not found: " + latestPath);
        }
        JsonNode latest = objectMapper.readTree(latestPath.toFile());
        JsonNode runId = latest.get("runId");
        if (runId == null || runId.asText().isBlank()) {
            throw new IllegalArgumentException("latest-run-status.json does not contain runId: " + latestPath);
        }
        return runId.asText();
    }

    /**
     * Returns the bytes read as the starting offset for tail, together with whether any printed
     * line had a terminal status. With --tail, an unfinished last line is left for tail. A missing
     * file gives offset 0 and no terminal event.
     */
    private PrintResult printExistingEvents(Path eventsPath, CommandOptions options, PrintStream out) throws Exception {
        if (!Files.exists(eventsPath)) {
            return new PrintResult(0L, false);
        }

        byte[] existing = Files.readAllBytes(eventsPath);
        int end = options.tail() ? completeLinesEnd(existing) : existing.length;
        List<String> lines = new String(existing, 0, end, StandardCharsets.UTF_8).lines().toList();
        // Con límite, solo se muestran las últimas N líneas
        List<String> selected = applyLimit(lines, options.limit());

        boolean terminalSeen = false;

        for (String line : selected) {
            printEvent(line, options.format(), out);
            terminalSeen = terminalSeen || isTerminal(line);
        }

        return new PrintResult(end, terminalSeen);
    }

    private List<String> applyLimit(List<String> lines, int limit) {
        if (limit > 0 && lines.size() > limit) {
            return new ArrayList<>(lines.subList(lines.size() - limit, lines.size()));
        }
        return lines;
    }

    /**
     * Loops without end when maxPolls is 0 or below, and otherwise at most maxPolls times. Each
     * poll prints the lines added since currentOffset and then sleeps, even after the last poll.
     * With stopOnTerminal it returns at the first terminal event without sleeping. An
     * InterruptedException from the sleeper propagates and ends the run with exit code 1.
     */
    private void tail(Path eventsPath, CommandOptions options, PrintStream out, long offset) throws Exception {
        int polls = 0;
        long currentOffset = offset;
        while (options.maxPolls() <= 0 || polls < options.maxPolls()) {
            polls++;

            if (Files.exists(eventsPath)) {
                byte[] bytes = Files.readAllBytes(eventsPath);
                int end = completeLinesEnd(bytes);
                List<String> newLines = readNewLines(bytes, currentOffset, end);
                // The offset is taken from the end of the last complete line in the same read, so
                // the next poll starts where this one ended.
                if (end > currentOffset || bytes.length < currentOffset) {
                    currentOffset = end;
                }

                for (String line : newLines) {
                    printEvent(line, options.format(), out);
                    if (options.stopOnTerminal() && isTerminal(line)) {
                        return;
                    }
                }
            }

            sleeper.sleep(options.pollMillis());
        }
    }

    /**
     * The offset counts bytes, so the file's bytes are decoded from that byte position up to the
     * end of the last complete line. If no complete line ends after the offset, including after
     * the file shrinks, nothing is returned. Blank lines are dropped, and Math.toIntExact throws
     * for offsets above Integer.MAX_VALUE.
     */
    private List<String> readNewLines(byte[] bytes, long offset, int end) {
        if (offset >= end) {
            return List.of();
        }

        String appended = new String(bytes, Math.toIntExact(offset), end - Math.toIntExact(offset), StandardCharsets.UTF_8);
        return appended.lines().filter(line -> !line.isBlank()).toList();
    }

    private static int completeLinesEnd(byte[] bytes) {
        for (int i = bytes.length - 1; i >= 0; i--) {
            if (bytes[i] == '\n') {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Events with no status field are not terminal. A status that names no LabRunStatus constant
     * makes valueOf throw, which ends the command with exit code 1. Every line is parsed as JSON
     * here, even in JSON output mode.
     */
    private boolean isTerminal(String line) throws Exception {
        JsonNode event = objectMapper.readTree(line);
        JsonNode status = event.get("status");
        if (status == null) {
            return false;
        }

        return switch (LabRunStatus.valueOf(status.asText())) {
            case COMPLETED, FAILED, TIMEOUT, INTERRUPTED ->
                    true;
            case PENDING, RUNNING ->
                    false;
        };
    }

    /**
     * JSON format echoes each line unchanged. HUMAN format parses the line and prints one
     * formatted line, using empty text and 0 for absent or null fields. Example:
     * {"status":"RUNNING","stage":"scan"} prints " [RUNNING] scan candles=0 trades=0 accepted=0
     * rejected=0 - ", with an empty timestamp and message.
     */
    private void printEvent(String line, OutputFormat format, PrintStream out) throws Exception {
        if (line == null || line.isBlank()) {
            return;
        }

        if (format == OutputFormat.JSON) {
            out.println(line);
            return;
        }

        JsonNode event = objectMapper.readTree(line);
        out.printf(
                "%s [%s] %s candles=%s trades=%s accepted=%s rejected=%s - %s%n",
                text(event, "timestamp"),
                text(event, "status"),
                text(event, "stage"),
                number(event, "processedCandles"),
                number(event, "processedTrades"),
                number(event, "acceptedCandidates"),
                number(event, "rejectedCandidates"),
                text(event, "message")
        );
    }

    private String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? "" : value.asText();
    }

    /**
     * asLong also converts numeric text and falls back to 0 for values that are not numbers.
     */
    private long number(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? 0L : value.asLong();
    }

    /**
     * Lets callers replace the real delay between polls.
     */
    @FunctionalInterface
    interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

    /**
     * offset is in bytes, the unit readNewLines expects.
     */
    private record PrintResult(long offset, boolean terminalSeen) {
    }

    private enum OutputFormat {
        HUMAN,
        JSON;

        /**
         * A blank value means HUMAN. Other values are matched case-insensitively, and an unknown
         * name makes valueOf throw IllegalArgumentException.
         */
        static OutputFormat parse(String value) {
            if (value == null || value.isBlank()) {
                return HUMAN;
            }
            return OutputFormat.valueOf(value.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * A null runId means the latest run is used. A maxPolls of 0 or below means polling has no
     * limit.
     */
    private record CommandOptions(
            String strategyId,
            String runId,
            Path validationRoot,
            boolean tail,
            boolean stopOnTerminal,
            int limit,
            long pollMillis,
            int maxPolls,
            OutputFormat format
    ) {
        /**
         * Only strategyId and runId read properties and environment variables; every other option
         * comes from the defaults below or from arguments, and the last occurrence wins. --tail
         * and --noStopOnTerminal must match exactly, while the rest match by prefix. Bad numbers
         * throw NumberFormatException. maxPolls is not range-checked, because any value at or
         * below zero is treated as unlimited.
         */
        static CommandOptions parse(String[] args) {
            String strategyId = firstNonBlank(
                    System.getProperty("smarttrade.lab.strategyId"),
                    System.getenv("SMARTTRADE_LAB_STRATEGY_ID"),
                    System.getProperty("smarttrade.strategyId"),
                    System.getenv("SMARTTRADE_STRATEGY_ID"),
                    DEFAULT_STRATEGY_ID
            );
            // There is no empty-string default here, so runId stays null when unset and run falls
            // back to the latest run.
            String runId = firstNonBlank(
                    System.getProperty("smarttrade.lab.runId"),
                    System.getenv("SMARTTRADE_LAB_RUN_ID"),
                    System.getenv("RUN_ID")
            );
            Path validationRoot = DEFAULT_VALIDATION_ROOT;
            boolean tail = false;
            boolean stopOnTerminal = true;
            int limit = 0;
            long pollMillis = DEFAULT_POLL_MILLIS;
            int maxPolls = 0;
            OutputFormat format = OutputFormat.HUMAN;

            if (args != null) {
                for (String arg : args) {
                    if (arg == null || arg.isBlank()) {
                        continue;
                    }
                    if (arg.startsWith("--strategyId=")) {
                        strategyId = arg.substring("--strategyId=".length());
                    } else if (arg.startsWith("--runId=")) {
                        runId = arg.substring("--runId=".length());
                    } else if (arg.startsWith("--validationRoot=")) {
                        validationRoot = Path.of(arg.substring("--validationRoot=".length()));
                    } else if (arg.equals("--tail")) {
                        tail = true;
                    } else if (arg.equals("--noStopOnTerminal")) {
                        stopOnTerminal = false;
                    } else if (arg.startsWith("--limit=")) {
                        limit = Integer.parseInt(arg.substring("--limit=".length()));
                    } else if (arg.startsWith("--pollMillis=")) {
                        pollMillis = Long.parseLong(arg.substring("--pollMillis=".length()));
                    } else if (arg.startsWith("--maxPolls=")) {
                        maxPolls = Integer.parseInt(arg.substring("--maxPolls=".length()));
                    } else if (arg.startsWith("--format=")) {
                        format = OutputFormat.parse(arg.substring("--format=".length()));
                    } else {
                        throw new IllegalArgumentException("Unknown argument: " + arg);
                    }
                }
            }

            if (strategyId == null || strategyId.isBlank()) {
                throw new IllegalArgumentException("strategyId must not be blank");
            }
            if (limit < 0) {
                throw new IllegalArgumentException("limit must be greater than or equal to zero");
            }
            if (pollMillis < 0L) {
                throw new IllegalArgumentException("pollMillis must be greater than or equal to zero");
            }

            return new CommandOptions(strategyId, runId, validationRoot, tail, stopOnTerminal, limit, pollMillis, maxPolls, format);
        }

        private static String firstNonBlank(String... values) {
            for (String value : values) {
                if (value != null && !value.isBlank()) {
                    return value;
                }
            }
            return null;
        }
    }
}
