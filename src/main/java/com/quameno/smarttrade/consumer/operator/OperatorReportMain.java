/*
 * Command-line entry point for the operator report. It parses up to two positional paths (input
 * summaries, then output report) and --name=value filters. It then wires a
 * LocalEvidenceSummaryReader, service, Markdown writer, generator and command together, runs the
 * command through ConsumerCommandRunner, and prints key=value lines. The exit code is 1 for a
 * FAILED result or for any RuntimeException during parsing or wiring; otherwise it is 0, including
 * for EMPTY.
 */
package com.quameno.smarttrade.consumer.operator;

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

public class OperatorReportMain
{
    public static final Path DEFAULT_INPUT =
            Path.of("data/paper/evidence/evidence-summary.ndjson");
    public static final Path DEFAULT_OUTPUT = OperatorReportMarkdownWriter.DEFAULT_OUTPUT;

    public static void main(String[] args)
    {
        int exitCode = new OperatorReportMain().run(args, System.out, System.err);
        // System.exit is called only on failure; a successful run simply returns from main.
        if (exitCode != 0)
        {
            System.exit(exitCode);
        }
    }

    /**
     * Returns the exit code instead of exiting, and writes to the given streams rather than to
     * System.out and System.err. Parse errors, such as an unknown filter, reach the catch below
     * and are printed to err.
     */
    int run(String[] args, PrintStream out, PrintStream err)
    {
        try
        {
            CommandPaths paths = CommandPaths.parse(args);
            LocalEvidenceSummaryReader reader = new LocalEvidenceSummaryReader(paths.input(), objectMapper());
            OperatorReportService service = new OperatorReportService(reader);
            OperatorReportMarkdownWriter writer = new OperatorReportMarkdownWriter();
            OperatorReportGenerator generator = new OperatorReportGenerator(service, writer, paths.output());
            OperatorReportCommand command = new OperatorReportCommand(generator, paths.query());
            ConsumerCommandResult result = new ConsumerCommandRunner().run(command);
            print(result, out, err);
            // SUCCESS and EMPTY both give 0; only FAILED gives 1.
            return result.status() == ConsumerCommandStatus.FAILED ? 1 : 0;
        }
        catch (RuntimeException exception)
        {
            err.println("operatorReport.status=FAILED");
            err.println("operatorReport.message=" + exception.getMessage());
            return 1;
        }
    }

    /**
     * Failed results go only to err. Otherwise the status and path go to out, and the message is
     * printed only when it is not blank.
     */
    private void print(ConsumerCommandResult result, PrintStream out, PrintStream err)
    {
        if (result.status() == ConsumerCommandStatus.FAILED)
        {
            err.println("operatorReport.status=FAILED");
            err.println("operatorReport.message=" + result.message());
            return;
        }

        out.println("operatorReport.status=" + result.status());
        out.println("operatorReport.outputPath=" + result.outputPath());
        if (!result.message().isBlank())
        {
            out.println("operatorReport.message=" + result.message());
        }
    }

    /**
     * JavaTimeModule lets the reader handle java.time values such as Instant, and
     * findAndRegisterModules adds any further modules found on the classpath.
     */
    private ObjectMapper objectMapper()
    {
        return new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    private record CommandPaths(Path input, Path output, EvidenceSummaryQuery query)
    {
        /**
         * Arguments starting with -- are filters and may appear in any position; all others are
         * positional, in order. Example: in.ndjson --origin=x out.md gives input in.ndjson, output
         * out.md and origin filter x.
         */
        private static CommandPaths parse(String[] args)
        {
            List<String> positional = new ArrayList<>();
            QueryArgs queryArgs = new QueryArgs();
            if (args != null)
            {
                for (String arg : args)
                {
                    // Null and blank arguments are dropped, so they neither shift positions nor
                    // count toward the limit.
                    if (arg == null || arg.isBlank())
                    {
                        continue;
                    }
                    if (arg.startsWith("--"))
                    {
                        queryArgs.apply(arg);
                        continue;
                    }
                    positional.add(arg);
                }
            }
            // A third positional argument is rejected rather than ignored.
            if (positional.size() > 2)
            {
                throw new IllegalArgumentException("Expected at most input and output paths plus optional filters");
            }
            Path input = pathArg(positional, 0, DEFAULT_INPUT);
            Path output = pathArg(positional, 1, DEFAULT_OUTPUT);
            return new CommandPaths(input, output, queryArgs.query());
        }

        private static Path pathArg(List<String> args, int index, Path defaultPath)
        {
            if (args.size() <= index || args.get(index) == null || args.get(index).isBlank())
            {
                return defaultPath;
            }
            return Path.of(args.get(index));
        }
    }

    private static final class QueryArgs
    {
        private String runId;
        private EvidenceSourceType sourceType;
        private String origin;
        private String strategyId;

        /**
         * Splits at the first = only, so a value may itself contain =. Example: --origin=a=b sets
         * origin to a=b. The value is trimmed after the blank check, and a repeated filter
         * overwrites the earlier one.
         */
        private void apply(String arg)
        {
            String[] parts = arg.split("=", 2);
            if (parts.length != 2 || parts[1].isBlank())
            {
                throw new IllegalArgumentException("Filter argument must use --name=value with a non-empty value: " + arg);
            }
            String name = parts[0];
            String value = parts[1].trim();
            switch (name)
            {
                case "--run-id" -> runId = value;
                case "--source-type" -> sourceType = sourceType(value);
                case "--origin" -> origin = value;
                case "--strategy-id" -> strategyId = value;
                // Names are matched exactly, so --Origin=x is rejected.
                default -> throw new IllegalArgumentException("Unknown operator report filter: " + name);
            }
        }

        /**
         * Only the strategy id, run id, source type and origin can be set from the command line.
         * Every other query position is passed as null.
         */
        private EvidenceSummaryQuery query()
        {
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
         * Matches enum constant names case-insensitively using the root locale. An unknown name is
         * rethrown with the flag named in the message and the original exception as the cause.
         */
        private EvidenceSourceType sourceType(String value)
        {
            try
            {
                return EvidenceSourceType.valueOf(value.trim().toUpperCase(Locale.ROOT));
            }
            catch (IllegalArgumentException exception)
            {
                throw new IllegalArgumentException("Invalid source type for --source-type: " + value, exception);
            }
        }
    }
}
