/*
 * Declares storage for margin liability records: save one, look one up by operation id with an
 * Optional for a missing record, or load them all.
 */
package com.quameno.smarttrade.executor.spot.margin;

import com.quameno.smarttrade.executor.model.MarginLiabilityRecord;

import java.util.List;
import java.util.Optional;

/**
 * Persistence-oriented liability repository seam.
 */
public interface MarginLiabilityRepository {
    void save(MarginLiabilityRecord record);

    Optional<MarginLiabilityRecord> findByOperationId(String operationId);

    List<MarginLiabilityRecord> loadAll();
}
