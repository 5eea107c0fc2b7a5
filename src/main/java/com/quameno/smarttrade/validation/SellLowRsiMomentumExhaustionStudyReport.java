/*
 * Top-level result of the sell 5m low-RSI momentum versus exhaustion study. It holds per-variant
 * reports keyed by variant name, combined bucket aggregates, per-trade diagnostics and a closing
 * summary.
 */
package com.quameno.smarttrade.validation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record SellLowRsiMomentumExhaustionStudyReport(
        String studyName,
        long totalSellEconomicCandidates,
        Map<String, SellLowRsiMomentumExhaustionVariantReport> variants,
        Map<String, SellLowRsiCombinedBucketAggregate> combinedBucketAnalysis,
        List<SellLowRsiMomentumExhaustionTradeDiagnostic> tradeDiagnostics,
        SellLowRsiMomentumExhaustionSummary summary
) {
    public static final String STUDY_NAME = "SELL_5M_RSI_LOW_MOMENTUM_VS_EXHAUSTION_STUDY";

    /**
     * Still lists every variant, in enum declaration order through LinkedHashMap, each with an
     * empty report, so consumers see all variant keys even with no candidates. The other
     * collections are empty and immutable.
     */
    public static SellLowRsiMomentumExhaustionStudyReport empty() {
        Map<String, SellLowRsiMomentumExhaustionVariantReport> variants = new LinkedHashMap<>();
        for (SellLowRsiMomentumExhaustionVariant variant : SellLowRsiMomentumExhaustionVariant.values()) {
            variants.put(variant.name(), SellLowRsiMomentumExhaustionVariantReport.empty(variant.name()));
        }
        return new SellLowRsiMomentumExhaustionStudyReport(
                STUDY_NAME,
                0,
                variants,
                Map.of(),
                List.of(),
                SellLowRsiMomentumExhaustionSummary.empty()
        );
    }
}
