/*
 * Makes sure the session log files exist before startup: execution history, trade history, margin
 * operations and margin liabilities. The last two are placed relative to the execution history
 * directory. Missing parent directories and empty files are created, and existing files are left
 * untouched.
 */
package com.quameno.smarttrade.app;

import com.quameno.smarttrade.config.AgentConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

final class StartupLogArchiver {
    private StartupLogArchiver() {
    }

    static void prepareForStartup(AgentConfig config) {
        Set<Path> logFiles = sessionLogFiles(config);
        for (Path logFile : logFiles) {
            try {
                Files.createDirectories(parentOrCurrent(logFile));
                if (!Files.exists(logFile)) {
                    Files.createFile(logFile);
                }
            } catch (IOException exception) {
                // The first I/O failure stops the loop, so files earlier in the set may already
                // have been created.
                throw new IllegalStateException("Failed to prepare startup log file: " + logFile, exception);
            }
        }
    }

    private static Set<Path> sessionLogFiles(AgentConfig config) {
        // The insertion-ordered set drops duplicates, so a trade history path equal to the
        // execution history path is handled once.
        Set<Path> files = new LinkedHashSet<>();
        Path executionHistoryPath = Path.of(config.getExecutionHistoryFilePath());
        files.add(executionHistoryPath);
        files.add(Path.of(config.getTradeHistoryFilePath()));
        files.add(marginOperationsPath(executionHistoryPath));
        files.add(marginLiabilitiesPath(executionHistoryPath));
        return files;
    }

    private static Path marginOperationsPath(Path executionHistoryPath) {
        Path parent = parentOrCurrent(executionHistoryPath);
        return parent.resolve("margin-operations.ndjson");
    }

    /**
     * Example: data/history/executions.ndjson maps to data/runtime/margin-liabilities.ndjson,
     * while logs/executions.ndjson maps to logs/margin-liabilities.ndjson.
     */
    private static Path marginLiabilitiesPath(Path executionHistoryPath) {
        Path parent = parentOrCurrent(executionHistoryPath);
        // Histories kept in a "history" directory place liabilities in the sibling "runtime" directory.
        if ("history".equals(parent.getFileName() == null ? "" : parent.getFileName().toString())
                && parent.getParent() != null) {
            return parent.getParent().resolve("runtime").resolve("margin-liabilities.ndjson");
        }
        return parent.resolve("margin-liabilities.ndjson");
    }

    /**
     * A bare file name such as trades.ndjson has no parent, so it maps to the working directory
     * ".".
     */
    private static Path parentOrCurrent(Path path) {
        return path != null && path.getParent() != null ? path.getParent() : Path.of(".");
    }
}
