/*
 * Provides the command-line entry point. Arguments are parsed into an input path, an output path
 * and a filter query. A local summary reader, the health service and the Markdown writer are then
 * wired into an EvidenceHealthCommand and executed through ConsumerCommandRunner. The result is
 * printed as key=value lines, successes on the out stream and failures on err, and mapped to exit
 * code 1 for FAILED and 0 otherwise. Errors raised while parsing or wiring are caught and reported
 * in the same format.
 */
package com.quameno.smarttrade.consumer.evidencehealth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.quameno.smarttrade.consumer.ConsumerCommandResult;
import com.quameno.smarttrade.consumer.ConsumerCommandRunner;
import com.quameno.smarttrade.consumer.ConsumerCommandStatus;
import com.quameno.smarttrade.core.signal.EvidenceSourceType;
import com.quameno.smarttrade.data.paper.EvidenceSummaryQuery;
import com.quameno.smarttrade.data.paper.LocalEvidenceSummaryReader;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Main local entrypoint for generating an Evidence Health Markdown diagnostic.
 */
public class EvidenceHealthMain {

    public static final Path DEFAULT_INPUT = Path.of("data/paper/evidence/evidence-summary.ndjson");
    public static final Path DEFAULT_OUTPUT = EvidenceHealthMarkdownWriter.DEFAULT_OUTPUT;

    /**
     * The JVM is exited explicitly only on failure; a zero result simply returns from main.
     */
    public static void main(String[] args) {
        int exitCode = new EvidenceHealthMain().run(args, System.out, System.err);
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    /**
     * Takes the streams as parameters so output can be captured. An EMPTY result still returns 0.
     */
    int run(String[] args, PrintStream out, PrintStream err) {
        try {
            CommandOptions options = CommandOptions.parse(args);
            LocalEvidenceSummaryReader reader = new LocalEvidenceSummaryReader(options.input(), objectMapper());
            EvidenceHealthService service = new EvidenceHealthService(reader);
            EvidenceHealthCommand command = new EvidenceHealthCommand(
                    service,
                    new EvidenceHealthMarkdownWriter(),
                    options.output(),
                    options.query()
            );
            ConsumerCommandResult result = new ConsumerCommandRunner().run(command);
            print(result, out, err);
            return result.status() == ConsumerCommandStatus.FAILED ? 1 : 0;
        } catch (RuntimeException exception) {
            err.println("evidenceHealth.commandStatus=FAILED");
            err.println("evidenceHealth.message=" + exception.getMessage());
            return 1;
        }
    }

    /**
     * On success the diagnostic status comes from the metadata the command sets. For example, a
     * warning prints commandStatus=SUCCESS followed by diagnosticStatus=WARNING.
     */
    private void print(ConsumerCommandResult result, PrintStream out, PrintStream err) {
        if (result.status() == ConsumerCommandStatus.FAILED) {
            err.println("evidenceHealth.commandStatus=FAILED");
            err.println("evidenceHealth.message=" + result.message());
            return;
        }
        out.println("evidenceHealth.commandStatus=" + result.status());
        out.println("evidenceHealth.diagnosticStatus=" + result.metadata().get("evidenceHealthStatus"));
        out.println("evidenceHealth.outputPath=" + result.outputPath());
    }

    /**
     * Registers the Java time module explicitly, plus any other modules found on the classpath.
     * Dates are written as ISO text rather than numeric timestamps.
     */
    private ObjectMapper objectMapper() {
        return new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    private record CommandOptions(Path input, Path output, EvidenceSummaryQuery query) {

        /**
         * Arguments beginning with -- are filters and may appear anywhere. The rest are
         * positional: first input, then output. For example, "report.ndjson --run-id=r1 out.md"
         * gives input report.ndjson, output out.md and a runId filter. Null or blank arguments are
         * skipped, and a third positional argument is an error.
         */
        private static CommandOptions parse(String[] args) {
            List<String> positional = new ArrayList<>();
            QueryArgs queryArgs = new QueryArgs();
            if (args != null) {
                for (String arg : args) {
                    if (arg == null || arg.isBlank()) {
                        continue;
                    }
                    if (arg.startsWith("--")) {
                        queryArgs.apply(arg);
                    } else {
                        positional.add(arg);
                    }
                }
            }
            if (positional.size() > 2) {
                throw new IllegalArgumentException("Expected at most input and output paths plus optional filters");
            }
            return new CommandOptions(
                    pathArg(positional, 0, DEFAULT_INPUT),
                    pathArg(positional, 1, DEFAULT_OUTPUT),
                    queryArgs.query()
            );
        }

        /**
         * An index past the end falls back to the default, so a single positional argument sets
         * only the input.
         */
        private static Path pathArg(List<String> args, int index, Path defaultPath) {
            if (args.size() <= index || args.get(index) == null || args.get(index).isBlank()) {
                return defaultPath;
            }
            return Path.of(args.get(index));
        }
    }

    /**
     * Collects filter values across arguments. A repeated filter keeps its last value.
     */
    private static final class QueryArgs {
        private String runId;
        private EvidenceSourceType sourceType;
        private String origin;
        private String strategyId;

        private void apply(String arg) {
            // Splitting at the first = keeps any later = signs in the value, so --origin=a=b gives
            // a=b. A bare flag or a blank value is rejected, and accepted values are trimmed.
            String[] parts = arg.split("=", 2);
            if (parts.length != 2 || parts[1].isBlank()) {
                throw new IllegalArgumentException("Filter argument must use --name=value with a non-empty value: " + arg);
            }
            String value = parts[1].trim();
            switch (parts[0]) {
                case "--run-id" -> runId = value;
                case "--source-type" -> sourceType = sourceType(value);
                case "--origin" -> origin = value;
                case "--strategy-id" -> strategyId = value;
                default -> throw new IllegalArgumentException("Unknown evidence health filter: " + parts[0]);
            }
        }

        /**
         * Only strategyId, runId, sourceType and origin can be set from the command line. The
         * remaining constructor positions get null, and any filter that was not given also stays
         * null.
         */
        private EvidenceSummaryQuery query() {
            return new EvidenceSummaryQuery(
                    null,
                    strategyId,
                    null,
                    null,
                    null,
                    null,
                    null,
                    runId,
                    sourceType,
                    origin
            );
        }

        /**
         * Matching is case-insensitive: the value is upper-cased with Locale.ROOT so the default
         * locale cannot change the letters. An unknown name is rethrown with the flag named in the
         * message.
         */
        private EvidenceSourceType sourceType(String value) {
            try {
                return EvidenceSourceType.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException("Invalid source type for --source-type: " + value, exception);
            }
        }
    }
}
