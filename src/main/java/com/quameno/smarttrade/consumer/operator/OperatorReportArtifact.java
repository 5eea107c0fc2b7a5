/*
 * Holds one operator report as an immutable record: the evidence counts and breakdowns copied from
 * a source summary, plus the report's own id, status and title. The compact constructor checks the
 * required text and time fields and copies every map, so later changes to a caller's map do not
 * reach the report. A second constructor without a trace supplies an unknown trace for callers
 * that have none.
 */
package com.quameno.smarttrade.consumer.operator;

import com.quameno.smarttrade.core.signal.PaperEvidenceTrace;
import com.quameno.smarttrade.data.paper.EvidenceSummaryQuery;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The source fields, query, counts and window bounds are not checked and may be null or any value.
 * Only the fields handled in the compact constructor are required.
 */
public record OperatorReportArtifact(
        String schemaVersion,
        String reportId,
        Instant generatedAt,
        String sourceArtifactId,
        String sourceSchemaVersion,
        Instant sourceGeneratedAt,
        EvidenceSummaryQuery query,
        OperatorReportStatus reportStatus,
        String summaryTitle,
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
        PaperEvidenceTrace trace)
{
    /**
     * Schema tag for this record shape. The constructor does not check that schemaVersion equals
     * it.
     */
    public static final String SCHEMA_VERSION = "operator-report.v1";

    public OperatorReportArtifact
    {
        // Blank or null text throws IllegalArgumentException, while a null generatedAt or
        // reportStatus throws NullPointerException.
        schemaVersion = requireText(schemaVersion, "schemaVersion");
        reportId = requireText(reportId, "reportId");
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt must not be null");
        reportStatus = Objects.requireNonNull(reportStatus, "reportStatus must not be null");
        summaryTitle = requireText(summaryTitle, "summaryTitle");
        // Null and empty maps both become Map.of(), so the map accessors never return null.
        countByStrategyId = immutable(countByStrategyId);
        countBySymbol = immutable(countBySymbol);
        countByAction = immutable(countByAction);
        countByMode = immutable(countByMode);
        countByStatus = immutable(countByStatus);
        rejectionReasons = immutable(rejectionReasons);
        metadata = immutable(metadata);
        // A null trace is replaced with an unknown trace that carries no strategy id.
        trace = trace == null ? PaperEvidenceTrace.unknown(null) : trace;
    }

    /**
     * Delegates to the canonical constructor with an unknown trace that carries no strategy id.
     */
    public OperatorReportArtifact(
            String schemaVersion,
            String reportId,
            Instant generatedAt,
            String sourceArtifactId,
            String sourceSchemaVersion,
            Instant sourceGeneratedAt,
            EvidenceSummaryQuery query,
            OperatorReportStatus reportStatus,
            String summaryTitle,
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
            Map<String, Object> metadata)
    {
        this(
                schemaVersion,
                reportId,
                generatedAt,
                sourceArtifactId,
                sourceSchemaVersion,
                sourceGeneratedAt,
                query,
                reportStatus,
                summaryTitle,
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
                PaperEvidenceTrace.unknown(null)
        );
    }

    private static String requireText(String value, String field)
    {
        if (value == null || value.isBlank())
        {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value;
    }

    /**
     * Copies the entries into a LinkedHashMap so the caller's iteration order is kept, then wraps
     * the copy read-only.
     */
    private static <K, V> Map<K, V> immutable(Map<K, V> map)
    {
        if (map == null || map.isEmpty())
        {
            return Map.of();
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }
}
