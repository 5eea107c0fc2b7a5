/*
 * Filters paper signal and runtime artifacts by optional criteria, where a null criterion means
 * "any" and an artifact matches only if every set criterion matches. The compact constructor trims
 * text criteria and turns blank ones into null, so callers may pass empty strings. Signals are
 * checked by their timestamp and runtime artifacts by receivedAt, inclusive at both ends. Run id,
 * source type, origin and strategy id are also checked against the artifact's trace, through the
 * trace's own match methods.
 */
package com.quameno.smarttrade.data.paper;

import com.quameno.smarttrade.core.signal.EvidenceSourceType;
import com.quameno.smarttrade.core.signal.PaperRuntimeArtifact;
import com.quameno.smarttrade.core.signal.PaperRuntimeStatus;
import com.quameno.smarttrade.core.signal.PaperSignalArtifact;
import com.quameno.smarttrade.core.signal.PaperSignalMode;

import java.time.Instant;
import java.util.Objects;

public record PaperArtifactQuery(
        String strategyId,
        String symbol,
        PaperSignalMode mode,
        PaperRuntimeStatus runtimeStatus,
        Instant from,
        Instant to,
        String runId,
        EvidenceSourceType sourceType,
        String origin
) {
    /**
     * Leaves run id, source type and origin unset, so this form never filters on trace fields.
     */
    public PaperArtifactQuery(
            String strategyId,
            String symbol,
            PaperSignalMode mode,
            PaperRuntimeStatus runtimeStatus,
            Instant from,
            Instant to
    ) {
        this(strategyId, symbol, mode, runtimeStatus, from, to, null, null, null);
    }

    /**
     * Normalisation runs before the record fields are assigned: "  ABC " is stored as "ABC" and "
     * " as null. Equal bounds are allowed and select a single instant; only from strictly after to
     * is rejected.
     */
    public PaperArtifactQuery {
        strategyId = normalizeOptional(strategyId);
        symbol = normalizeOptional(symbol);
        runId = normalizeOptional(runId);
        origin = normalizeOptional(origin);
        if (from != null && to != null && from.isAfter(to)) {
            throw new IllegalArgumentException("from must not be after to");
        }
    }

    /**
     * Every criterion is null, so matches returns true for any artifact.
     */
    public static PaperArtifactQuery all() {
        return new PaperArtifactQuery(null, null, null, null, null, null, null, null, null);
    }

    public boolean matches(PaperSignalArtifact artifact) {
        Objects.requireNonNull(artifact, "artifact must not be null");
        // Short-circuits on the first failed criterion. Strategy id is checked twice, once on the
        // artifact and once on its trace, and both must agree. This overload ignores
        // runtimeStatus.
        return matchesText(strategyId, artifact.strategyId())
                && matchesText(symbol, artifact.symbol())
                && matchesMode(artifact.mode())
                && matchesPeriod(artifact.timestamp())
                && artifact.trace().matchesRunId(runId)
                && artifact.trace().matchesSourceType(sourceType)
                && artifact.trace().matchesOrigin(origin)
                && artifact.trace().matchesStrategyId(strategyId);
    }

    public boolean matches(PaperRuntimeArtifact artifact) {
        Objects.requireNonNull(artifact, "artifact must not be null");
        // Same chain as the signal overload, plus the runtime status, with receivedAt as the
        // timestamp.
        return matchesText(strategyId, artifact.strategyId())
                && matchesText(symbol, artifact.symbol())
                && matchesMode(artifact.mode())
                && matchesRuntimeStatus(artifact.runtimeStatus())
                && matchesPeriod(artifact.receivedAt())
                && artifact.trace().matchesRunId(runId)
                && artifact.trace().matchesSourceType(sourceType)
                && artifact.trace().matchesOrigin(origin)
                && artifact.trace().matchesStrategyId(strategyId);
    }

    private boolean matchesText(String expected, String actual) {
        // Exact, case-sensitive comparison, so an artifact with a null value fails any set
        // criterion.
        return expected == null || expected.equals(actual);
    }

    private boolean matchesMode(PaperSignalMode actual) {
        return mode == null || mode == actual;
    }

    private boolean matchesRuntimeStatus(PaperRuntimeStatus actual) {
        return runtimeStatus == null || runtimeStatus == actual;
    }

    /**
     * Both bounds are inclusive: with from=10:00 and to=11:00, a timestamp of 11:00 matches and
     * 11:00:00.001 does not.
     */
    private boolean matchesPeriod(Instant timestamp) {
        if (from != null && timestamp.isBefore(from)) {
            return false;
        }
        return to == null || !timestamp.isAfter(to);
    }

    private static String normalizeOptional(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }
}
