/*
 * Declares storage for margin operation records keyed by operation id, with lookup of a single
 * record, of the active subset or of every record.
 */
package com.quameno.smarttrade.executor.spot.margin;

import com.quameno.smarttrade.executor.model.MarginOperationRecord;

import java.util.List;
import java.util.Optional;

/**
 * Persistence-oriented repository contract for margin operation records.
 */
public interface MarginOperationRepository {
    void save(MarginOperationRecord record);

    Optional<MarginOperationRecord> findByOperationId(String operationId);

    List<MarginOperationRecord> findActive();

    List<MarginOperationRecord> loadAll();
}
