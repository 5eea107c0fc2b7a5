/*
 * Stores margin liability records as an append-only file with one JSON object per line, keyed by
 * operation id, and keeps an in-memory copy for lookups. The constructor replays the whole file
 * into that cache, so the last line written for an operation id is the one lookups see. Each save
 * first checks the cache and appends only when some compared field differs. It updates the cache
 * only after the append succeeds. One lock serializes all saves, while reads go straight to the
 * cache.
 */
package com.quameno.smarttrade.executor.spot.margin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.executor.model.MarginLiabilityRecord;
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

public class FileMarginLiabilityRepository implements MarginLiabilityRepository {

    private final Path filePath;
    private final ObjectMapper objectMapper;
    private final AgentLogger logger;
    /**
     * Holds the latest record per operation id and is the only source for findByOperationId, while
     * loadAll rereads the file itself.
     */
    private final InMemoryMarginLiabilityRepository cache = new InMemoryMarginLiabilityRepository();
    /**
     * Serializes the check-then-append in save, so two concurrent saves of the same record cannot
     * both pass the duplicate check and both append a line.
     */
    private final ReentrantLock writeLock = new ReentrantLock();

    public FileMarginLiabilityRepository(Path filePath, ObjectMapper objectMapper, AgentLogger logger) {
        this.filePath = filePath;
        this.objectMapper = objectMapper;
        this.logger = logger;
        // Replays stored lines in file order, so a later line for the same operation id overwrites
        // an earlier one. For example, two lines for one id with different statuses leave the
        // second one cached. Any line that fails to parse makes construction fail with
        // IllegalStateException.
        loadAll().forEach(cache::save);
    }

    @Override
    public void save(MarginLiabilityRecord record) {
        writeLock.lock();
        try {
            Optional<MarginLiabilityRecord> existing = cache.findByOperationId(record.getOperationId());
            // A record equal in every compared field to the cached one is skipped, so repeating
            // the same save leaves the file unchanged. An operation id not yet cached always
            // appends.
            if (existing.isPresent() && !hasMaterialChange(existing.get(), record)) {
                logger.info("EVENT=MARGIN_LIABILITY_DUPLICATE_SKIPPED operationId={} asset={}",
                        record.getOperationId(), record.getLiabilityAsset());
                return;
            }

            // Creates the parent folder on first use, so the CREATE option below can make the
            // file.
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
                // One JSON document per line is the format loadAll reads back. The newline ends
                // the record, and flush with DSYNC pushes it to storage before the cache is
                // touched.
                writer.write(objectMapper.writeValueAsString(record));
                writer.newLine();
                writer.flush();
            }
            // Reached only after the append succeeded, so a failed write leaves the cache matching
            // the file.
            cache.save(record);
            logger.info("EVENT=MARGIN_LIABILITY_RECORDED operationId={} asset={}",
                    record.getOperationId(), record.getLiabilityAsset());
        } catch (IOException exception) {
            // I/O failures surface as unchecked exceptions, and the finally block still releases
            // the lock.
            throw new IllegalStateException("Failed to append margin liability record", exception);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns true as soon as any listed field differs. A change only in a field not compared here
     * does not produce a new line.
     */
    private boolean hasMaterialChange(MarginLiabilityRecord previous, MarginLiabilityRecord next) {
        return !Objects.equals(previous.getEvent(), next.getEvent())
                || !Objects.equals(previous.getOperationId(), next.getOperationId())
                || !Objects.equals(previous.getSymbol(), next.getSymbol())
                || !Objects.equals(previous.getLiabilityAsset(), next.getLiabilityAsset())
                || !Objects.equals(previous.getBorrowAmount(), next.getBorrowAmount())
                || !Objects.equals(previous.getInterestAccrued(), next.getInterestAccrued())
                || !Objects.equals(previous.getRepaidAmount(), next.getRepaidAmount())
                || !Objects.equals(previous.getOutstandingAmount(), next.getOutstandingAmount())
                || !Objects.equals(previous.getStatus(), next.getStatus())
                || !Objects.equals(previous.getBorrowTxRef(), next.getBorrowTxRef())
                || !Objects.equals(previous.getRepayTxRef(), next.getRepayTxRef())
                || !Objects.equals(previous.getLinkedOrderIds(), next.getLinkedOrderIds())
                || !Objects.equals(previous.getSource(), next.getSource())
                || previous.getTruthLevel() != next.getTruthLevel()
                || !Objects.equals(previous.getStatusReason(), next.getStatusReason());
    }

    @Override
    public Optional<MarginLiabilityRecord> findByOperationId(String operationId) {
        return cache.findByOperationId(operationId);
    }

    @Override
    public List<MarginLiabilityRecord> loadAll() {
        // A missing file means no records yet rather than an error.
        if (!Files.exists(filePath)) {
            return List.of();
        }
        List<MarginLiabilityRecord> records = new ArrayList<>();
        // Reads the file, not the cache, so every stored line comes back, including older versions
        // of a record later superseded under the same operation id.
        try (BufferedReader reader = Files.newBufferedReader(filePath)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines, such as a trailing empty one, are skipped instead of parsed.
                if (line.isBlank()) {
                    continue;
                }
                records.add(objectMapper.readValue(line, MarginLiabilityRecord.class));
            }
            return records;
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to load margin liability records", exception);
        }
    }
}
