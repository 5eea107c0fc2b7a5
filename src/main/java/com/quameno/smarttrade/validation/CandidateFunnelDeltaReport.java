/*
 * Compares the candidates the funnel promoted with those it blocked: promoted and blocked counts,
 * average estimated and realised reward-risk and their error, how often the estimate was under or
 * over the outcome, how many blocked candidates still reached RR 1, 1.5 and 2 or ended positive
 * after cost, blocked-reason tallies, a one-phrase diagnosis and the most profitable blocked
 * candidates.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public record CandidateFunnelDeltaReport(
        int promotedCandidates,
        int blockedCandidates,
        BigDecimal avgEstimatedRewardRisk,
        BigDecimal avgRealizedOrPotentialRR,
        BigDecimal avgRrEstimationError,
        long underestimatedCandidates,
        long overestimatedCandidates,
        long blockedButReachedRR1,
        long blockedButReachedRR15,
        long blockedButReachedRR2,
        long blockedButPositiveAfterCost,
        long blockedByRewardRiskButProfitable,
        long blockedByStructuralButProfitable,
        Map<String, Long> blockedReasonBreakdown,
        String diagnosis,
        List<CandidateFunnelDeltaRecord> topBlockedCandidates
) {
    /**
     * Report for a run without candidate outcomes: zero counts and averages, empty immutable
     * collections and the NO_CANDIDATES diagnosis.
     */
    public static CandidateFunnelDeltaReport empty() {
        return new CandidateFunnelDeltaReport(
                0,
                0,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                Map.of(),
                "NO_CANDIDATES",
                List.of()
        );
    }
}
