/*
 * Appends trade records to a newline-delimited JSON file and reads them all back, one JSON object
 * per line. A lock serialises writes and each write ends with a newline, so loadAll can parse line
 * by line without taking the lock. Unreadable lines are skipped rather than failing the whole
 * load.
 */
package com.quameno.smarttrade.memory.store;

import com.fasterxml.jackson.databind.ObjectMapper;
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
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class FileTradeHistoryStore {

    private final Path filePath;
    private final ObjectMapper objectMapper;
    private final AgentLogger logger;
    private final ReentrantLock writeLock = new ReentrantLock();

    public FileTradeHistoryStore(Path filePath, ObjectMapper objectMapper, AgentLogger logger) {
        this.filePath = filePath;
        // Copies the mapper before registering discovered modules, so the caller's instance is not
        // changed.
        this.objectMapper = objectMapper.copy().findAndRegisterModules();
        this.logger = logger;
    }

    public void append(TradeRecord record) {
        writeLock.lock();
        try {
            // The path needs a parent folder, which is created on the first append.
            Files.createDirectories(filePath.getParent());
            // Both handles open for append with DSYNC; only the writer carries data, and each
            // record is written as a single line, so each append adds exactly one entry.
            try (FileChannel ignored = FileChannel.open(
                    filePath,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND,
                    StandardOpenOption.DSYNC);
                 BufferedWriter writer = Files.newBufferedWriter(
                    filePath,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND,
                    StandardOpenOption.DSYNC)) {
                writer.write(objectMapper.writeValueAsString(record));
                writer.newLine();
                writer.flush();
            }
            logger.infoEvent("memory", "trade_record_persisted", null, record);
        } catch (IOException exception) {
            // Serialization and I/O failures become IllegalStateException, and the lock is still
            // released in finally.
            throw new IllegalStateException("Failed to append trade record", exception);
        } finally {
            writeLock.unlock();
        }
    }

    public List<TradeRecord> loadAll() {
        // A missing file means no trades yet, so an empty list is returned.
        if (!Files.exists(filePath)) {
            return List.of();
        }

        List<TradeRecord> records = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(filePath)) {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                // Blank lines are ignored, but the line number still counts them from 1, so a
                // skipped-record event points at the real line in the file.
                if (line.isBlank()) {
                    continue;
                }
                try {
                    records.add(objectMapper.readValue(line, TradeRecord.class));
                } catch (IOException parseException) {
                    logger.warnEvent(
                        "memory",
                        "trade_record_skipped",
                        null,
                        Map.of("line", lineNumber, "reason", parseException.getMessage())
                    );
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to load trade history", exception);
        }
        return records;
    }
}
