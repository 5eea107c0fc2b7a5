/*
 * Stores margin operation records as an append-only file of JSON lines, keyed by operation id, and
 * mirrors the latest record per id in an in-memory repository. The constructor replays the file
 * into that cache, so restarts resume from the last line written for each operation. A save is
 * ignored when nothing compared has changed. Otherwise it appends under a lock and updates the
 * cache only after the write. Lookups and the active-operation query are answered from the cache
 * alone.
 */
package com.quameno.smarttrade.executor.spot.margin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.executor.model.MarginOperationRecord;
import com.quameno.smarttrade.memory.log.AgentLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

public class FileMarginOperationRepository implements MarginOperationRepository {

    private final Path filePath;
    private final ObjectMapper objectMapper;
    private final AgentLogger logger;
    /**
     * Latest record per operation id; findByOperationId and findActive both read only from here.
     */
    private final InMemoryMarginOperationRepository cache = new InMemoryMarginOperationRepository();
    /**
     * Keeps the duplicate check, the append and the cache update of one save from interleaving
     * with another save.
     */
    private final ReentrantLock writeLock = new ReentrantLock();

    public FileMarginOperationRepository(Path filePath, ObjectMapper objectMapper, AgentLogger logger) {
        this.filePath = filePath;
        this.objectMapper = objectMapper;
        this.logger = logger;
        // Later lines for the same operation id replace earlier ones, so the cache ends at each
        // operation's most recent step. A line that fails to parse makes the constructor throw.
        loadAll().forEach(cache::save);
    }

    @Override
    public void save(MarginOperationRecord record) {
        writeLock.lock();
        try {
            Optional<MarginOperationRecord> existing = cache.findByOperationId(record.getOperationId());
            // Skipping unchanged records means resaving the same step, for example on a repeated
            // pass over an operation, does not grow the file.
            if (existing.isPresent() && !hasMaterialChange(existing.get(), record)) {
                logger.info("EVENT=MARGIN_OPERATION_DUPLICATE_SKIPPED operationId={} step={}",
                        record.getOperationId(), record.getStep());
                return;
            }

            // Ensures the parent folder exists before the file is created in append mode.
            Files.createDirectories(filePath.getParent());
            try (FileChannel channel = FileChannel.open(
                    filePath,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND,
                    StandardOpenOption.DSYNC
            ); BufferedWriter writer = Files.newBufferedWriter(
                    filePath,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND,
                    StandardOpenOption.DSYNC
            )) {
                // Writes one JSON object per line, flushed with DSYNC, which is the layout loadAll
                // parses line by line.
                writer.write(objectMapper.writeValueAsString(record));
                writer.newLine();
                writer.flush();
            }
            // Updated only after the append returns, so a write failure leaves the cache agreeing
            // with the file.
            cache.save(record);
            logger.info("EVENT=MARGIN_OPERATION_RECORDED operationId={} step={}",
                    record.getOperationId(), record.getStep());
        } catch (IOException exception) {
            // Unchecked wrapping of the I/O failure; the lock is still released in the finally
            // block.
            throw new IllegalStateException("Failed to append margin operation record", exception);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Compares step, truth level, debt and exposure figures, retry schedule and creation time as
     * well as identity fields. A retryCount change from 1 to 2 with everything else equal
     * therefore appends a new line, while an identical resave is skipped.
     */
    private boolean hasMaterialChange(MarginOperationRecord previous, MarginOperationRecord next) {
        return !Objects.equals(previous.getOperationId(), next.getOperationId())
                || !Objects.equals(previous.getTraceId(), next.getTraceId())
                || !Objects.equals(previous.getSymbol(), next.getSymbol())
                || previous.getSide() != next.getSide()
                || previous.getStep() != next.getStep()
                || previous.getTruthLevel() != next.getTruthLevel()
                || !Objects.equals(previous.getLiabilityAsset(), next.getLiabilityAsset())
                || !Objects.equals(previous.getRequestedQuantity(), next.getRequestedQuantity())
                || !Objects.equals(previous.getExpectedNotional(), next.getExpectedNotional())
                || !Objects.equals(previous.getBorrowAmount(), next.getBorrowAmount())
                || !Objects.equals(previous.getFilledQuantity(), next.getFilledQuantity())
                || !Objects.equals(previous.getRepaidAmount(), next.getRepaidAmount())
                || !Objects.equals(previous.getOutstandingAmount(), next.getOutstandingAmount())
                || !Objects.equals(previous.getBorrowTxRef(), next.getBorrowTxRef())
                || !Objects.equals(previous.getRepayTxRef(), next.getRepayTxRef())
                || !Objects.equals(previous.getLinkedOrderIds(), next.getLinkedOrderIds())
                || !Objects.equals(previous.getClientOrderId(), next.getClientOrderId())
                || !Objects.equals(previous.getActionType(), next.getActionType())
                || !Objects.equals(previous.getSource(), next.getSource())
                || !Objects.equals(previous.getStatusReason(), next.getStatusReason())
                || !Objects.equals(previous.getRealDebtAmount(), next.getRealDebtAmount())
                || !Objects.equals(previous.getRealDebtNotional(), next.getRealDebtNotional())
                || !Objects.equals(previous.getNetExposureBase(), next.getNetExposureBase())
                || !Objects.equals(previous.getNetExposureNotional(), next.getNetExposureNotional())
                || !Objects.equals(previous.getRepayableAmount(), next.getRepayableAmount())
                || !Objects.equals(previous.getAvailableRepayBalance(), next.getAvailableRepayBalance())
                || !Objects.equals(previous.getMissingRepayAmount(), next.getMissingRepayAmount())
                || !Objects.equals(previous.getRepayBlockedReason(), next.getRepayBlockedReason())
                || previous.getRecoveryClassification() != next.getRecoveryClassification()
                || !Objects.equals(previous.getNextRetryAt(), next.getNextRetryAt())
                || !Objects.equals(previous.getRetryUntil(), next.getRetryUntil())
                || !Objects.equals(previous.getRetryCount(), next.getRetryCount())
                || previous.getCreatedAt() != next.getCreatedAt();
    }

    @Override
    public Optional<MarginOperationRecord> findByOperationId(String operationId) {
        return cache.findByOperationId(operationId);
    }

    @Override
    public List<MarginOperationRecord> findActive() {
        // Answered from the cache, so an operation counts as active only when its latest record is
        // not in a finished step, as the in-memory repository defines it.
        return cache.findActive();
    }

    @Override
    public List<MarginOperationRecord> loadAll() {
        // No file yet is treated as an empty history.
        if (!Files.exists(filePath)) {
            return List.of();
        }
        List<MarginOperationRecord> records = new ArrayList<>();
        // Reads the raw file rather than the cache, so every step ever appended is returned, not
        // just the latest per operation.
        try (BufferedReader reader = Files.newBufferedReader(filePath)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are ignored rather than handed to the JSON parser.
                if (line.isBlank()) {
                    continue;
                }
                records.add(objectMapper.readValue(line, MarginOperationRecord.class));
            }
            return records;
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to load margin operation records", exception);
        }
    }
}
