/*
 * Combines a file-backed execution history with an in-memory cache. The constructor seeds the
 * cache from the file, appends go to both, and every query is answered from the cache alone.
 */
package com.quameno.smarttrade.memory.store;

import java.util.List;

public class PersistentExecutionHistoryStore implements ExecutionHistoryStore {
    private final FileExecutionHistoryStore fileStore;
    private final InMemoryExecutionHistoryStore cacheStore;

    public PersistentExecutionHistoryStore(
            FileExecutionHistoryStore fileStore,
            InMemoryExecutionHistoryStore cacheStore
    ) {
        this.fileStore = fileStore;
        this.cacheStore = cacheStore;
        this.cacheStore.bulkLoad(fileStore.loadAll());
    }

    @Override
    public void append(ExecutionRecord executionRecord) {
        // The file is written first, so if that write throws, the cache is left unchanged and does
        // not get ahead of the file.
        fileStore.append(executionRecord);
        cacheStore.append(executionRecord);
    }

    /**
     * Replaces only the cached records. The file keeps its contents and becomes the source again
     * the next time this class is constructed.
     */
    @Override
    public void bulkLoad(List<ExecutionRecord> executionRecords) {
        cacheStore.bulkLoad(executionRecords);
    }

    @Override
    public List<ExecutionRecord> loadAll() {
        return cacheStore.loadAll();
    }

    @Override
    public List<ExecutionRecord> findByTraceId(String traceId) {
        return cacheStore.findByTraceId(traceId);
    }

    @Override
    public List<ExecutionRecord> findRecent(int limit) {
        return cacheStore.findRecent(limit);
    }

    @Override
    public boolean containsExchangeOrderId(String exchangeOrderId) {
        return cacheStore.containsExchangeOrderId(exchangeOrderId);
    }
}
