/*
 * Keeps execution history in memory as a list in append order plus two indexes, one by trace id
 * and one by exchange order id. Every method is synchronized, so the list and both indexes change
 * together, and reads return copies.
 */
package com.quameno.smarttrade.memory.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryExecutionHistoryStore implements ExecutionHistoryStore {

    private final LinkedList<ExecutionRecord> records = new LinkedList<>();
    private final Map<String, List<ExecutionRecord>> byTraceId = new ConcurrentHashMap<>();
    private final Map<String, ExecutionRecord> byExchangeOrderId = new ConcurrentHashMap<>();

    @Override
    public synchronized void append(ExecutionRecord executionRecord) {
        records.add(executionRecord);
        // The trace id must be non-null, because ConcurrentHashMap rejects null keys.
        byTraceId.computeIfAbsent(executionRecord.getTraceId(), ignored -> new ArrayList<>()).add(executionRecord);
        // Null or blank order ids are not indexed; a repeated id points to the latest record.
        if (executionRecord.getExchangeOrderId() != null && !executionRecord.getExchangeOrderId().isBlank()) {
            byExchangeOrderId.put(executionRecord.getExchangeOrderId(), executionRecord);
        }
    }

    @Override
    public synchronized void bulkLoad(List<ExecutionRecord> executionRecords) {
        records.clear();
        byTraceId.clear();
        byExchangeOrderId.clear();
        // Replaces all state and rebuilds the indexes through append, in the given order; the
        // monitor is reentrant, so the nested synchronized calls proceed.
        executionRecords.forEach(this::append);
    }

    @Override
    public synchronized List<ExecutionRecord> loadAll() {
        return new ArrayList<>(records);
    }

    @Override
    public synchronized List<ExecutionRecord> findByTraceId(String traceId) {
        return new ArrayList<>(byTraceId.getOrDefault(traceId, Collections.emptyList()));
    }

    @Override
    public synchronized List<ExecutionRecord> findRecent(int limit) {
        if (records.isEmpty()) {
            return Collections.emptyList();
        }
        // With 5 records and limit 2, fromIndex is 3, so records 3 and 4 are returned as a copy.
        int fromIndex = Math.max(0, records.size() - limit);
        return new ArrayList<>(records.subList(fromIndex, records.size()));
    }

    @Override
    public synchronized boolean containsExchangeOrderId(String exchangeOrderId) {
        return exchangeOrderId != null && byExchangeOrderId.containsKey(exchangeOrderId);
    }
}
