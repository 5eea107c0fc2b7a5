/*
 * Writes trade records to both a file and an in-memory cache, and seeds the cache from the file on
 * construction so earlier records count. Recent trades and snapshots are read from the cache.
 */
package com.quameno.smarttrade.memory.store;

import java.time.Instant;
import java.util.List;

public class PersistentTradeHistoryStore implements TradeHistoryStore {
    private final FileTradeHistoryStore fileStore;
    private final InMemoryTradeHistoryStore cacheStore;

    public PersistentTradeHistoryStore(FileTradeHistoryStore fileStore, InMemoryTradeHistoryStore cacheStore) {
        this.fileStore = fileStore;
        this.cacheStore = cacheStore;
        this.cacheStore.bulkLoad(fileStore.loadAll());
    }

    @Override
    public void record(TradeRecord tradeRecord) {
        // The file append runs before the cache update, matching the execution-history wrapper.
        fileStore.append(tradeRecord);
        cacheStore.record(tradeRecord);
    }

    @Override
    public List<TradeRecord> recent(int limit) {
        return cacheStore.recent(limit);
    }

    @Override
    public TradePerformanceSnapshot snapshot(Instant now) {
        return cacheStore.snapshot(now);
    }
}
