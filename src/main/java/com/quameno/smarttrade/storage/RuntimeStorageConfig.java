/*
 * Returns a new AgentConfig, built from the given config's builder, with its execution history,
 * trade history and position state paths set to the canonical StoragePaths locations.
 */
package com.quameno.smarttrade.storage;

import com.quameno.smarttrade.config.AgentConfig;

public final class RuntimeStorageConfig {

    private RuntimeStorageConfig() {
    }

    public static AgentConfig applyCanonicalPaths(AgentConfig config) {
        // Roots are read from system properties again on every call.
        StoragePaths paths = StoragePaths.defaults();
        return config.toBuilder()
                .executionHistoryFilePath(paths.executionHistoryFile().toString())
                .tradeHistoryFilePath(paths.tradeHistoryFile().toString())
                .positionStateFilePath(paths.positionStateFile().toString())
                .build();
    }
}
