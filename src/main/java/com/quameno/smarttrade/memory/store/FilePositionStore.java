/*
 * Persists a single Position as a JSON file and serves it from an in-memory cache. Every save
 * writes a .tmp sibling, rereads and validates it, copies the current file to a .bak sibling, and
 * then moves the tmp over the target, trying an atomic move before a plain one; the cache changes
 * only after that commit. On construction a leftover tmp is validated and committed before the
 * file is loaded. An unreadable file is archived and the .bak is restored in its place. Every
 * loaded or saved value passes through normalize.
 */
package com.quameno.smarttrade.memory.store;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionStatus;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.storage.DataDirectoryManager;
import com.quameno.smarttrade.storage.StoragePaths;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class FilePositionStore implements PositionStore {

    private final Path filePath;
    private final ObjectMapper objectMapper;
    private final AgentLogger logger;
    private final MoveStrategy moveStrategy;
    private final PositionFileValidator validator;
    /**
     * Serialises save calls; get reads the volatile cache without taking this lock.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Holds the last committed value, or null when nothing valid is stored. It is volatile so a
     * value saved on one thread is seen by get on others.
     */
    private volatile Position cached;

    public FilePositionStore(Path filePath, ObjectMapper objectMapper, AgentLogger logger) {
        // Public construction uses Files.move and no custom validator, so files are checked by
        // parsing them with the mapper.
        this(filePath, objectMapper, logger, Files::move, null);
    }

    FilePositionStore(
            Path filePath,
            ObjectMapper objectMapper,
            AgentLogger logger,
            MoveStrategy moveStrategy,
            PositionFileValidator validator
    ) {
        this.filePath = filePath;
        // Works on a copy with discovered modules registered, so the caller's mapper is left
        // unchanged.
        this.objectMapper = objectMapper.copy().findAndRegisterModules();
        this.logger = logger;
        this.moveStrategy = moveStrategy;
        this.validator = validator;
        // Recovery runs before loading, so a tmp left by an interrupted save is committed first
        // and becomes the value loadFromDisk reads.
        this.recoverTempFileIfPresent();
        this.cached = loadFromDisk();
    }

    @Override
    public Position get() {
        return cached;
    }

    @Override
    public void save(Position position) {
        lock.lock();
        try {
            // The normalized value is what gets written and cached, so a closed or zero-size
            // position is stored as a flat one.
            Position normalized = normalize(position);
            Files.createDirectories(filePath.getParent());
            Path tempFile = tempFile();
            logger.infoEvent("memory", "POSITION_STATE_WRITE_STARTED", null, Map.of("path", filePath.toString()));
            // SYNC and TRUNCATE_EXISTING make the tmp hold only this value and reach storage
            // before validation rereads it.
            Files.writeString(
                tempFile,
                objectMapper.writeValueAsString(normalized),
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE,
                StandardOpenOption.SYNC
            );
            logger.infoEvent("memory", "POSITION_STATE_TMP_WRITTEN", null, Map.of("tmp", tempFile.toString(), "target", filePath.toString()));
            // Rereading the tmp catches a value that cannot be read back before it can replace the
            // committed file.
            validatePositionFile(tempFile);
            logger.infoEvent("memory", "POSITION_STATE_TMP_VALIDATED", null, Map.of("tmp", tempFile.toString(), "target", filePath.toString()));
            commitValidatedTemp(tempFile, filePath);
            // The cache is set only after the commit, so on any failure get keeps returning the
            // previous value.
            cached = normalized;
            logger.infoEvent("memory", "POSITION_STATE_WRITE_COMMITTED", null, normalized);
            logger.infoEvent("memory", "position_persisted", null, normalized);
        } catch (IOException exception) {
            logger.warnEvent("memory", "POSITION_STATE_WRITE_FAILED", null, exceptionDetails(filePath, tempFile(), exception));
            // When both moves failed, the specific message is kept; any other I/O failure gets a
            // generic one. In both cases the cause is chained.
            throw new IllegalStateException(
                    exception.getMessage() != null && exception.getMessage().contains("after atomic and fallback move")
                            ? exception.getMessage()
                            : "Failed to persist position state",
                    exception
            );
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null for a missing or blank file. A read or parse failure archives the target and
     * falls back to the .bak file, which also yields null when it is absent or invalid.
     */
    private Position loadFromDisk() {
        if (!Files.exists(filePath)) {
            return null;
        }
        try {
            String raw = Files.readString(filePath);
            if (raw.isBlank()) {
                return null;
            }
            return normalize(objectMapper.readValue(raw, Position.class));
        } catch (IOException exception) {
            logger.warnEvent("memory", "position_store_recovered", null, exceptionDetails(filePath, null, exception));
            backupCorruptFile(exception.getMessage());
            return restoreFromBackup(exception);
        }
    }

    private void backupCorruptFile(String reason) {
        archiveCorruptPath(filePath, reason, "POSITION_STATE_CORRUPT_ARCHIVED");
    }

    /**
     * A tmp that fails validation is archived and the target is left as it was; a valid tmp is
     * committed. If that commit fails, the failure is only logged and the tmp stays for the next
     * start.
     */
    private void recoverTempFileIfPresent() {
        Path tempFile = tempFile();
        if (!Files.exists(tempFile)) {
            return;
        }
        try {
            validatePositionFile(tempFile);
            logger.infoEvent("memory", "POSITION_STATE_TMP_VALIDATED", null, Map.of("tmp", tempFile.toString(), "target", filePath.toString()));
        } catch (IOException exception) {
            logger.warnEvent("memory", "POSITION_STATE_VALIDATION_FAILED", null, exceptionDetails(filePath, tempFile, exception));
            archiveCorruptPath(tempFile, exception.getMessage(), "POSITION_STATE_TMP_ARCHIVED_CORRUPT");
            return;
        }
        try {
            commitValidatedTemp(tempFile, filePath);
            logger.warnEvent("memory", "POSITION_STATE_TMP_RECOVERED", null, Map.of("tmp", tempFile.toString(), "target", filePath.toString()));
        } catch (IOException exception) {
            logger.warnEvent("memory", "POSITION_STATE_COMMIT_FAILED", null, exceptionDetails(filePath, tempFile, exception));
        }
    }

    /**
     * The backup is validated first, then copied rather than moved to the tmp, so the .bak stays
     * where it is. If the backup also fails, it is archived and the store starts with null.
     */
    private Position restoreFromBackup(IOException sourceException) {
        Path backup = backupFile();
        if (!Files.exists(backup)) {
            return null;
        }
        try {
            Position restored = normalize(validatePositionFile(backup));
            Path tempFile = tempFile();
            Files.copy(backup, tempFile, StandardCopyOption.REPLACE_EXISTING);
            commitValidatedTemp(tempFile, filePath);
            logger.warnEvent(
                    "memory",
                    "POSITION_STATE_RESTORED_FROM_BACKUP",
                    null,
                    Map.of("backup", backup.toString(), "target", filePath.toString(), "reason", sourceException.getMessage() == null ? "" : sourceException.getMessage())
            );
            return restored;
        } catch (IOException exception) {
            logger.warnEvent("memory", "POSITION_STATE_BACKUP_RESTORE_FAILED", null, exceptionDetails(filePath, backup, exception));
            archiveCorruptPath(backup, exception.getMessage(), "POSITION_STATE_CORRUPT_ARCHIVED");
            return null;
        }
    }

    /**
     * With no validator the file is parsed with the mapper. In both cases the result is
     * normalized, and a failure is logged and then rethrown to the caller.
     */
    private Position validatePositionFile(Path path) throws IOException {
        try {
            Position validated = validator == null
                    ? objectMapper.readValue(Files.readString(path), Position.class)
                    : validator.validate(path);
            return normalize(validated);
        } catch (IOException exception) {
            logger.warnEvent("memory", "POSITION_STATE_VALIDATION_FAILED", null, exceptionDetails(filePath, path, exception));
            throw exception;
        }
    }

    private void commitValidatedTemp(Path tempFile, Path targetFile) throws IOException {
        // The current target is copied to .bak before it is replaced, so after a commit .bak holds
        // the file that was overwritten.
        backupCurrentTarget(targetFile);
        try {
            moveStrategy.move(tempFile, targetFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            logger.infoEvent("memory", "POSITION_STATE_ATOMIC_MOVE_COMMITTED", null, Map.of("tmp", tempFile.toString(), "target", targetFile.toString()));
        } catch (IOException atomicException) {
            logger.warnEvent("memory", "POSITION_STATE_ATOMIC_MOVE_FAILED", null, exceptionDetails(targetFile, tempFile, atomicException));
            try {
                // This plain move runs only after the atomic move throws, and it keeps
                // REPLACE_EXISTING so an existing target is still overwritten.
                moveStrategy.move(tempFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
                logger.warnEvent(
                        "memory",
                        "POSITION_STATE_FALLBACK_MOVE_USED",
                        null,
                        Map.of(
                                "tmp", tempFile.toString(),
                                "target", targetFile.toString(),
                                "atomicExceptionClass", atomicException.getClass().getName(),
                                "atomicExceptionMessage", atomicException.getMessage() == null ? "" : atomicException.getMessage()
                        )
                );
            } catch (IOException fallbackException) {
                fallbackException.addSuppressed(atomicException);
                Map<String, Object> details = exceptionDetails(targetFile, tempFile, fallbackException);
                details.put("atomicExceptionClass", atomicException.getClass().getName());
                details.put("atomicExceptionMessage", atomicException.getMessage() == null ? "" : atomicException.getMessage());
                logger.warnEvent("memory", "POSITION_STATE_COMMIT_FAILED", null, details);
                // save looks for this message text to keep the specific error; the atomic failure
                // travels as a suppressed exception of the cause.
                throw new IOException("Failed to persist position state after atomic and fallback move", fallbackException);
            }
        }
    }

    private void backupCurrentTarget(Path targetFile) throws IOException {
        if (Files.exists(targetFile)) {
            Files.copy(targetFile, backupFile(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Renames the bad file to a .corrupt sibling and hands it to DataDirectoryManager with the
     * reason. A missing path does nothing, and any I/O failure here is logged and swallowed so
     * loading carries on.
     */
    private void archiveCorruptPath(Path corruptPath, String reason, String event) {
        try {
            if (!Files.exists(corruptPath)) {
                return;
            }
            Path stagedCorrupt = corruptPath.resolveSibling(corruptPath.getFileName() + ".corrupt");
            Files.move(corruptPath, stagedCorrupt, StandardCopyOption.REPLACE_EXISTING);
            Path archived = new DataDirectoryManager(storagePathsForFile())
                    .archiveCorruptFile(stagedCorrupt, reason);
            logger.warnEvent(
                    "memory",
                    event,
                    null,
                    Map.of("path", corruptPath.toString(), "archivePath", archived.toString(), "reason", reason == null ? "" : reason)
            );
        } catch (IOException ignored) {
            logger.warnEvent("memory", "position_store_backup_failed", null, corruptPath.toString());
        }
    }

    /**
     * The map is mutable and keeps insertion order so callers can append keys such as the
     * atomic-move details. target is stored under both target and path, and a null message becomes
     * an empty string.
     */
    private Map<String, Object> exceptionDetails(Path target, Path tmp, IOException exception) {
        Map<String, Object> details = new LinkedHashMap<>();
        if (target != null) {
            details.put("target", target.toString());
            details.put("path", target.toString());
        }
        if (tmp != null) {
            details.put("tmp", tmp.toString());
        }
        details.put("exceptionClass", exception.getClass().getName());
        details.put("exceptionMessage", exception.getMessage() == null ? "" : exception.getMessage());
        details.put("reason", exception.getMessage() == null ? "" : exception.getMessage());
        // Mapping errors also record which JSON field failed.
        if (exception instanceof JsonMappingException mappingException) {
            details.put("fieldPath", mappingException.getPathReference());
        }
        return details;
    }

    private Path tempFile() {
        // position.json becomes position.json.tmp in the same folder, so the commit move stays
        // within one directory.
        return filePath.resolveSibling(filePath.getFileName() + ".tmp");
    }

    private Path backupFile() {
        return filePath.resolveSibling(filePath.getFileName() + ".bak");
    }

    /**
     * Derives the data root from the file's folder: data/runtime/position.json gives data,
     * other/position.json gives other, and a bare file name gives data. The config root is the
     * data root's sibling named config.
     */
    private StoragePaths storagePathsForFile() {
        Path parent = filePath.getParent();
        Path dataRoot;
        if (parent == null) {
            dataRoot = Path.of("data");
        } else if ("runtime".equals(parent.getFileName().toString()) && parent.getParent() != null) {
            dataRoot = parent.getParent();
        } else {
            dataRoot = parent;
        }
        Path configRoot = dataRoot.resolveSibling("config");
        return new StoragePaths(dataRoot, configRoot);
    }

    /**
     * Checks run in order. A blank symbol is returned untouched. A liability-only recovery becomes
     * RECOVERY_ONLY with unit count 0, even if it is also closed or empty. After that, a null or
     * CLOSED status, a null or non-positive size, or a null side each collapse to Position.flat
     * for the symbol; for example, a non-closed position with size 0 becomes flat whatever its
     * side.
     */
    private Position normalize(Position position) {
        if (position == null) {
            return null;
        }
        if (position.getSymbol() == null || position.getSymbol().isBlank()) {
            return position;
        }
        if (position.isLiabilityOnlyRecovery()) {
            Position recovery = position.toBuilder()
                .status(PositionStatus.RECOVERY_ONLY)
                .unitCount(0)
                .build();
            logger.warnEvent("memory", "POSITION_STATE_LIABILITY_ONLY", null, recovery);
            logger.warnEvent("memory", "RECOVERY_ONLY_STATE_DETECTED", null, recovery);
            return recovery;
        }
        if (position.getStatus() == null || position.getStatus() == PositionStatus.CLOSED) {
            return Position.flat(position.getSymbol());
        }
        if (position.getSize() == null || position.getSize().compareTo(BigDecimal.ZERO) <= 0) {
            return Position.flat(position.getSymbol());
        }
        if (position.getSide() == null) {
            return Position.flat(position.getSymbol());
        }
        return position;
    }

    /**
     * Has the same shape as Files.move, so that method can be passed as a method reference.
     */
    @FunctionalInterface
    interface MoveStrategy {
        void move(Path source, Path target, CopyOption... options) throws IOException;
    }

    @FunctionalInterface
    interface PositionFileValidator {
        Position validate(Path path) throws IOException;
    }
}
