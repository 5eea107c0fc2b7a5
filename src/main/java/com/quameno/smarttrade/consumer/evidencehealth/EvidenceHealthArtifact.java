/*
 * Holds one evidence-health diagnostic as a record whose compact constructor checks and normalises
 * its inputs before the fields are fixed. Identity fields and status must be present. A missing
 * query falls back to EvidenceSummaryQuery.all(), and a missing trace falls back to an unknown
 * trace for that query's strategy. Maps and the findings list are copied, so later changes by the
 * caller do not show through.
 */
package com.quameno.smarttrade.consumer.evidencehealth;

import com.quameno.smarttrade.core.signal.PaperEvidenceTrace;
import com.quameno.smarttrade.data.paper.EvidenceSummaryQuery;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable local diagnostic derived from the official evidence summary contract.
 *
 * <p>This is not a trading decision, strategy approval, performance metric, or operational
 * authorization. It only describes the health of evidence already produced by lower layers.</p>
 */
public record EvidenceHealthArtifact(
        String schemaVersion,
        String artifactId,
        Instant generatedAt,
        EvidenceHealthStatus status,
        String sourceArtifactId,
        String sourceSchemaVersion,
        Instant sourceGeneratedAt,
        EvidenceSummaryQuery query,
        PaperEvidenceTrace trace,
        long totalSignals,
        long totalRuntimeArtifacts,
        long acceptedCount,
        long rejectedCount,
        long failedCount,
        long recordedCount,
        Instant firstSeenAt,
        Instant lastSeenAt,
        Map<String, Long> rejectionReasons,
        Map<String, Object> metadata,
        List<String> diagnosticFindings
) {
    public static final String SCHEMA_VERSION = "evidence-health.v1";

    /**
     * Order matters here: query is normalised before trace, because the fallback trace reads
     * query.strategyId(). A null query therefore yields an unknown trace built from the all()
     * query's strategyId. Source fields, counts and instants are stored as given, nulls included.
     */
    public EvidenceHealthArtifact {
        schemaVersion = requireText(schemaVersion, "schemaVersion");
        artifactId = requireText(artifactId, "artifactId");
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt must not be null");
        status = Objects.requireNonNull(status, "status must not be null");
        query = query == null ? EvidenceSummaryQuery.all() : query;
        trace = trace == null ? PaperEvidenceTrace.unknown(query.strategyId()) : trace;
        rejectionReasons = immutableMap(rejectionReasons);
        metadata = immutableMap(metadata);
        // List.copyOf rejects null elements, so a findings list containing null fails construction
        // with a NullPointerException.
        diagnosticFindings = diagnosticFindings == null ? List.of() : List.copyOf(diagnosticFindings);
    }

    /**
     * Rejects null, empty and whitespace-only text, so "  " fails. A valid value is returned
     * untrimmed.
     */
    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value;
    }

    /**
     * Null and empty maps both become Map.of(). Otherwise entries are copied into a LinkedHashMap,
     * which keeps the caller's iteration order, and then wrapped read-only. This means null
     * values, which Map.copyOf would refuse, are still accepted.
     */
    private static <K, V> Map<K, V> immutableMap(Map<K, V> map) {
        if (map == null || map.isEmpty()) {
            return Map.of();
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }
}
