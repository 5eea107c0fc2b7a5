/*
 * Command-line entry point that lists strategy descriptors from a strategies directory and a
 * schema path, optionally filtered by status, and prints one key=value line per strategy.
 * Arguments are parsed into CommandOptions, which fall back to the default directory and schema.
 * run builds the StrategyCatalog, prints a count line and then the descriptor lines, and finally
 * checks for a required id, returning 2 if it is absent. main turns that result into the process
 * exit code.
 */
package com.quameno.smarttrade.lab.strategy;

import com.quameno.smarttrade.data.strategy.StrategyCatalog;
import com.quameno.smarttrade.data.strategy.StrategyDescriptor;
import com.quameno.smarttrade.data.strategy.StrategyStatus;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

public class StrategyCatalogCommand {

    private static final Path DEFAULT_STRATEGIES_DIR = Path.of("data/strategies");
    private static final Path DEFAULT_SCHEMA = Path.of("data/schemas/strategy-descriptor.schema.json");

    public static void main(String[] args) throws Exception {
        // Exit is forced only for a non-zero code, so a successful listing lets the JVM end
        // normally with status 0.
        int exitCode = new StrategyCatalogCommand().run(args, System.out, System.err);
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    int run(String[] args, PrintStream out, PrintStream err) throws Exception {
        CommandOptions options = CommandOptions.parse(args);
        StrategyCatalog catalog = new StrategyCatalog(options.strategiesDir(), options.schemaPath());
        // With no --status the full list is used; otherwise the catalog's status filter decides
        // which descriptors are printed and later searched for the required id.
        List<StrategyDescriptor> descriptors = options.status() == null
                ? catalog.list()
                : catalog.listByStatus(options.status());

        out.println("strategyCatalog.count=" + descriptors.size());
        for (StrategyDescriptor descriptor : descriptors) {
            // Metadata values are concatenated as they are, so a missing liveEnabled or source key
            // prints as the text null.
            Object liveEnabled = descriptor.metadata().get("liveEnabled");
            out.println("strategy.id=" + descriptor.id()
                    + " status=" + statusValue(descriptor.status())
                    + " version=" + descriptor.version()
                    + " liveEnabled=" + liveEnabled
                    + " source=" + descriptor.metadata().get("source"));
        }

        // The check runs after printing, so the listing is still output. It matches the exact id
        // within the filtered list only, so with --status set, an existing strategy of another
        // status counts as not found and the result is 2.
        if (options.requireId() != null && descriptors.stream().noneMatch(descriptor -> options.requireId().equals(descriptor.id()))) {
            err.println("Required strategy not found: " + options.requireId());
            return 2;
        }
        return 0;
    }

    private static String statusValue(StrategyStatus status) {
        return status.name().toLowerCase(Locale.ROOT);
    }

    private record CommandOptions(
            Path strategiesDir,
            Path schemaPath,
            StrategyStatus status,
            String requireId
    ) {

        /**
         * Each argument must use one of four key= prefixes. Null or blank entries are skipped, a
         * repeated key keeps its last value, and anything else throws IllegalArgumentException. A
         * null args array yields all defaults.
         */
        static CommandOptions parse(String[] args) {
            Path strategiesDir = DEFAULT_STRATEGIES_DIR;
            Path schemaPath = DEFAULT_SCHEMA;
            StrategyStatus status = null;
            String requireId = null;

            if (args != null) {
                for (String arg : args) {
                    if (arg == null || arg.isBlank()) {
                        continue;
                    }
                    if (arg.startsWith("--strategiesDir=")) {
                        strategiesDir = Path.of(arg.substring("--strategiesDir=".length()));
                        continue;
                    }
                    if (arg.startsWith("--schema=")) {
                        schemaPath = Path.of(arg.substring("--schema=".length()));
                        continue;
                    }
                    if (arg.startsWith("--status=")) {
                        // The value is upper-cased before valueOf, so --status=active looks up the
                        // constant ACTIVE; a name with no matching constant throws
                        // IllegalArgumentException.
                        status = StrategyStatus.valueOf(arg.substring("--status=".length()).toUpperCase(Locale.ROOT));
                        continue;
                    }
                    if (arg.startsWith("--requireId=")) {
                        requireId = arg.substring("--requireId=".length());
                        continue;
                    }
                    throw new IllegalArgumentException("Unknown argument: " + arg);
                }
            }

            return new CommandOptions(strategiesDir, schemaPath, status, requireId);
        }
    }
}
