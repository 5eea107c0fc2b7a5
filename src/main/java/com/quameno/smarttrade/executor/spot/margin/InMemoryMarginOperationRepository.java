/*
 * Keeps margin operation records in a map keyed by operation id, where a repeat save replaces the
 * stored record. Every method is synchronized on the instance.
 */
package com.quameno.smarttrade.executor.spot.margin;

import com.quameno.smarttrade.executor.model.MarginOperationRecord;
import com.quameno.smarttrade.executor.model.MarginOperationStep;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class InMemoryMarginOperationRepository implements MarginOperationRepository {

    private final Map<String, MarginOperationRecord> recordsById = new LinkedHashMap<>();

    @Override
    public synchronized void save(MarginOperationRecord record) {
        recordsById.put(record.getOperationId(), record);
    }

    @Override
    public synchronized Optional<MarginOperationRecord> findByOperationId(String operationId) {
        return Optional.ofNullable(recordsById.get(operationId));
    }

    @Override
    public synchronized List<MarginOperationRecord> findActive() {
        // Active means the step is neither COMPLETED nor RECOVERY_RESOLVED. The result is an
        // unmodifiable list built while holding the lock.
        return recordsById.values().stream()
                .filter(record -> record.getStep() != MarginOperationStep.COMPLETED)
                .filter(record -> record.getStep() != MarginOperationStep.RECOVERY_RESOLVED)
                .toList();
    }

    @Override
    public synchronized List<MarginOperationRecord> loadAll() {
        // Returns a mutable copy in the order ids were first saved; a replaced record keeps its
        // original position.
        return new ArrayList<>(recordsById.values());
    }
}
