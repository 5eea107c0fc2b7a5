/*
 * Holds the immutable, builder-made outcome of one sync: whether the state was consistent,
 * corrected or failed, whether the breaker is asked for and the truth is best effort, both
 * positions compared, the discrepancies found, the corrections applied, a reason and the time.
 */
package com.quameno.smarttrade.executor.model;

import java.time.Instant;
import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class SyncResult {
    boolean consistent;
    boolean corrected;
    boolean failed;
    boolean requiresBreaker;
    boolean bestEffort;
    String traceId;
    Position exchangePosition;
    Position internalPosition;
    List<String> discrepancies;
    List<String> correctionsApplied;
    String truthReason;
    Instant timestamp;

    /**
     * A sync succeeds unless it failed; a consistent or a corrected state both count.
     */
    public boolean isSuccess() {
        return !failed;
    }
}
