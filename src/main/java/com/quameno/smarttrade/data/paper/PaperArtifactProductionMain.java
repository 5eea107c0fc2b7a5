/*
 * Command-line entry that runs one paper artifact production into a data root and prints the
 * outcome as key=value lines. Success goes to standard output with exit code 0. Any
 * RuntimeException, including bad arguments or a store I/O failure, is reported on standard error
 * and gives exit code 1.
 */
package com.quameno.smarttrade.data.paper;

import com.quameno.smarttrade.storage.StoragePaths;

import java.io.PrintStream;
import java.nio.file.Path;

public class PaperArtifactProductionMain {

    public static void main(String[] args) {
        // System.exit is called only on failure, so a successful run ends normally without forcing
        // the JVM down.
        int exitCode = new PaperArtifactProductionMain().run(args, System.out, System.err);
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    int run(String[] args, PrintStream out, PrintStream err) {
        try {
            Path dataRoot = dataRoot(args);
            PaperArtifactProductionResult result = PaperArtifactProductionRunner.local(dataRoot).run();
            out.println("paperArtifactProduction.status=" + result.status());
            out.println("paperArtifactProduction.signalFile=" + result.signalFile());
            out.println("paperArtifactProduction.runtimeFile=" + result.runtimeFile());
            out.println("paperArtifactProduction.mode=" + result.mode());
            out.println("paperArtifactProduction.runId=" + result.trace().runId());
            out.println("paperArtifactProduction.sourceType=" + result.trace().sourceType());
            out.println("paperArtifactProduction.origin=" + result.trace().origin());
            out.println("paperArtifactProduction.strategyId=" + result.trace().strategyId());
            out.println("paperArtifactProduction.signalArtifacts=" + result.signalArtifacts());
            out.println("paperArtifactProduction.runtimeArtifacts=" + result.runtimeArtifacts());
            return 0;
        } catch (RuntimeException exception) {
            err.println("paperArtifactProduction.status=FAILED");
            err.println("paperArtifactProduction.message=" + exception.getMessage());
            return 1;
        }
    }

    /**
     * Accepts zero or one argument. No argument, a null or a blank one selects
     * StoragePaths.defaults().dataRoot() rather than the runner's own DEFAULT_DATA_ROOT. Two or
     * more arguments throw IllegalArgumentException, which run turns into exit code 1.
     */
    private Path dataRoot(String[] args) {
        if (args != null && args.length > 1) {
            throw new IllegalArgumentException("Expected at most data root path");
        }
        if (args == null || args.length == 0 || args[0] == null || args[0].isBlank()) {
            return StoragePaths.defaults().dataRoot();
        }
        return Path.of(args[0]);
    }
}
