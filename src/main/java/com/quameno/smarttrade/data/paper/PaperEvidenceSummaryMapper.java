/*
 * Turns an analysis and its query into a versioned EvidenceSummaryArtifact, stamped with the
 * clock's current time and an id derived from that time. Enum-keyed breakdowns become maps keyed
 * by constant name. The trace is derived from the breakdowns: unknown when nothing was counted, a
 * concrete trace when exactly one run id, source type and origin were seen, and an aggregate trace
 * otherwise. The caller's metadata is merged with trace.* entries listing every run id, source
 * type and origin seen. The clock can be injected to fix timestamps.
 */
package com.quameno.smarttrade.data.paper;

import com.quameno.smarttrade.core.signal.EvidenceSourceType;
import com.quameno.smarttrade.core.signal.PaperEvidenceTrace;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PaperEvidenceSummaryMapper {
    /**
     * Written into every artifact as its schema identifier.
     */
    public static final String SCHEMA_VERSION = "paper-evidence-summary.v1";

    private final Clock clock;

    public PaperEvidenceSummaryMapper() {
        this(Clock.systemUTC());
    }

    public PaperEvidenceSummaryMapper(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
    }

    public EvidenceSummaryArtifact map(PaperEvidenceAnalysis analysis, PaperArtifactQuery query) {
        return map(analysis, query, Map.of());
    }

    public EvidenceSummaryArtifact map(
            PaperEvidenceAnalysis analysis,
            PaperArtifactQuery query,
            Map<String, Object> metadata
    ) {
        PaperEvidenceAnalysis checkedAnalysis = Objects.requireNonNull(analysis, "analysis must not be null");
        // The clock is read once, so the artifact id and generatedAt always describe the same
        // instant.
        Instant generatedAt = Instant.now(clock);
        return new EvidenceSummaryArtifact(
                SCHEMA_VERSION,
                artifactId(generatedAt),
                generatedAt,
                EvidenceSummaryQueryContext.from(query),
                checkedAnalysis.totalSignals(),
                checkedAnalysis.totalRuntimeArtifacts(),
                checkedAnalysis.acceptedCount(),
                checkedAnalysis.rejectedCount(),
                checkedAnalysis.failedCount(),
                checkedAnalysis.recordedCount(),
                checkedAnalysis.countByStrategyId(),
                checkedAnalysis.countBySymbol(),
                enumKeyed(checkedAnalysis.countByAction()),
                enumKeyed(checkedAnalysis.countByMode()),
                enumKeyed(checkedAnalysis.countByStatus()),
                checkedAnalysis.firstSeenAt(),
                checkedAnalysis.lastSeenAt(),
                checkedAnalysis.rejectionReasons(),
                traceMetadata(checkedAnalysis, metadata),
                trace(checkedAnalysis, query)
        );
    }

    private PaperEvidenceTrace trace(PaperEvidenceAnalysis analysis, PaperArtifactQuery query) {
        if (analysis.totalSignals() == 0 && analysis.totalRuntimeArtifacts() == 0) {
            // For an empty analysis, the only thing carried into the trace is the query's strategy
            // id, or null when there is no query.
            return PaperEvidenceTrace.unknown(query == null ? null : query.strategyId());
        }
        String runId = singleKey(analysis.countByRunId());
        String sourceType = singleKey(analysis.countBySourceType());
        String origin = singleKey(analysis.countByOrigin());
        String strategyId = singleKey(analysis.countByStrategyId());
        // A strategy id is not needed for a concrete trace. With run ids {r1:5}, sources {X:5},
        // origins {o:5} and strategies {a:3, b:2}, a concrete trace is built with strategy
        // "UNKNOWN".
        if (runId == null || sourceType == null || origin == null) {
            return PaperEvidenceTrace.aggregate(strategyId);
        }
        return new PaperEvidenceTrace(
                runId,
                sourceType(sourceType),
                origin,
                strategyId == null ? "UNKNOWN" : strategyId
        );
    }

    private Map<String, Object> traceMetadata(PaperEvidenceAnalysis analysis, Map<String, Object> metadata) {
        // Caller metadata is copied first, so the trace.* entries override any caller keys with
        // the same names.
        Map<String, Object> result = new LinkedHashMap<>();
        if (metadata != null) {
            result.putAll(metadata);
        }
        result.put("trace.summaryType", traceSummaryType(analysis));
        result.put("trace.runIds", keys(analysis.countByRunId()));
        result.put("trace.sourceTypes", keys(analysis.countBySourceType()));
        result.put("trace.origins", keys(analysis.countByOrigin()));
        return result;
    }

    // SINGLE when exactly one run id, one source type and one origin were seen.
    private String traceSummaryType(PaperEvidenceAnalysis analysis) {
        // An empty analysis is reported as EMPTY whatever the breakdown sizes are.
        if (analysis.totalSignals() == 0 && analysis.totalRuntimeArtifacts() == 0) {
            return "EMPTY";
        }
        return analysis.countByRunId().size() == 1
                && analysis.countBySourceType().size() == 1
                && analysis.countByOrigin().size() == 1 ? "SINGLE" : "AGGREGATE";
    }

    private List<String> keys(Map<String, Long> counts) {
        if (counts == null || counts.isEmpty()) {
            return List.of();
        }
        return new ArrayList<>(counts.keySet());
    }

    /**
     * Returns a key only when the map has exactly one entry; a null, empty or multi-key map gives
     * null.
     */
    private String singleKey(Map<String, Long> counts) {
        if (counts == null || counts.size() != 1) {
            return null;
        }
        return counts.keySet().iterator().next();
    }

    /**
     * Unlike the command-line parser, this lookup is exact-case. A name that is unknown or null
     * maps to UNKNOWN instead of throwing.
     */
    private EvidenceSourceType sourceType(String value) {
        try {
            return EvidenceSourceType.valueOf(value);
        } catch (RuntimeException exception) {
            return EvidenceSourceType.UNKNOWN;
        }
    }

    private String artifactId(Instant generatedAt) {
        // Removes every character that is not a letter or digit from the ISO-8601 text, so dashes,
        // colons and the fractional-second dot are dropped while the 'T' and 'Z' remain. Two calls
        // at the same instant produce the same id.
        return "paper-evidence-summary-" + generatedAt.toString().replaceAll("[^0-9A-Za-z]", "");
    }

    /**
     * Each key is replaced by its constant name(), and the source's iteration order is kept.
     */
    private <E extends Enum<E>> Map<String, Long> enumKeyed(Map<E, Long> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        Map<String, Long> result = new LinkedHashMap<>();
        source.forEach((key, value) -> result.put(key.name(), value));
        return result;
    }
}
