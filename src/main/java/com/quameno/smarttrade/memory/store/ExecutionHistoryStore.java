/*
 * Contract for an ordered history of execution records, with bulk replacement, lookup by trace id,
 * the newest records and an exchange-order-id check.
 */
package com.quameno.smarttrade.memory.store;

import java.util.List;

public interface ExecutionHistoryStore {

    void append(ExecutionRecord record);

    void bulkLoad(List<ExecutionRecord> records);

    List<ExecutionRecord> loadAll();

    List<ExecutionRecord> findByTraceId(String traceId);

    List<ExecutionRecord> findRecent(int limit);

    boolean containsExchangeOrderId(String exchangeOrderId);
}
