/*
 * Prepares the on-disk storage layout at startup and moves stray files into an archive.
 * initialize() runs three steps in order. It creates every data and config directory with a
 * .gitkeep marker. It moves files left in the data root by the flat layout to their canonical
 * StoragePaths locations. It then archives a leftover corrupt position-state copy. Archiving and
 * conflict handling share one scheme: the file goes under the archive directory with a UTC
 * timestamp prefix, and uniquePath adds a numeric suffix when that name is already taken.
 */
package com.quameno.smarttrade.storage;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DataDirectoryManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataDirectoryManager.class);
    /**
     * UTC prefix built from dashes and an underscore rather than colons or spaces, so names sort
     * by time and are valid file names. Resolution is one second, so two moves in the same second
     * can ask for the same name, which uniquePath resolves.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")
            .withZone(ZoneOffset.UTC);

    private final StoragePaths paths;

    public DataDirectoryManager(StoragePaths paths) {
        this.paths = paths;
    }

    public static DataDirectoryManager defaults() {
        return new DataDirectoryManager(StoragePaths.defaults());
    }

    /**
     * Order matters: the directories must exist before migration writes under them and before
     * archiving writes into archive/corrupt. Any IOException stops startup as an unchecked
     * IllegalStateException; on success the same StoragePaths given to the constructor is
     * returned.
     */
    public StoragePaths initialize() {
        try {
            createStructure();
            migrateLegacyStructure();
            archiveCorruptPositionState("startup scan");
            LOGGER.info(
                    "EVENT=STORAGE_STRUCTURE_INITIALIZED dataRoot={} configRoot={}",
                    paths.dataRoot(),
                    paths.configRoot()
            );
            return paths;
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to initialize storage structure", exception);
        }
    }

    /**
     * Looks for position-state.json.corrupt beside the canonical position state file in the
     * runtime directory; returns null when no such file exists.
     */
    public Path archiveCorruptPositionState(String reason) {
        return archiveCorruptFile(
                paths.positionStateFile().resolveSibling("position-state.json.corrupt"),
                reason
        );
    }

    /**
     * Best-effort: returns null for a null or missing file and also when the move fails, logging a
     * warning instead of throwing, so callers must handle null. Example: foo.json moved during a
     * given second becomes archive/corrupt/<stamp>-foo.json, or <stamp>-foo.json.1 if that name
     * exists.
     */
    public Path archiveCorruptFile(Path corruptFile, String reason) {
        if (corruptFile == null || !Files.exists(corruptFile)) {
            return null;
        }
        try {
            Path corruptDir = paths.archiveDir().resolve("corrupt");
            Files.createDirectories(corruptDir);
            Path archived = uniquePath(
                    corruptDir.resolve(STAMP.format(Instant.now()) + "-" + corruptFile.getFileName())
            );
            Files.move(corruptFile, archived);
            LOGGER.warn(
                    "EVENT=ARCHIVED_CORRUPT_STATE source={} destination={} reason={}",
                    corruptFile,
                    archived,
                    reason == null ? "unspecified" : reason
            );
            return archived;
        } catch (IOException exception) {
            LOGGER.warn(
                    "EVENT=ARCHIVE_CORRUPT_STATE_FAILED source={} reason={}",
                    corruptFile,
                    exception.getMessage()
            );
            return null;
        }
    }

    /**
     * Safe to repeat on every startup: createDirectories accepts existing directories and
     * touchGitkeep ignores existing markers.
     */
    private void createStructure() throws IOException {
        Files.createDirectories(paths.dataRoot());
        Files.createDirectories(paths.runtimeDir());
        Files.createDirectories(paths.historyDir());
        Files.createDirectories(paths.reportsDir());
        Files.createDirectories(paths.archiveDir());
        Files.createDirectories(paths.backupsDir());
        Files.createDirectories(paths.configRoot());
        touchGitkeep(paths.dataRoot());
        touchGitkeep(paths.runtimeDir());
        touchGitkeep(paths.historyDir());
        touchGitkeep(paths.reportsDir());
        touchGitkeep(paths.archiveDir());
        touchGitkeep(paths.backupsDir());
        touchGitkeep(paths.configRoot());
    }

    private void migrateLegacyStructure() throws IOException {
        // LinkedHashMap keeps insertion order, so migrations run and log in the listed order. Keys
        // are the flat locations directly under the data root and values the canonical ones. For
        // example, data/trade-history.ndjson goes to data/history/trade-history.ndjson, and
        // data/agent_config.json goes under the config root.
        Map<Path, Path> migrations = new LinkedHashMap<>();
        migrations.put(paths.dataRoot().resolve(StoragePaths.EXECUTION_HISTORY_FILE), paths.executionHistoryFile());
        migrations.put(paths.dataRoot().resolve(StoragePaths.TRADE_HISTORY_FILE), paths.tradeHistoryFile());
        migrations.put(paths.dataRoot().resolve(StoragePaths.MARGIN_OPERATIONS_FILE), paths.marginOperationsFile());
        migrations.put(paths.dataRoot().resolve(StoragePaths.MARGIN_LIABILITIES_FILE), paths.marginLiabilitiesFile());
        migrations.put(paths.dataRoot().resolve(StoragePaths.POSITION_STATE_FILE), paths.positionStateFile());
        migrations.put(paths.dataRoot().resolve(StoragePaths.AGENT_CONFIG_FILE), paths.agentConfigFile());
        // The whole olders directory is moved under the archive directory, not a single file.
        migrations.put(paths.dataRoot().resolve("olders"), paths.archiveDir().resolve("olders"));

        for (Map.Entry<Path, Path> migration : migrations.entrySet()) {
            moveLegacyPath(migration.getKey(), migration.getValue());
        }
    }

    /**
     * A missing source is a no-op. When the canonical target already exists it is kept, and the
     * legacy copy goes to archive/legacy-conflicts/<stamp>-<name> instead of overwriting it, so
     * neither copy is lost.
     */
    private void moveLegacyPath(Path source, Path target) throws IOException {
        if (!Files.exists(source)) {
            return;
        }
        // The target's parent is created before the existence check, so it exists even when the
        // source ends up in the conflict archive.
        Files.createDirectories(parentOrCurrent(target));
        if (Files.exists(target)) {
            Path conflict = uniquePath(
                    paths.archiveDir().resolve("legacy-conflicts")
                            .resolve(STAMP.format(Instant.now()) + "-" + source.getFileName())
            );
            Files.createDirectories(parentOrCurrent(conflict));
            Files.move(source, conflict, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.warn(
                    "EVENT=LEGACY_STORAGE_CONFLICT_ARCHIVED source={} canonical={} archived={}",
                    source,
                    target,
                    conflict
            );
            return;
        }
        Files.move(source, target);
        LOGGER.info("EVENT=LEGACY_STORAGE_MIGRATED source={} destination={}", source, target);
    }

    /**
     * Probes name, name.1, name.2 and so on, returning the first path that does not exist. The
     * suffix is always added to the requested name, so it never grows into name.1.2. Example: if x
     * and x.1 exist, the result is x.2.
     */
    private Path uniquePath(Path requested) throws IOException {
        Path candidate = requested;
        int index = 1;
        while (Files.exists(candidate)) {
            String fileName = requested.getFileName().toString();
            candidate = requested.resolveSibling(fileName + "." + index);
            index++;
        }
        return candidate;
    }

    /**
     * Files.createFile throws FileAlreadyExistsException for an existing marker. Catching only
     * that keeps reruns quiet, while other IO errors still reach initialize.
     */
    private void touchGitkeep(Path directory) throws IOException {
        Path gitkeep = directory.resolve(".gitkeep");
        try {
            Files.createFile(gitkeep);
        } catch (FileAlreadyExistsException ignored) {
            // Existing sentinel is enough.
        }
    }

    /**
     * getParent is null for a single-segment relative path such as a bare file name; falling back
     * to the working directory keeps createDirectories from receiving null.
     */
    private Path parentOrCurrent(Path path) {
        Path parent = path.getParent();
        return parent == null ? Path.of(".") : parent;
    }
}
