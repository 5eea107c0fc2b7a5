/*
 * Command-line cleanup of the trading data directories, with soft, session, compact and hard
 * modes. run maps the first recognized flag to a CleanMode and turns failures into exit codes.
 * clean checks confirmation for hard mode, copies the key state files into a fresh timestamped
 * backup folder, runs the mode step, and calls DataDirectoryManager.initialize both before and
 * after it. Every mode first hands stray .corrupt files to the directory manager, then deletes or
 * rewrites files under the StoragePaths locations. Compaction writes through a temp file and a
 * move, so a failed write leaves the original in place.
 */
package com.quameno.smarttrade.storage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CleanDataCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(CleanDataCommand.class);
    /**
     * Second-resolution UTC stamp used as the backup folder name; runs within the same second are
     * told apart by uniqueBackupDir.
     */
    private static final DateTimeFormatter BACKUP_STAMP = DateTimeFormatter
            .ofPattern("yyyy-MM-dd_HH-mm-ss")
            .withZone(ZoneOffset.UTC);
    private static final int DEFAULT_EXECUTION_RECENT_ROWS = 5000;
    /**
     * 512 KiB, that is 524288 bytes; reports at or below this size are never compacted.
     */
    private static final long DEFAULT_REPORT_MAX_BYTES = 512 * 1024;
    /**
     * Execution-history events that may be dropped when older than the recent window; any other
     * event, and any line that cannot be parsed, is kept.
     */
    private static final Set<String> COMPACTABLE_EXECUTION_EVENTS = Set.of(
            "SPOT_SYNC",
            "MARKET_SNAPSHOT",
            "INDICATOR_SNAPSHOT",
            "POSITION_AI_PROMPT",
            "POSITION_AI_RAW_RESPONSE",
            "POSITION_MONITOR",
            "REPAY_AVAILABLE_AMOUNT_FETCHED"
    );

    private final StoragePaths paths;
    private final DataDirectoryManager directoryManager;
    /**
     * Used only to parse single JSON lines during compaction.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public CleanDataCommand(StoragePaths paths) {
        this.paths = paths;
        this.directoryManager = new DataDirectoryManager(paths);
    }

    /**
     * Exit code 2 means no recognized flag, 1 means the clean threw, and 0 means success.
     * IOExceptions inside are wrapped in IllegalStateException, so they also reach the catch
     * below, where mode is never null because the null case has already returned.
     */
    public static int run(String[] args, Scanner scanner) {
        StoragePaths paths = StoragePaths.defaults();
        CleanDataCommand command = new CleanDataCommand(paths);
        CleanMode mode = parseMode(args);
        if (mode == null) {
            System.out.println("Usage: clean_data --soft | --session | --compact | --hard");
            return 2;
        }

        try {
            command.clean(mode, scanner);
            return 0;
        } catch (RuntimeException exception) {
            LOGGER.error("EVENT=CLEAN_DATA_FAILED mode={} reason={}", mode, exception.getMessage(), exception);
            System.err.println("CLEAN_DATA_FAILED mode=" + mode.cliName + " reason=" + exception.getMessage());
            return 1;
        }
    }

    /**
     * The hard-mode check comes before any I/O, so a declined reset makes no backup and changes
     * nothing. The backup is always taken before the mode step, so every listed file that is then
     * deleted or rewritten has a copy.
     */
    public void clean(CleanMode mode, Scanner scanner) {
        if (mode == CleanMode.HARD && !hardResetConfirmed(scanner)) {
            throw new IllegalStateException("Hard reset requires CONFIRM_HARD_RESET=true or explicit prompt confirmation");
        }

        directoryManager.initialize();
        Path backup = createBackup();
        LOGGER.info("EVENT=CLEAN_{}_STARTED backup={}", mode.name(), backup);

        switch (mode) {
            case SOFT -> cleanSoft();
            case COMPACT -> cleanCompact();
            case SESSION -> cleanSession();
            case HARD -> cleanHard();
            default -> throw new IllegalArgumentException("Unsupported clean mode: " + mode);
        }

        directoryManager.initialize();
        LOGGER.info("EVENT=CLEAN_{}_COMPLETED backup={}", mode.name(), backup);
    }

    /**
     * Copies each listed file by name only into the new folder, so the backup is flat. Sources
     * need distinct file names, because Files.copy runs without REPLACE_EXISTING and a second file
     * with the same name would fail the whole backup. Missing sources are logged and skipped.
     */
    public Path createBackup() {
        try {
            Path backupDir = uniqueBackupDir();
            Files.createDirectories(backupDir);
            for (Path source : filesForBackup()) {
                if (!Files.exists(source)) {
                    LOGGER.info("EVENT=BACKUP_FILE_SKIPPED_MISSING path={}", source);
                    continue;
                }
                Path destination = backupDir.resolve(source.getFileName());
                Files.copy(source, destination, StandardCopyOption.COPY_ATTRIBUTES);
                LOGGER.info("EVENT=BACKUP_FILE_SAVED source={} destination={}", source, destination);
            }
            LOGGER.info("EVENT=BACKUP_CREATED path={}", backupDir);
            return backupDir;
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to create clean_data backup", exception);
        }
    }

    /**
     * Leaves history and state files alone. It clears reports, removes files ending in .tmp,
     * .cache, .temp or .log outside history, runtime and backups, and removes cache-like folders
     * under runtime.
     */
    private void cleanSoft() {
        archiveCorruptFiles();
        deleteContents(paths.reportsDir());
        deleteMatchingOperationalFiles(List.of(".tmp", ".cache", ".temp", ".log"));
        deleteNamedRuntimeDirectories(List.of("tmp", "temp", "cache", "caches"));
        LOGGER.info("EVENT=CLEAN_SOFT_COMPLETED");
    }

    /**
     * Removes the five session files outright and clears reports; after this their copies exist
     * only in the backup made by clean.
     */
    private void cleanSession() {
        archiveCorruptFiles();
        deleteIfExists(paths.executionHistoryFile());
        deleteIfExists(paths.tradeHistoryFile());
        deleteIfExists(paths.marginOperationsFile());
        deleteIfExists(paths.marginLiabilitiesFile());
        deleteIfExists(paths.positionStateFile());
        deleteContents(paths.reportsDir());
        LOGGER.info("EVENT=CLEAN_SESSION_COMPLETED");
    }

    /**
     * Margin files keep one row per operationId, execution history keeps recent rows plus the
     * older rows that matter, and the diagnostic report is trimmed only when large.
     */
    private void cleanCompact() {
        archiveCorruptFiles();
        compactLatestJsonByField(paths.marginOperationsFile(), "operationId", "MARGIN_OPERATIONS_COMPACTED");
        compactLatestJsonByField(paths.marginLiabilitiesFile(), "operationId", "MARGIN_LIABILITIES_COMPACTED");
        compactExecutionHistory();
        compactLargeReport(paths.reportsDir().resolve("margin-pretrade-diagnostic.md"));
        LOGGER.info("EVENT=CLEAN_COMPACT_COMPLETED");
    }

    /**
     * Empties runtime, history and reports, and everything in the archive except the corrupt
     * folder, so archived corrupt files survive a hard reset.
     */
    private void cleanHard() {
        archiveCorruptFiles();
        deleteContents(paths.runtimeDir());
        deleteContents(paths.historyDir());
        deleteContents(paths.reportsDir());
        deleteArchiveTemporaryContents();
        LOGGER.info("EVENT=CLEAN_HARD_COMPLETED");
    }

    /**
     * The diagnostic report is listed even though it lives in reportsDir; the header written by
     * compactLargeReport points to this copy.
     */
    private List<Path> filesForBackup() {
        List<Path> files = new ArrayList<>(List.of(
                paths.tradeHistoryFile(),
                paths.executionHistoryFile(),
                paths.marginLiabilitiesFile(),
                paths.marginOperationsFile(),
                paths.positionStateFile()
        ));
        Path marginDiagnostic = paths.reportsDir().resolve("margin-pretrade-diagnostic.md");
        files.add(marginDiagnostic);
        return files;
    }

    /**
     * Keeps the last line seen for each non-blank id, in the order each id first appeared, placed
     * after all lines that have no id or do not parse; blank lines are dropped. For lines A(id 1),
     * B(no id), C(id 2), D(id 1) the result is B, D, C. beforeRows also counts blank lines.
     */
    private void compactLatestJsonByField(Path file, String fieldName, String eventName) {
        if (!Files.exists(file)) {
            LOGGER.info("EVENT={}_SKIPPED_MISSING path={}", eventName, file);
            return;
        }
        try {
            List<String> lines = Files.readAllLines(file);
            Map<String, String> latestById = new LinkedHashMap<>();
            List<String> passthrough = new ArrayList<>();

            for (String line : lines) {
                if (line == null || line.isBlank()) {
                    continue;
                }
                try {
                    JsonNode node = objectMapper.readTree(line);
                    JsonNode idNode = node.get(fieldName);
                    // asText() on an object or array gives an empty string, so such ids go to
                    // passthrough just like missing ones.
                    String id = idNode == null || idNode.asText().isBlank() ? null : idNode.asText();
                    if (id == null) {
                        passthrough.add(line);
                        continue;
                    }
                    latestById.put(id, line);
                } catch (IOException parseException) {
                    passthrough.add(line);
                }
            }

            List<String> compacted = new ArrayList<>(passthrough.size() + latestById.size());
            compacted.addAll(passthrough);
            compacted.addAll(latestById.values());
            writeLinesAtomically(file, compacted);
            LOGGER.info(
                    "EVENT={} path={} beforeRows={} afterRows={} uniqueKeys={}",
                    eventName,
                    file,
                    lines.size(),
                    compacted.size(),
                    latestById.size()
            );
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to compact file: " + file, exception);
        }
    }

    private void compactExecutionHistory() {
        Path file = paths.executionHistoryFile();
        if (!Files.exists(file)) {
            LOGGER.info("EVENT=EXECUTION_HISTORY_COMPACT_SKIPPED_MISSING path={}", file);
            return;
        }
        try {
            List<String> lines = Files.readAllLines(file);
            int recentRows = executionRecentRows();
            int recentStart = Math.max(0, lines.size() - recentRows);
            List<String> compacted = new ArrayList<>(lines.size());

            for (int index = 0; index < lines.size(); index++) {
                String line = lines.get(index);
                if (line == null || line.isBlank()) {
                    continue;
                }
                if (index >= recentStart || shouldKeepHistoricalExecutionLine(line)) {
                    compacted.add(line);
                }
            }

            writeLinesAtomically(file, compacted);
            LOGGER.info(
                    "EVENT=EXECUTION_HISTORY_COMPACTED path={} beforeRows={} afterRows={} recentRows={}",
                    file,
                    lines.size(),
                    compacted.size(),
                    recentRows
            );
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to compact execution history", exception);
        }
    }

    /**
     * A line without an event field maps to an empty string, which is not in the set, so it is
     * kept; lines that cannot be parsed are kept too.
     */
    private boolean shouldKeepHistoricalExecutionLine(String line) {
        try {
            JsonNode node = objectMapper.readTree(line);
            JsonNode eventNode = node.get("event");
            String event = eventNode == null ? "" : eventNode.asText("");
            return !COMPACTABLE_EXECUTION_EVENTS.contains(event);
        } catch (IOException exception) {
            return true;
        }
    }

    private void compactLargeReport(Path report) {
        try {
            if (!Files.exists(report) || Files.size(report) <= DEFAULT_REPORT_MAX_BYTES) {
                return;
            }
            List<String> lines = Files.readAllLines(report);
            int keepLines = Math.min(lines.size(), 1000);
            List<String> compacted = new ArrayList<>();
            compacted.add("# Compacted operational report");
            compacted.add("");
            compacted.add("Original report was preserved in the automatic clean_data backup.");
            compacted.add("Showing the latest " + keepLines + " lines.");
            compacted.add("");
            compacted.addAll(lines.subList(lines.size() - keepLines, lines.size()));
            writeLinesAtomically(report, compacted);
            LOGGER.info("EVENT=REPORT_COMPACTED path={} beforeRows={} afterRows={}", report, lines.size(), compacted.size());
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to compact report: " + report, exception);
        }
    }

    /**
     * The environment value is raised to at least 1000, and a non-numeric value falls back to
     * 5000: "200" and "-5" give 1000, "8000" gives 8000, and "abc" gives 5000.
     */
    private int executionRecentRows() {
        String configured = System.getenv("SMARTTRADE_COMPACT_KEEP_RECENT_EXECUTION_ROWS");
        if (configured == null || configured.isBlank()) {
            return DEFAULT_EXECUTION_RECENT_ROWS;
        }
        try {
            return Math.max(1000, Integer.parseInt(configured));
        } catch (NumberFormatException ignored) {
            return DEFAULT_EXECUTION_RECENT_ROWS;
        }
    }

    /**
     * Writes to a sibling temp file and then moves it over the target, preferring an atomic move
     * and falling back to a plain replacing move where the file system lacks one. Files.write
     * truncates any temp file left from an earlier run.
     */
    private void writeLinesAtomically(Path target, List<String> lines) throws IOException {
        Files.createDirectories(target.getParent());
        Path temp = target.resolveSibling(target.getFileName() + ".compact.tmp");
        Files.write(temp, lines);
        try {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Skips anything already under archiveDir so archived files are not handed over again; the
     * reason passed along is clean_data.
     */
    private void archiveCorruptFiles() {
        if (!Files.exists(paths.dataRoot())) {
            return;
        }
        try (Stream<Path> stream = Files.walk(paths.dataRoot())) {
            stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".corrupt"))
                    .filter(path -> !path.startsWith(paths.archiveDir()))
                    .forEach(path -> directoryManager.archiveCorruptFile(path, "clean_data"));
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to archive corrupt files", exception);
        }
    }

    /**
     * Matches on file-name suffix only. Reports and archive are not excluded, so a .log file in
     * the archive is removed too.
     */
    private void deleteMatchingOperationalFiles(List<String> suffixes) {
        if (!Files.exists(paths.dataRoot())) {
            return;
        }
        try (Stream<Path> stream = Files.walk(paths.dataRoot())) {
            stream
                    .filter(Files::isRegularFile)
                    .filter(path -> !path.startsWith(paths.historyDir()))
                    .filter(path -> !path.startsWith(paths.runtimeDir()))
                    .filter(path -> !path.startsWith(paths.backupsDir()))
                    .filter(path -> suffixes.stream().anyMatch(suffix -> path.getFileName().toString().endsWith(suffix)))
                    .forEach(this::deleteIfExists);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to delete temporary operational files", exception);
        }
    }

    /**
     * Folder names are compared in lower case, so Cache or TMP also match. Reverse order visits
     * nested matches such as runtime/cache/tmp before runtime/cache, and deleteTree returns early
     * for a path that was already removed with its parent.
     */
    private void deleteNamedRuntimeDirectories(List<String> names) {
        if (!Files.exists(paths.runtimeDir())) {
            return;
        }
        try (Stream<Path> stream = Files.walk(paths.runtimeDir())) {
            stream
                    .filter(Files::isDirectory)
                    .filter(path -> !path.equals(paths.runtimeDir()))
                    .filter(path -> names.contains(path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .sorted(Comparator.reverseOrder())
                    .forEach(this::deleteTree);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to delete runtime cache directories", exception);
        }
    }

    /**
     * Removes each child of the directory but keeps the directory itself.
     */
    private void deleteContents(Path directory) {
        if (!Files.exists(directory)) {
            return;
        }
        try (Stream<Path> stream = Files.list(directory)) {
            stream.forEach(this::deleteTree);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to delete directory contents: " + directory, exception);
        }
    }

    /**
     * Only a direct child named exactly corrupt is kept.
     */
    private void deleteArchiveTemporaryContents() {
        if (!Files.exists(paths.archiveDir())) {
            return;
        }
        try (Stream<Path> stream = Files.list(paths.archiveDir())) {
            stream
                    .filter(path -> !"corrupt".equals(path.getFileName().toString()))
                    .forEach(this::deleteTree);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to delete archive temporary contents", exception);
        }
    }

    /**
     * Reverse lexical order puts every child before its parent, so each directory is empty by the
     * time it is deleted.
     */
    private void deleteTree(Path path) {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(path)) {
            stream
                    .sorted(Comparator.reverseOrder())
                    .forEach(this::deleteIfExists);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to delete path: " + path, exception);
        }
    }

    /**
     * Logs only when something was actually removed; an absent path is not an error.
     */
    private void deleteIfExists(Path path) {
        try {
            if (Files.deleteIfExists(path)) {
                LOGGER.info("EVENT=CLEAN_FILE_REMOVED path={}", path);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to delete path: " + path, exception);
        }
    }

    /**
     * On a clash with an existing folder it tries stamp.1, stamp.2 and so on; createBackup creates
     * the chosen path afterwards.
     */
    private Path uniqueBackupDir() throws IOException {
        Path requested = paths.backupsDir().resolve(BACKUP_STAMP.format(Instant.now()));
        Path candidate = requested;
        int index = 1;
        while (Files.exists(candidate)) {
            candidate = requested.resolveSibling(requested.getFileName() + "." + index);
            index++;
        }
        return candidate;
    }

    /**
     * Confirmation comes from the environment (true in any case) or from an exact, case-sensitive
     * HARD_RESET typed at the prompt. With no scanner and no environment flag the hard reset is
     * refused, and if input has ended, nextLine throws and run returns 1.
     */
    private boolean hardResetConfirmed(Scanner scanner) {
        if ("true".equalsIgnoreCase(System.getenv("CONFIRM_HARD_RESET"))) {
            return true;
        }
        if (scanner == null) {
            return false;
        }
        System.out.print("Type HARD_RESET to confirm clean_data --hard: ");
        String answer = scanner.nextLine();
        return "HARD_RESET".equals(answer);
    }

    /**
     * The first recognized flag wins and unknown arguments are ignored, so --verbose --hard --soft
     * selects HARD; with no recognized flag it returns null.
     */
    private static CleanMode parseMode(String[] args) {
        if (args == null) {
            return null;
        }
        for (String arg : args) {
            if ("--soft".equals(arg)) {
                return CleanMode.SOFT;
            }
            if ("--session".equals(arg)) {
                return CleanMode.SESSION;
            }
            if ("--compact".equals(arg)) {
                return CleanMode.COMPACT;
            }
            if ("--hard".equals(arg)) {
                return CleanMode.HARD;
            }
        }
        return null;
    }

    public enum CleanMode {
        SOFT("--soft"),
        COMPACT("--compact"),
        SESSION("--session"),
        HARD("--hard");

        /**
         * Flag text shown in the failure message that run prints.
         */
        private final String cliName;

        CleanMode(String cliName) {
            this.cliName = cliName;
        }
    }
}
