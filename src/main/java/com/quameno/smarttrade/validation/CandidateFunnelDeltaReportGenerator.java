/*
 * Summarises a list of candidate outcome diagnostics into one funnel delta report. Outcomes are
 * split into promoted and blocked by substring tests on their reason code. Averages, counts,
 * per-reason tallies, a one-phrase diagnosis and the 25 blocked outcomes with the largest
 * after-cost favourable excursion are then packed into the report. All helpers are stateless, and
 * null numbers count as zero.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

public class CandidateFunnelDeltaReportGenerator {

    /**
     * A null or empty list yields the empty report, so every later average and count works on at
     * least one outcome.
     */
    public CandidateFunnelDeltaReport generate(List<CandidateOutcomeDiagnostics> outcomes) {
        List<CandidateOutcomeDiagnostics> safe = outcomes == null ? List.of() : outcomes;
        if (safe.isEmpty()) {
            return CandidateFunnelDeltaReport.empty();
        }
        // Anything not recognised as promoted counts as blocked, including outcomes with a null
        // reason code; the promoted figure passed to the report is total minus blocked.
        List<CandidateOutcomeDiagnostics> blocked = safe.stream().filter(outcome -> !isPromoted(outcome)).toList();
        // Estimation error is estimate minus realised RR, so a negative error counts as
        // underestimated and a positive one as overestimated; an exact zero or a null error falls
        // in neither count.
        long underestimated = safe.stream().filter(outcome -> value(outcome.rrEstimationError()).compareTo(BigDecimal.ZERO) < 0).count();
        long overestimated = safe.stream().filter(outcome -> value(outcome.rrEstimationError()).compareTo(BigDecimal.ZERO) > 0).count();
        // A blocked outcome counts as profitable when its favourable excursion after cost is above
        // zero; this reward-risk count also decides the diagnosis.
        long rewardRiskProfitable = blocked.stream().filter(outcome -> contains(outcome.reasonCode(), "REWARD_RISK_BELOW_MIN")).filter(this::profitableAfterCost).count();
        long structuralProfitable = blocked.stream().filter(outcome -> contains(outcome.reasonCode(), "STRUCTURAL") || contains(outcome.reasonCode(), "EXPANSION_EDGE")).filter(this::profitableAfterCost).count();
        // Reason tallies key null codes as UNKNOWN and keep first-seen order through the
        // LinkedHashMap. The sample list sorts blocked outcomes by after-cost excursion, largest
        // first with nulls last, and keeps at most 25.
        return new CandidateFunnelDeltaReport(
                safe.size() - blocked.size(),
                blocked.size(),
                average(safe.stream().map(CandidateOutcomeDiagnostics::estimatedRewardRiskAtSignal).toList()),
                average(safe.stream().map(CandidateOutcomeDiagnostics::realizedOrPotentialRR).toList()),
                average(safe.stream().map(CandidateOutcomeDiagnostics::rrEstimationError).toList()),
                underestimated,
                overestimated,
                blocked.stream().filter(CandidateOutcomeDiagnostics::didReachRR1).count(),
                blocked.stream().filter(CandidateOutcomeDiagnostics::didReachRR15).count(),
                blocked.stream().filter(CandidateOutcomeDiagnostics::didReachRR2).count(),
                blocked.stream().filter(this::profitableAfterCost).count(),
                rewardRiskProfitable,
                structuralProfitable,
                blocked.stream().collect(Collectors.groupingBy(outcome -> outcome.reasonCode() == null ? "UNKNOWN" : outcome.reasonCode(), LinkedHashMap::new, Collectors.counting())),
                diagnosis(blocked, rewardRiskProfitable),
                blocked.stream()
                        .sorted(Comparator.comparing(CandidateOutcomeDiagnostics::mfeAfterCost, Comparator.nullsLast(Comparator.reverseOrder())))
                        .limit(25)
                        .map(this::record)
                        .toList());
    }

    /**
     * The reason code only has to contain _OK or ALLOWED somewhere, so a code with _OK in the
     * middle also matches.
     */
    private boolean isPromoted(CandidateOutcomeDiagnostics outcome) {
        return contains(outcome.reasonCode(), "_OK") || contains(outcome.reasonCode(), "ALLOWED");
    }

    private boolean contains(String value, String needle) {
        return value != null && value.contains(needle);
    }

    private boolean profitableAfterCost(CandidateOutcomeDiagnostics outcome) {
        return value(outcome.mfeAfterCost()).compareTo(BigDecimal.ZERO) > 0;
    }

    private CandidateFunnelDeltaRecord record(CandidateOutcomeDiagnostics outcome) {
        return new CandidateFunnelDeltaRecord(
                outcome.candidateId(), outcome.side(), outcome.marketRegime(), outcome.entryTimingPhase(),
                value(outcome.estimatedRewardRiskAtSignal()), value(outcome.realizedOrPotentialRR()),
                value(outcome.costCoverageRatioAtSignal()), value(outcome.mfeCostCoverageRatio()),
                value(outcome.mfeAfterCost()), outcome.reasonCode());
    }

    /**
     * Checks run in order: first no blocked outcomes, then any profitable reward-risk block. Past
     * that check the last line returns BLOCKS_PRIMARILY_SAVE_SYSTEM when blocked outcomes not
     * profitable after cost outnumber the profitable ones, and MIXED_BLOCK_EFFECT otherwise.
     */
    private String diagnosis(List<CandidateOutcomeDiagnostics> blocked, long rewardRiskProfitable) {
        if (blocked.isEmpty()) {
            return "NO_BLOCKED_CANDIDATES";
        }
        if (rewardRiskProfitable > 0) {
            return "FILTER_METRIC_MISALIGNED_REWARD_RISK_UNDERESTIMATES_PROFITABLE_CANDIDATES";
        }
        long saved = blocked.stream().filter(outcome -> value(outcome.mfeAfterCost()).compareTo(BigDecimal.ZERO) <= 0).count();
        return saved > blocked.size() - saved ? "BLOCKS_PRIMARILY_SAVE_SYSTEM" : "MIXED_BLOCK_EFFECT";
    }

    /**
     * Null entries become zero and still count in the divisor: [1, null, 2] gives 3 / 3 =
     * 1.00000000, rounded half-up to eight places.
     */
    private BigDecimal average(List<BigDecimal> values) {
        List<BigDecimal> present = values == null ? List.of() : values.stream().map(this::value).toList();
        if (present.isEmpty()) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        BigDecimal sum = present.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        return sum.divide(BigDecimal.valueOf(present.size()), 8, RoundingMode.HALF_UP);
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
