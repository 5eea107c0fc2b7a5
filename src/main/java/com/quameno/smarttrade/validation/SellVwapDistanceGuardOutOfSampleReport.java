/*
 * Holds the out-of-sample check of the sell 5m VWAP distance guard. It carries reports per time
 * window and variant, walk-forward splits, monthly results, aggregate validation, stability per
 * variant, trade diagnostics, an outlier audit and a summary. empty() fills only the window grid;
 * the split, monthly and stability maps stay empty and immutable.
 */
package com.quameno.smarttrade.validation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record SellVwapDistanceGuardOutOfSampleReport(
        String studyName,
        long totalSellEconomicCandidates,
        boolean insufficientOutOfSampleData,
        Map<String, Map<String, SellVwapDistanceGuardOutOfSampleVariantReport>> windowReports,
        Map<String, Map<String, SellVwapDistanceGuardOutOfSampleVariantReport>> walkForwardSplits,
        Map<String, SellVwapDistanceGuardOutOfSampleVariantReport> monthlyReports,
        SellVwapDistanceGuardAggregateValidationReport aggregateValidationReport,
        Map<String, SellVwapDistanceGuardStabilityReport> stability,
        List<SellVwapDistanceGuardTradeDiagnostic> tradeDiagnostics,
        SellVwapGuardOutlierRobustnessAuditReport outlierRobustnessAuditReport,
        SellVwapDistanceGuardOutOfSampleSummary summary
) {
    public static final String STUDY_NAME = "SELL_5M_VWAP_DISTANCE_GUARD_OUT_OF_SAMPLE_SHADOW";

    public static SellVwapDistanceGuardOutOfSampleReport empty() {
        // The outer key is the window label and the inner key is the variant name; both are
        // LinkedHashMaps, so iteration follows the order written here.
        Map<String, Map<String, SellVwapDistanceGuardOutOfSampleVariantReport>> windows = new LinkedHashMap<>();
        // Six labels times six variants gives 36 empty cells, and each cell is told its own label
        // and variant.
        for (String label : List.of("TRAIN", "VALIDATION_A", "VALIDATION_B", "IN_SAMPLE", "OUT_OF_SAMPLE_BACKWARD", "OUT_OF_SAMPLE_FORWARD")) {
            Map<String, SellVwapDistanceGuardOutOfSampleVariantReport> byVariant = new LinkedHashMap<>();
            for (SellVwapDistanceGuardOutOfSampleVariant variant : SellVwapDistanceGuardOutOfSampleVariant.values()) {
                byVariant.put(variant.name(), SellVwapDistanceGuardOutOfSampleVariantReport.empty(label, variant.name()));
            }
            windows.put(label, byVariant);
        }
        return new SellVwapDistanceGuardOutOfSampleReport(
                STUDY_NAME,
                0,
                true,
                windows,
                Map.of(),
                Map.of(),
                SellVwapDistanceGuardAggregateValidationReport.empty(),
                Map.of(),
                List.of(),
                SellVwapGuardOutlierRobustnessAuditReport.empty(),
                SellVwapDistanceGuardOutOfSampleSummary.empty()
        );
    }
}
