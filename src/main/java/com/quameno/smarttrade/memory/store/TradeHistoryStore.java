/*
 * Contract for recording trades, listing the most recent ones and computing a performance snapshot
 * at a given instant.
 */
package com.quameno.smarttrade.memory.store;

import java.time.Instant;
import java.util.List;

public interface TradeHistoryStore {
    void record(TradeRecord tradeRecord);

    List<TradeRecord> recent(int limit);

    TradePerformanceSnapshot snapshot(Instant now);
}
