/*
 * Keeps liability records in a map keyed by operation id, where saving an existing id replaces the
 * earlier record. Every method is synchronized on the instance, and loadAll returns a copy in
 * first-insertion order.
 */
package com.quameno.smarttrade.executor.spot.margin;

import com.quameno.smarttrade.executor.model.MarginLiabilityRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class InMemoryMarginLiabilityRepository implements MarginLiabilityRepository {

    private final Map<String, MarginLiabilityRecord> recordsByOperationId = new LinkedHashMap<>();

    @Override
    public synchronized void save(MarginLiabilityRecord record) {
        recordsByOperationId.put(record.getOperationId(), record);
    }

    @Override
    public synchronized Optional<MarginLiabilityRecord> findByOperationId(String operationId) {
        return Optional.ofNullable(recordsByOperationId.get(operationId));
    }

    @Override
    public synchronized List<MarginLiabilityRecord> loadAll() {
        return new ArrayList<>(recordsByOperationId.values());
    }
}
