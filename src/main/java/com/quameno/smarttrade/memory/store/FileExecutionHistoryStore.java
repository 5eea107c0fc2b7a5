/*
 * Keeps execution records in a newline-delimited JSON file, one record per line. append serialises
 * a record and writes it at the end of the file under a lock. loadAll rereads the whole file on
 * every call, and both queries filter or slice that fresh list. Reads therefore see every
 * completed append but take no lock.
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
import java.util.concurrent.locks.ReentrantLock;

public class FileExecutionHistoryStore {

    private final Path filePath;
    private final ObjectMapper objectMapper;
    private final AgentLogger logger;
    /**
     * Serialises appends made through this instance only; reads never take it.
     */
    private final ReentrantLock writeLock = new ReentrantLock();

    public FileExecutionHistoryStore(Path filePath, ObjectMapper objectMapper, AgentLogger logger) {
        this.filePath = filePath;
        this.objectMapper = objectMapper;
        this.logger = logger;
    }

    public void append(ExecutionRecord record) {
        writeLock.lock();
        try {
            // The path must have a parent folder; it is created here so the first append on a new
            // path succeeds.
            Files.createDirectories(filePath.getParent());
            // Both handles open with APPEND and DSYNC, so each write lands at the end of the file
            // and its data is written through to storage; only the writer carries output.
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
            logger.info("EVENT=EXECUTION_RECORDED traceId={} source={}", record.getTraceId(), record.getSource());
        } catch (IOException exception) {
            // Serialization and I/O failures surface as IllegalStateException, and finally still
            // releases the lock.
            throw new IllegalStateException("Failed to append execution record to file", exception);
        } finally {
            writeLock.unlock();
        }
    }

    public List<ExecutionRecord> loadAll() {
        if (!Files.exists(filePath)) {
            return List.of();
        }

        List<ExecutionRecord> records = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(filePath)) {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                // Blank lines are ignored. A line that fails to parse is logged with its 1-based
                // line number and skipped, so one damaged line does not hide the rest of the
                // history.
                if (line.isBlank()) {
                    continue;
                }
                try {
                    records.add(objectMapper.readValue(line, ExecutionRecord.class));
                } catch (IOException parseException) {
                    logger.warn("EVENT=EXECUTION_RECORD_SKIPPED line={} reason={}", lineNumber, parseException.getMessage());
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to load execution history file", exception);
        }
        return records;
    }

    public List<ExecutionRecord> findByTraceId(String traceId) {
        // traceId must be non-null because it is the receiver of equals; records whose own trace
        // id is null never match.
        return loadAll().stream()
            .filter(record -> traceId.equals(record.getTraceId()))
            .toList();
    }

    public List<ExecutionRecord> findRecent(int limit) {
        List<ExecutionRecord> all = loadAll();
        // Keeps the last limit records in file order. With 10 records and limit 3, fromIndex is 7
        // and records 7 to 9 are returned; a limit above the size returns all of them. The result
        // is a copy, not a view.
        int fromIndex = Math.max(0, all.size() - limit);
        return new ArrayList<>(all.subList(fromIndex, all.size()));
    }
}
