/*
 * Holds the results of the scaled-entry experiment over economic recovery candidates: counts by
 * side and timeframe, follow-through score distributions overall and per side and timeframe, and
 * per-score-bucket net PnL, win rate, profit factor, fee ratio, add-on and hard-veto rates. It
 * also holds SELL block reasons, a headline summary and one report per variant, keyed by name.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public record EconomicRecoveryScaledEntryReport(
        int opportunityCount,
        long totalEconomicRecoveryCandidates,
        Map<SignalType, Long> candidatesBySide,
        Map<String, Long> candidatesByTimeframe,
        Map<String, Long> scoreDistribution,
        Map<SignalType, Map<String, Long>> scoreDistributionBySide,
        Map<String, Map<String, Long>> scoreDistributionByTimeframe,
        Map<String, BigDecimal> netPnlByScoreBucket,
        Map<String, BigDecimal> winRateByScoreBucket,
        Map<String, BigDecimal> profitFactorByScoreBucket,
        Map<String, BigDecimal> feeRatioByScoreBucket,
        Map<String, BigDecimal> addOnRateByScoreBucket,
        Map<String, BigDecimal> hardVetoRateByScoreBucket,
        Map<String, Long> sellBlockedReasons,
        EconomicRecoveryScaledEntrySummary summary,
        Map<String, EconomicRecoveryScaledEntryVariantReport> variants
) {
    /**
     * Returns a zeroed report with immutable empty maps and the empty summary, used when there is
     * nothing to report.
     */
    public static EconomicRecoveryScaledEntryReport empty() {
        return new EconomicRecoveryScaledEntryReport(
                0,
                0,
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                EconomicRecoveryScaledEntrySummary.empty(),
                Map.of()
        );
    }

    /**
     * Returns the variant keys in the map's own iteration order; a null map gives an empty list
     * instead of failing.
     */
    public List<String> variantNames() {
        return variants == null ? List.of() : variants.keySet().stream().toList();
    }
}
