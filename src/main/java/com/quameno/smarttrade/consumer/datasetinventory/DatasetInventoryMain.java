/*
 * Command-line entry point for the dataset inventory. It parses positional input and output paths
 * plus --name=value filters, then builds a manifest reader over the input file and wraps it in the
 * service and the command. It runs the command through ConsumerCommandRunner and prints the result
 * as key=value lines, successes to standard output and failures to standard error. The process
 * exit code is 1 only for a failed run.
 */
package com.quameno.smarttrade.consumer.datasetinventory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.quameno.smarttrade.consumer.ConsumerCommandResult;
import com.quameno.smarttrade.consumer.ConsumerCommandRunner;
import com.quameno.smarttrade.consumer.ConsumerCommandStatus;
import com.quameno.smarttrade.data.manifest.DatasetLifecycleState;
import com.quameno.smarttrade.data.manifest.DatasetManifestQuery;
import com.quameno.smarttrade.data.manifest.DatasetRole;
import com.quameno.smarttrade.data.manifest.DatasetTracePolicy;
import com.quameno.smarttrade.data.manifest.LocalDatasetManifestReader;
import com.quameno.smarttrade.data.manifest.OwnerLayer;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DatasetInventoryMain {

    /**
     * Used when no first positional argument is given; the relative path resolves against the
     * working directory.
     */
    public static final Path DEFAULT_INPUT =
            Path.of("data/datasets/manifests/dataset-manifests.ndjson");
    public static final Path DEFAULT_OUTPUT = DatasetInventoryMarkdownWriter.DEFAULT_OUTPUT;

    /**
     * System.exit is called only for non-zero codes, so a successful run ends by returning from
     * main.
     */
    public static void main(String[] args) {
        int exitCode = new DatasetInventoryMain().run(args, System.out, System.err);
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    /**
     * Returns 0 for SUCCESS and EMPTY and 1 for FAILED. The catch handles errors raised before the
     * command runs, such as bad arguments or a failure constructing the reader, because the
     * command itself turns its own runtime exceptions into a FAILED result.
     */
    int run(String[] args, PrintStream out, PrintStream err) {
        try {
            CommandOptions options = CommandOptions.parse(args);
            LocalDatasetManifestReader reader = new LocalDatasetManifestReader(
                    options.input(),
                    objectMapper()
            );
            DatasetInventoryService service = new DatasetInventoryService(reader);
            DatasetInventoryCommand command = new DatasetInventoryCommand(
                    service,
                    new DatasetInventoryMarkdownWriter(),
                    options.output(),
                    options.query()
            );

            ConsumerCommandResult result = new ConsumerCommandRunner().run(command);
            print(result, out, err);
            return result.status() == ConsumerCommandStatus.FAILED ? 1 : 0;
        } catch (RuntimeException exception) {
            err.println("datasetInventory.commandStatus=FAILED");
            err.println("datasetInventory.message=" + exception.getMessage());
            return 1;
        }
    }

    /**
     * For non-failed results DatasetInventoryCommand always sets the datasetInventoryStatus
     * metadata key, so the inventoryStatus line shows the inventory status name.
     */
    private void print(ConsumerCommandResult result, PrintStream out, PrintStream err) {
        if (result.status() == ConsumerCommandStatus.FAILED) {
            err.println("datasetInventory.commandStatus=FAILED");
            err.println("datasetInventory.message=" + result.message());
            return;
        }

        out.println("datasetInventory.commandStatus=" + result.status());
        out.println("datasetInventory.inventoryStatus=" + result.metadata().get("datasetInventoryStatus"));
        out.println("datasetInventory.outputPath=" + result.outputPath());
    }

    /**
     * findAndRegisterModules also picks up any Jackson modules found on the classpath. Disabling
     * WRITE_DATES_AS_TIMESTAMPS only affects serialization, where dates are then written as
     * ISO-8601 text instead of numbers.
     */
    private ObjectMapper objectMapper() {
        return new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    private record CommandOptions(Path input, Path output, DatasetManifestQuery query) {

        /**
         * Blank or null arguments are skipped, anything starting with -- is a filter wherever it
         * appears, and the remaining arguments are paths in order. For example, in.ndjson
         * --dataset-type=x out.md gives input in.ndjson, output out.md and a query filtered on
         * dataset type x; a third path would throw.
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

        private static Path pathArg(List<String> args, int index, Path defaultPath) {
            // An index past the end of the list selects the default, so passing a single path sets
            // only the input.
            return args.size() <= index ? defaultPath : Path.of(args.get(index));
        }
    }

    private static final class QueryArgs {

        private String datasetId;
        private String datasetType;
        private DatasetRole datasetRole;
        private OwnerLayer ownerLayer;
        private String artifactType;
        private DatasetLifecycleState lifecycleState;
        private DatasetTracePolicy tracePolicy;

        /**
         * Splitting with a limit of 2 keeps any later equals signs in the value, so
         * --dataset-id=a=b sets datasetId to a=b. A flag with no = or with a blank value throws,
         * and flag names are matched case-sensitively. If a flag is repeated, its last value wins.
         */
        private void apply(String arg) {
            String[] parts = arg.split("=", 2);
            if (parts.length != 2 || parts[1].isBlank()) {
                throw new IllegalArgumentException(
                        "Filter argument must use --name=value with a non-empty value: " + arg
                );
            }
            String value = parts[1].trim();
            switch (parts[0]) {
                case "--dataset-id" -> datasetId = value;
                case "--dataset-type" -> datasetType = value;
                case "--dataset-role" -> datasetRole = enumValue(DatasetRole.class, value, parts[0]);
                case "--owner-layer" -> ownerLayer = enumValue(OwnerLayer.class, value, parts[0]);
                case "--artifact-type" -> artifactType = value;
                case "--lifecycle-state" -> lifecycleState = enumValue(DatasetLifecycleState.class, value, parts[0]);
                case "--trace-policy" -> tracePolicy = enumValue(DatasetTracePolicy.class, value, parts[0]);
                default -> throw new IllegalArgumentException("Unknown dataset inventory filter: " + parts[0]);
            }
        }

        /**
         * Filters that were never supplied stay null in the query.
         */
        private DatasetManifestQuery query() {
            return new DatasetManifestQuery(
                    datasetId,
                    datasetType,
                    datasetRole,
                    ownerLayer,
                    artifactType,
                    lifecycleState,
                    tracePolicy
            );
        }

        private <E extends Enum<E>> E enumValue(Class<E> type, String value, String option) {
            try {
                // Values are upper-cased with Locale.ROOT so that matching does not depend on the
                // default locale; for example, --owner-layer=x is looked up as X. An unknown
                // constant is rethrown with a message naming the option.
                return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException(
                        "Invalid value for " + option + ": " + value,
                        exception
                );
            }
        }
    }
}
