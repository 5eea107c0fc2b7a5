/*
 * Command-line entry point that runs one strategy-derived paper evidence pass and prints the
 * result as key=value lines. The arguments give a descriptor path and a data root, and each one
 * falls back to a default when it is missing or blank. The runner is built from those two paths
 * and run once, and every result field goes to standard output. Any runtime failure is reported as
 * a FAILED status on standard error. The exit code is zero only for SUCCESS.
 */
package com.quameno.smarttrade.data.paper;

import com.quameno.smarttrade.storage.StoragePaths;

import java.io.PrintStream;
import java.nio.file.Path;

public class StrategyDerivedPaperEvidenceMain {

    public static void main(String[] args) {
        int exitCode = new StrategyDerivedPaperEvidenceMain().run(args, System.out, System.err);
        // The process exits explicitly only when the code is non-zero, so a successful run lets
        // main return normally.
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    /**
     * Output streams are parameters and the exit code is returned rather than acted on, so callers
     * can capture the printed lines and check the outcome without ending the process.
     */
    int run(String[] args, PrintStream out, PrintStream err) {
        try {
            CommandPaths paths = CommandPaths.parse(args);
            StrategyDerivedPaperEvidenceResult result = StrategyDerivedPaperEvidenceRunner.local(paths.descriptorPath(), paths.dataRoot()).run();
            out.println("strategyDerivedPaperEvidence.status=" + result.status());
            out.println("strategyDerivedPaperEvidence.descriptorPath=" + result.descriptorPath());
            out.println("strategyDerivedPaperEvidence.strategyId=" + result.strategyId());
            out.println("strategyDerivedPaperEvidence.adapterType=" + result.adapterType());
            out.println("strategyDerivedPaperEvidence.decisionType=" + result.decisionType());
            out.println("strategyDerivedPaperEvidence.signalAction=" + result.signalAction());
            out.println("strategyDerivedPaperEvidence.runId=" + result.trace().runId());
            out.println("strategyDerivedPaperEvidence.sourceType=" + result.trace().sourceType());
            out.println("strategyDerivedPaperEvidence.origin=" + result.trace().origin());
            out.println("strategyDerivedPaperEvidence.signalFile=" + result.signalFile());
            out.println("strategyDerivedPaperEvidence.runtimeFile=" + result.runtimeFile());
            out.println("strategyDerivedPaperEvidence.signalArtifacts=" + result.signalArtifacts());
            out.println("strategyDerivedPaperEvidence.runtimeArtifacts=" + result.runtimeArtifacts());
            // The result constructor turns a null message into an empty string, so this check
            // never sees null.
            if (!result.message().isBlank()) {
                out.println("strategyDerivedPaperEvidence.message=" + result.message());
            }
            // A NO_SIGNAL outcome is reported normally on standard output but still yields exit
            // code 1.
            return result.status() == StrategyDerivedPaperEvidenceStatus.SUCCESS ? 0 : 1;
        } catch (RuntimeException exception) {
            err.println("strategyDerivedPaperEvidence.status=FAILED");
            err.println("strategyDerivedPaperEvidence.message=" + exception.getMessage());
            return 1;
        }
    }

    private record CommandPaths(Path descriptorPath, Path dataRoot) {
        private static CommandPaths parse(String[] args) {
            // Null or empty args mean both defaults; only three or more arguments are rejected.
            if (args != null && args.length > 2) {
                throw new IllegalArgumentException("Expected at most descriptor path and data root path");
            }
            Path descriptor = pathArg(args, 0, StrategyDerivedPaperEvidenceRunner.DEFAULT_DESCRIPTOR_PATH);
            Path dataRoot = pathArg(args, 1, StoragePaths.defaults().dataRoot());
            return new CommandPaths(descriptor, dataRoot);
        }

        private static Path pathArg(String[] args, int index, Path defaultPath) {
            // Example: args {"", "/tmp/d"} gives the default descriptor path and a data root of
            // /tmp/d.
            if (args == null || args.length <= index || args[index] == null || args[index].isBlank()) {
                return defaultPath;
            }
            return Path.of(args[index]);
        }
    }
}
