/*
 * Records the filter that an artifact query used, so a summary artifact can show which strategy,
 * symbol, mode, status, time window and trace scope it covers. from copies a PaperArtifactQuery
 * field by field, storing mode and runtime status as enum names, and returns null for a null
 * query. The six-argument form leaves the trace fields null.
 */
package com.quameno.smarttrade.data.paper;

import com.quameno.smarttrade.core.signal.EvidenceSourceType;

import java.time.Instant;

/**
 * Original artifact query context preserved into the summary artifact.
 */
public record EvidenceSummaryQueryContext(
        String strategyId,
        String symbol,
        String mode,
        String runtimeStatus,
        Instant from,
        Instant to,
        String runId,
        EvidenceSourceType sourceType,
        String origin
) {
    public EvidenceSummaryQueryContext(
            String strategyId,
            String symbol,
            String mode,
            String runtimeStatus,
            Instant from,
            Instant to
    ) {
        this(strategyId, symbol, mode, runtimeStatus, from, to, null, null, null);
    }

    public static EvidenceSummaryQueryContext from(PaperArtifactQuery query) {
        if (query == null) {
            return null;
        }
        return new EvidenceSummaryQueryContext(
                query.strategyId(),
                query.symbol(),
                query.mode() == null ? null : query.mode().name(),
                query.runtimeStatus() == null ? null : query.runtimeStatus().name(),
                query.from(),
                query.to(),
                query.runId(),
                query.sourceType(),
                query.origin()
        );
    }
}
