/*
 * Holds one persisted summary of paper signal and runtime evidence: totals, outcome counts,
 * per-key count maps, the seen-time window, free metadata and an evidence trace. Every instance
 * passes through the canonical constructor, so schema version and id are always non-blank,
 * generatedAt is never null, each map accessor returns a non-null unmodifiable copy in the
 * caller's iteration order, and trace is never null. Counts and seen instants are stored as given,
 * with no range or ordering check, and queryContext, firstSeenAt and lastSeenAt may be null.
 */
package com.quameno.smarttrade.data.paper;

import com.quameno.smarttrade.core.signal.PaperEvidenceTrace;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Durable summary of paper signal and runtime artifacts.
 */
public record EvidenceSummaryArtifact(
        String schemaVersion,
        String artifactId,
        Instant generatedAt,
        EvidenceSummaryQueryContext queryContext,
        long totalSignals,
        long totalRuntimeArtifacts,
        long acceptedCount,
        long rejectedCount,
        long failedCount,
        long recordedCount,
        Map<String, Long> countByStrategyId,
        Map<String, Long> countBySymbol,
        Map<String, Long> countByAction,
        Map<String, Long> countByMode,
        Map<String, Long> countByStatus,
        Instant firstSeenAt,
        Instant lastSeenAt,
        Map<String, Long> rejectionReasons,
        Map<String, Object> metadata,
        PaperEvidenceTrace trace
) {
    public EvidenceSummaryArtifact {
        // Blank ids are rejected but not trimmed, so a value such as " v1 " is stored with its
        // spaces.
        schemaVersion = requireText(schemaVersion, "schemaVersion");
        artifactId = requireText(artifactId, "artifactId");
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt must not be null");
        // Each map is copied before it is wrapped, so later changes to the caller's map do not
        // show through; null and empty maps both become Map.of().
        countByStrategyId = immutable(countByStrategyId);
        countBySymbol = immutable(countBySymbol);
        countByAction = immutable(countByAction);
        countByMode = immutable(countByMode);
        countByStatus = immutable(countByStatus);
        rejectionReasons = immutable(rejectionReasons);
        metadata = immutable(metadata);
        // A missing trace is replaced by PaperEvidenceTrace.unknown, given the context's strategy
        // id when a context exists and null otherwise.
        trace = trace == null
                ? PaperEvidenceTrace.unknown(queryContext == null ? null : queryContext.strategyId())
                : trace;
    }

    /**
     * Shorthand for callers without a trace; it passes the same unknown trace that the compact
     * constructor would build for a null one.
     */
    public EvidenceSummaryArtifact(
            String schemaVersion,
            String artifactId,
            Instant generatedAt,
            EvidenceSummaryQueryContext queryContext,
            long totalSignals,
            long totalRuntimeArtifacts,
            long acceptedCount,
            long rejectedCount,
            long failedCount,
            long recordedCount,
            Map<String, Long> countByStrategyId,
            Map<String, Long> countBySymbol,
            Map<String, Long> countByAction,
            Map<String, Long> countByMode,
            Map<String, Long> countByStatus,
            Instant firstSeenAt,
            Instant lastSeenAt,
            Map<String, Long> rejectionReasons,
            Map<String, Object> metadata
    ) {
        this(
                schemaVersion,
                artifactId,
                generatedAt,
                queryContext,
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
                firstSeenAt,
                lastSeenAt,
                rejectionReasons,
                metadata,
                PaperEvidenceTrace.unknown(queryContext == null ? null : queryContext.strategyId())
        );
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value;
    }

    /**
     * Copying into a LinkedHashMap keeps the source map's iteration order, which Map.copyOf does
     * not promise, and it also keeps null keys or values.
     */
    private static <K, V> Map<K, V> immutable(Map<K, V> map) {
        if (map == null || map.isEmpty()) {
            return Map.of();
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }
}
