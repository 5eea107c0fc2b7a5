/*
 * Top-level result of the sell 5m RSI structural study: variant reports keyed by variant name,
 * RSI-bucket aggregates, trade diagnostics and a summary. empty() pre-fills both maps so consumers
 * always see the full key set, even with no data.
 */
package com.quameno.smarttrade.validation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record SellRsiStructuralStudyReport(
        String studyName,
        long totalSellEconomicCandidates,
        Map<String, SellRsiStructuralStudyVariantReport> variants,
        Map<String, SellRsiBucketAggregate> rsiBucketAnalysis,
        List<SellRsiStructuralTradeDiagnostic> tradeDiagnostics,
        SellRsiStructuralStudySummary summary
) {
    public static final String STUDY_NAME = "SELL_5M_RSI_STRUCTURAL_STUDY";

    public static SellRsiStructuralStudyReport empty() {
        Map<String, SellRsiStructuralStudyVariantReport> variants = new LinkedHashMap<>();
        // Keys follow enum declaration order, because values() returns constants in that order and
        // LinkedHashMap keeps insertion order.
        for (SellRsiStructuralStudyVariant variant : SellRsiStructuralStudyVariant.values()) {
            variants.put(variant.name(), SellRsiStructuralStudyVariantReport.empty(variant.name()));
        }
        Map<String, SellRsiBucketAggregate> buckets = new LinkedHashMap<>();
        // One zeroed aggregate is added per RSI_BUCKETS entry, in that sequence, so bucket order
        // matches the bucket list.
        for (String bucket : SellRsiStructuralStudyAuditor.RSI_BUCKETS) {
            buckets.put(bucket, SellRsiBucketAggregate.empty());
        }
        return new SellRsiStructuralStudyReport(
                STUDY_NAME,
                0,
                variants,
                buckets,
                List.of(),
                SellRsiStructuralStudySummary.empty()
        );
    }
}
