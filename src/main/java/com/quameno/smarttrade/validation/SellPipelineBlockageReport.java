/*
 * Result of the SELL pipeline blockage audit: the replay signal total, SELL candidate, economic
 * SELL candidate and executed SELL trade counts, how many candidates each pipeline stage blocked
 * first, the final block reasons by code, one audit row per SELL candidate and the summary.
 */
package com.quameno.smarttrade.validation;

import java.util.List;
import java.util.Map;

public record SellPipelineBlockageReport(
        long totalSignals,
        long sellCandidates,
        long sellEconomicCandidates,
        long sellTradesExecuted,
        Map<String, Long> blockedByStage,
        Map<String, Long> finalBlockReasonAggregation,
        List<SellPipelineCandidateAudit> candidateAudits,
        SellPipelineBlockageSummary summary
) {
    /**
     * No SELL candidate seen: zero counts, empty immutable collections and the empty summary.
     */
    public static SellPipelineBlockageReport empty() {
        return new SellPipelineBlockageReport(
                0,
                0,
                0,
                0,
                Map.of(),
                Map.of(),
                List.of(),
                SellPipelineBlockageSummary.empty()
        );
    }
}
