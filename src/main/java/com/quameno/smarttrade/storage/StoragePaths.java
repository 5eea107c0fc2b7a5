/*
 * Immutable description of where storage lives: a data root and a config root, with every
 * subdirectory and file path derived from them on each call rather than stored. history holds the
 * .ndjson logs, runtime holds margin liabilities and position state, and the agent config sits
 * under the config root. defaults() reads both roots from system properties, so separate callers
 * agree on locations as long as those properties stay the same.
 */
package com.quameno.smarttrade.storage;

import java.nio.file.Path;

public final class StoragePaths {

    public static final String DATA_ROOT_PROPERTY = "smarttrade.dataRoot";
    public static final String CONFIG_ROOT_PROPERTY = "smarttrade.configRoot";

    /**
     * Bare file names; DataDirectoryManager also resolves them directly under the data root to
     * find files left by the flat layout.
     */
    public static final String EXECUTION_HISTORY_FILE = "execution-history.ndjson";
    public static final String TRADE_HISTORY_FILE = "trade-history.ndjson";
    public static final String MARGIN_OPERATIONS_FILE = "margin-operations.ndjson";
    public static final String MARGIN_LIABILITIES_FILE = "margin-liabilities.ndjson";
    public static final String POSITION_STATE_FILE = "position-state.json";
    public static final String AGENT_CONFIG_FILE = "agent_config.json";
    public static final String DATASET_MANIFEST_FILE = "dataset-manifests.ndjson";

    private final Path dataRoot;
    private final Path configRoot;

    /**
     * Both roots are normalized, and a null root becomes the current directory, so derived paths
     * never start from null.
     */
    public StoragePaths(Path dataRoot, Path configRoot) {
        this.dataRoot = normalize(dataRoot);
        this.configRoot = normalize(configRoot);
    }

    /**
     * When a property is unset or blank, the roots fall back to relative data and config, which
     * resolve against the working directory.
     */
    public static StoragePaths defaults() {
        return new StoragePaths(
                configuredPath(DATA_ROOT_PROPERTY, "data"),
                configuredPath(CONFIG_ROOT_PROPERTY, "config")
        );
    }

    public Path dataRoot() {
        return dataRoot;
    }

    public Path configRoot() {
        return configRoot;
    }

    public Path runtimeDir() {
        return dataRoot.resolve("runtime");
    }

    public Path historyDir() {
        return dataRoot.resolve("history");
    }

    public Path reportsDir() {
        return dataRoot.resolve("reports");
    }

    public Path archiveDir() {
        return dataRoot.resolve("archive");
    }

    public Path backupsDir() {
        return dataRoot.resolve("backups");
    }

    public Path datasetsDir() {
        return dataRoot.resolve("datasets");
    }

    public Path datasetManifestsDir() {
        return datasetsDir().resolve("manifests");
    }

    public Path datasetManifestFile() {
        return datasetManifestsDir().resolve(DATASET_MANIFEST_FILE);
    }

    public Path executionHistoryFile() {
        return historyDir().resolve(EXECUTION_HISTORY_FILE);
    }

    public Path tradeHistoryFile() {
        return historyDir().resolve(TRADE_HISTORY_FILE);
    }

    public Path marginOperationsFile() {
        return historyDir().resolve(MARGIN_OPERATIONS_FILE);
    }

    public Path marginLiabilitiesFile() {
        return runtimeDir().resolve(MARGIN_LIABILITIES_FILE);
    }

    public Path positionStateFile() {
        return runtimeDir().resolve(POSITION_STATE_FILE);
    }

    public Path agentConfigFile() {
        return configRoot.resolve(AGENT_CONFIG_FILE);
    }

    /**
     * normalize drops redundant . and name/.. segments, e.g. data/./x/.. becomes data; it does not
     * make a path absolute.
     */
    private static Path normalize(Path path) {
        return path == null ? Path.of(".") : path.normalize();
    }

    /**
     * The value is trimmed, so leading or trailing spaces in a property do not become part of the
     * directory name; a blank value counts as unset.
     */
    private static Path configuredPath(String property, String defaultPath) {
        String value = System.getProperty(property);
        if (value == null || value.isBlank()) {
            return Path.of(defaultPath);
        }
        return Path.of(value.trim());
    }
}
