/*
 * Bundles a hold-winners robustness study: a sell candidate count, an out-of-sample sufficiency
 * flag, window and walk-forward tables of variant reports keyed first by window or split label and
 * then by variant name, per-trade diagnostics and a summary.
 */
package com.quameno.smarttrade.validation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record SellVwapGuardHoldWinnersRobustnessReport(
        String studyName,
        long totalSellEconomicCandidates,
        boolean insufficientOutOfSampleData,
        Map<String, Map<String, SellVwapGuardHoldWinnersRobustnessVariantReport>> windowReports,
        Map<String, Map<String, SellVwapGuardHoldWinnersRobustnessVariantReport>> walkForwardSplits,
        List<SellVwapGuardHoldWinnersTradeDiagnostic> tradeDiagnostics,
        SellVwapGuardHoldWinnersRobustnessSummary summary
) {
    /**
     * Fixed study name stamped into every report, the empty one included.
     */
    public static final String STUDY_NAME = "SELL_5M_VWAP_GUARD_HOLD_WINNERS_ROBUSTNESS_SHADOW";

    public static SellVwapGuardHoldWinnersRobustnessReport empty() {
        Map<String, Map<String, SellVwapGuardHoldWinnersRobustnessVariantReport>> windows = new LinkedHashMap<>();
        Map<String, SellVwapGuardHoldWinnersRobustnessVariantReport> inSample = new LinkedHashMap<>();
        // An IN_SAMPLE row for every variant, in enum order and held in a LinkedHashMap, keeps
        // output order stable and lets readers look up any variant name without a null check.
        for (SellVwapGuardHoldWinnersRobustnessVariant variant : SellVwapGuardHoldWinnersRobustnessVariant.values()) {
            inSample.put(variant.name(), SellVwapGuardHoldWinnersRobustnessVariantReport.empty("IN_SAMPLE", variant.name()));
        }
        windows.put("IN_SAMPLE", inSample);
        // Zero candidates with insufficientOutOfSampleData set to true mark the report as having
        // no sample; splits and diagnostics stay empty immutable collections.
        return new SellVwapGuardHoldWinnersRobustnessReport(
                STUDY_NAME,
                0L,
                true,
                windows,
                Map.of(),
                List.of(),
                SellVwapGuardHoldWinnersRobustnessSummary.empty()
        );
    }
}
