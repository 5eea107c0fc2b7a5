/*
 * Command-line entry that reads an optional data root and trace filters, runs the local summary
 * pipeline and prints key=value lines. On success it writes to out and returns 0. Any
 * RuntimeException, including argument errors, is reported to err as status FAILED with the
 * message, and returns 1. Only strategy, run, source type and origin filters can be set from the
 * command line.
 */
package com.quameno.smarttrade.data.paper;

import com.quameno.smarttrade.core.signal.EvidenceSourceType;
import com.quameno.smarttrade.storage.StoragePaths;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PaperEvidenceSummaryMain {
    public static void main(String[] args) {
        // System.exit is called only for a non-zero code, so a successful run ends normally.
        int exitCode = new PaperEvidenceSummaryMain().run(args, System.out, System.err);
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    int run(String[] args, PrintStream out, PrintStream err) {
        try {
            CommandArgs commandArgs = CommandArgs.parse(args);
            PaperEvidenceSummaryGenerationResult result = PaperEvidenceSummaryRunner
                    .local(commandArgs.dataRoot())
                    .run(commandArgs.query());
            out.println("paperEvidenceSummary.status=" + result.status());
            out.println("paperEvidenceSummary.outputPath=" + result.outputPath());
            out.println("paperEvidenceSummary.artifactId=" + result.artifactId());
            // These filter values come from the parsed, normalised query, not from the result; an
            // unset filter prints a fixed placeholder.
            out.println("paperEvidenceSummary.runId=" + value(commandArgs.query().runId()));
            out.println("paperEvidenceSummary.sourceType=" + value(commandArgs.query().sourceType()));
            out.println("paperEvidenceSummary.origin=" + value(commandArgs.query().origin()));
            out.println("paperEvidenceSummary.strategyId=" + value(commandArgs.query().strategyId()));
            out.println("paperEvidenceSummary.totalSignals=" + result.totalSignals());
            out.println("paperEvidenceSummary.totalRuntimeArtifacts=" + result.totalRuntimeArtifacts());
            return 0;
        } catch (RuntimeException exception) {
            err.println("paperEvidenceSummary.status=FAILED");
            err.println("paperEvidenceSummary.message=" + exception.getMessage());
            return 1;
        }
    }

    private String value(Object value) {
        return value == null ? "nao disponivel" : String.valueOf(value);
    }

    private record CommandArgs(Path dataRoot, PaperArtifactQuery query) {
        /**
         * Null and blank arguments are skipped, arguments starting with "--" are filters, and at
         * most one other argument is allowed, as the data root. With no data root, StoragePaths
         * defaults are used. For example ["/tmp/d", "--run-id=r1"] gives root /tmp/d and run id
         * r1. A filter that is repeated keeps its last value.
         */
        private static CommandArgs parse(String[] args) {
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

            if (positional.size() > 1) {
                throw new IllegalArgumentException("Expected at most data root path plus optional filters");
            }
            Path dataRoot = positional.isEmpty() ? StoragePaths.defaults().dataRoot() : Path.of(positional.get(0));
            return new CommandArgs(dataRoot, queryArgs.query());
        }
    }

    private static final class QueryArgs {
        private String runId;
        private EvidenceSourceType sourceType;
        private String origin;
        private String strategyId;

        private void apply(String arg) {
            // The limit of 2 keeps later '=' signs in the value: "--origin=a=b" sets origin "a=b".
            // "--run-id" without '=' or "--run-id=  " is rejected.
            String[] parts = arg.split("=", 2);
            if (parts.length != 2 || parts[1].isBlank()) {
                throw new IllegalArgumentException("Filter argument must use --name=value with a non-empty value: "
                        + arg);
            }
            String name = parts[0];
            String value = parts[1].trim();

            // The name is matched exactly: it is not trimmed and it is case-sensitive.
            switch (name) {
                case "--run-id" -> runId = value;
                case "--source-type" -> sourceType = sourceType(value);
                case "--origin" -> origin = value;
                case "--strategy-id" -> strategyId = value;
                default -> throw new IllegalArgumentException("Unknown paper evidence summary filter: " + name);
            }
        }

        /**
         * Symbol, mode, runtime status and both time bounds stay null, so the query never filters
         * on them.
         */
        private PaperArtifactQuery query() {
            return new PaperArtifactQuery(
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
         * The value is upper-cased with Locale.ROOT before valueOf, so lower-case input is
         * accepted. An unknown name is rethrown with the flag named in the message.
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
