/*
 * Filters evidence summary artifacts: a null field means no constraint, and matches keeps an
 * artifact only when every set constraint holds. Text filters are trimmed at construction and
 * blank ones are dropped, and time ranges are checked once there. Matching then reads the
 * artifact's query context and its trace. For summaries whose trace is entirely UNKNOWN, it also
 * reads their count maps. all() accepts every artifact, and traceScope builds a query keyed on
 * trace fields.
 */
package com.quameno.smarttrade.data.paper;

import com.quameno.smarttrade.core.signal.EvidenceSourceType;

import java.time.Instant;
import java.util.Objects;

/**
 * Basic filter for evidence summary lookup.
 */
public record EvidenceSummaryQuery(
        String schemaVersion,
        String strategyId,
        String symbol,
        Instant generatedFrom,
        Instant generatedTo,
        Instant firstSeenFrom,
        Instant lastSeenTo,
        String runId,
        EvidenceSourceType sourceType,
        String origin
) {
    public EvidenceSummaryQuery {
        // A blank filter becomes null and is therefore disabled: " S1 " is stored as "S1", and " "
        // turns the filter off.
        schemaVersion = normalizeOptional(schemaVersion);
        strategyId = normalizeOptional(strategyId);
        symbol = normalizeOptional(symbol);
        runId = normalizeOptional(runId);
        origin = normalizeOptional(origin);
        // Equal ends and one open end are allowed; only a from strictly after its to throws, for
        // example generatedFrom 10:05 with generatedTo 10:00.
        validateRange("generatedFrom", generatedFrom, "generatedTo", generatedTo);
        validateRange("firstSeenFrom", firstSeenFrom, "lastSeenTo", lastSeenTo);
    }

    public EvidenceSummaryQuery(
            String schemaVersion,
            String strategyId,
            String symbol,
            Instant generatedFrom,
            Instant generatedTo,
            Instant firstSeenFrom,
            Instant lastSeenTo
    ) {
        this(schemaVersion, strategyId, symbol, generatedFrom, generatedTo, firstSeenFrom, lastSeenTo, null, null, null);
    }

    public static EvidenceSummaryQuery all() {
        return new EvidenceSummaryQuery(null, null, null, null, null, null, null, null, null, null);
    }

    public static EvidenceSummaryQuery traceScope(String runId, String sourceType, String origin, String strategyId) {
        // The source type name is trimmed but not case-folded, so a name that is not an
        // EvidenceSourceType constant makes valueOf throw IllegalArgumentException; the other
        // arguments go through the compact constructor's blank-to-null step.
        EvidenceSourceType parsedSourceType = sourceType == null || sourceType.isBlank()
                ? null
                : EvidenceSourceType.valueOf(sourceType.trim());
        return new EvidenceSummaryQuery(null, strategyId, null, null, null, null, null, runId, parsedSourceType, origin);
    }

    public boolean matches(EvidenceSummaryArtifact artifact) {
        Objects.requireNonNull(artifact, "artifact must not be null");
        // Schema version is compared exactly: the query value is already trimmed, and the artifact
        // value is used as stored.
        return matchesText(schemaVersion, artifact.schemaVersion())
                && matchesStrategy(artifact)
                && matchesSymbol(artifact)
                && matchesRunId(artifact)
                && matchesSourceType(artifact)
                && matchesOrigin(artifact)
                && matchesGeneratedAt(artifact.generatedAt())
                && matchesFirstSeenAt(artifact.firstSeenAt())
                && matchesLastSeenAt(artifact.lastSeenAt());
    }

    /**
     * A strategy matches through the query context first, then through the trace, and, for a
     * legacy summary only, through the countByStrategyId keys. Example: filter S1, no context,
     * matchesStrategyId("S1") false, all trace fields UNKNOWN and counts {S1=3} gives true; the
     * same counts under a trace with a real run id give false.
     */
    private boolean matchesStrategy(EvidenceSummaryArtifact artifact) {
        if (strategyId == null) {
            return true;
        }
        EvidenceSummaryQueryContext queryContext = artifact.queryContext();
        if (queryContext != null && strategyId.equals(queryContext.strategyId())) {
            return true;
        }
        if (artifact.trace().matchesStrategyId(strategyId)) {
            return true;
        }
        return legacySummary(artifact) && artifact.countByStrategyId().containsKey(strategyId);
    }

    /**
     * Symbol has no trace check: only the context symbol or, for a legacy summary, a countBySymbol
     * key can satisfy it.
     */
    private boolean matchesSymbol(EvidenceSummaryArtifact artifact) {
        if (symbol == null) {
            return true;
        }
        EvidenceSummaryQueryContext queryContext = artifact.queryContext();
        if (queryContext != null && symbol.equals(queryContext.symbol())) {
            return true;
        }
        return legacySummary(artifact) && artifact.countBySymbol().containsKey(symbol);
    }

    /**
     * Run id, source type and origin are decided by the trace alone, which the artifact guarantees
     * is never null.
     */
    private boolean matchesRunId(EvidenceSummaryArtifact artifact) {
        if (runId == null) {
            return true;
        }
        return artifact.trace().matchesRunId(runId);
    }

    private boolean matchesSourceType(EvidenceSummaryArtifact artifact) {
        if (sourceType == null) {
            return true;
        }
        return artifact.trace().matchesSourceType(sourceType);
    }

    private boolean matchesOrigin(EvidenceSummaryArtifact artifact) {
        if (origin == null) {
            return true;
        }
        return artifact.trace().matchesOrigin(origin);
    }

    private boolean matchesGeneratedAt(Instant generatedAt) {
        return matchesFrom(generatedAt, generatedFrom) && matchesTo(generatedAt, generatedTo);
    }

    /**
     * Only the lower seen bound applies to firstSeenAt and only the upper one to lastSeenAt, so an
     * artifact passes when its seen window lies inside [firstSeenFrom, lastSeenTo].
     */
    private boolean matchesFirstSeenAt(Instant firstSeenAt) {
        return matchesFrom(firstSeenAt, firstSeenFrom);
    }

    private boolean matchesLastSeenAt(Instant lastSeenAt) {
        return matchesTo(lastSeenAt, lastSeenTo);
    }

    private boolean matchesText(String expected, String actual) {
        return expected == null || expected.equals(actual);
    }

    private boolean matchesFrom(Instant actual, Instant from) {
        if (from == null) {
            return true;
        }
        // Bounds are inclusive, so firstSeenAt equal to firstSeenFrom passes; once a bound is set,
        // an artifact with a null instant fails it.
        return actual != null && !actual.isBefore(from);
    }

    private boolean matchesTo(Instant actual, Instant to) {
        if (to == null) {
            return true;
        }
        return actual != null && !actual.isAfter(to);
    }

    private static String normalizeOptional(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    private static void validateRange(String fromName, Instant from, String toName, Instant to) {
        if (from != null && to != null && from.isAfter(to)) {
            throw new IllegalArgumentException(fromName + " must not be after " + toName);
        }
    }

    /**
     * A summary counts as legacy only when all three trace fields hold the UNKNOWN values,
     * compared as a literal string and as an enum constant.
     */
    private boolean legacySummary(EvidenceSummaryArtifact artifact) {
        return "UNKNOWN".equals(artifact.trace().runId())
                && artifact.trace().sourceType() == EvidenceSourceType.UNKNOWN
                && "UNKNOWN".equals(artifact.trace().origin());
    }
}
