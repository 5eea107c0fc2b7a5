/*
 * Aggregate over many candidate outcomes: the candidate count, averages of the excursion and ratio
 * metrics, how many candidates reached each RR threshold or hit the stop first, and counts grouped
 * by source, timing phase, timing mode and reason code.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.Map;

public record CandidateOutcomeSummary(
        long candidates,
        BigDecimal avgMfePoints,
        BigDecimal avgMaePoints,
        BigDecimal avgMfeAfterCost,
        BigDecimal avgPotentialRR,
        BigDecimal avgMfeCostCoverageRatio,
        BigDecimal avgAdverseBeforeMfeRatio,
        long reachedRR1,
        long reachedRR15,
        long reachedRR2,
        long hitStopFirst,
        Map<String, Long> bySource,
        Map<String, Long> byTimingPhase,
        Map<String, Long> byTimingMode,
        Map<String, Long> byReasonCode
) {
    public static CandidateOutcomeSummary empty() {
        // The zero-candidate summary uses zero averages at scale 8 and immutable empty maps, so
        // consumers never see null when nothing was evaluated.
        BigDecimal zero = BigDecimal.ZERO.setScale(8);
        return new CandidateOutcomeSummary(0, zero, zero, zero, zero, zero, zero, 0, 0, 0, 0, Map.of(), Map.of(), Map.of(), Map.of());
    }
}
