/*
 * Holds aggregate counts over paper artifacts: overall totals, counts per outcome, breakdowns
 * keyed by strategy, symbol, action, mode, status, run id, source type and origin, and the first
 * and last times seen. The compact constructor replaces every map with an unmodifiable,
 * insertion-ordered copy, so later changes to the caller's maps are not seen. The shorter
 * constructor leaves the run id, source type and origin breakdowns empty; the summary mapper then
 * finds no single run, source or origin and reports an aggregate trace.
 */
package com.quameno.smarttrade.data.paper;

import com.quameno.smarttrade.core.signal.PaperRuntimeStatus;
import com.quameno.smarttrade.core.signal.PaperSignalMode;
import com.quameno.smarttrade.core.strategy.TradeSignalAction;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record PaperEvidenceAnalysis(
        long totalSignals,
        long totalRuntimeArtifacts,
        long acceptedCount,
        long rejectedCount,
        long failedCount,
        long recordedCount,
        Map<String, Long> countByStrategyId,
        Map<String, Long> countBySymbol,
        Map<TradeSignalAction, Long> countByAction,
        Map<PaperSignalMode, Long> countByMode,
        Map<PaperRuntimeStatus, Long> countByStatus,
        Map<String, Long> countByRunId,
        Map<String, Long> countBySourceType,
        Map<String, Long> countByOrigin,
        Instant firstSeenAt,
        Instant lastSeenAt,
        Map<String, Long> rejectionReasons
) {
    /**
     * A null map becomes an empty one, so the map accessors never return null; firstSeenAt and
     * lastSeenAt are not checked and may be null.
     */
    public PaperEvidenceAnalysis {
        countByStrategyId = immutable(countByStrategyId);
        countBySymbol = immutable(countBySymbol);
        countByAction = immutable(countByAction);
        countByMode = immutable(countByMode);
        countByStatus = immutable(countByStatus);
        countByRunId = immutable(countByRunId);
        countBySourceType = immutable(countBySourceType);
        countByOrigin = immutable(countByOrigin);
        rejectionReasons = immutable(rejectionReasons);
    }

    /**
     * Delegates with the three trace breakdowns set to empty maps.
     */
    public PaperEvidenceAnalysis(
            long totalSignals,
            long totalRuntimeArtifacts,
            long acceptedCount,
            long rejectedCount,
            long failedCount,
            long recordedCount,
            Map<String, Long> countByStrategyId,
            Map<String, Long> countBySymbol,
            Map<TradeSignalAction, Long> countByAction,
            Map<PaperSignalMode, Long> countByMode,
            Map<PaperRuntimeStatus, Long> countByStatus,
            Instant firstSeenAt,
            Instant lastSeenAt,
            Map<String, Long> rejectionReasons
    ) {
        this(
                totalSignals,
                totalRuntimeArtifacts,
                acceptedCount,
                rejectedCount,
                failedCount,
                recordedCount,
                countByStrategyId,
                countBySymbol,
                countByAction,
                countByMode,
                countByStatus,
                Map.of(),
                Map.of(),
                Map.of(),
                firstSeenAt,
                lastSeenAt,
                rejectionReasons
        );
    }

    /**
     * Copying through a LinkedHashMap keeps the source's iteration order, which later decides the
     * order of the trace key lists in the summary metadata.
     */
    private static <K, V> Map<K, V> immutable(Map<K, V> map) {
        if (map == null || map.isEmpty()) {
            return Map.of();
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }
}
