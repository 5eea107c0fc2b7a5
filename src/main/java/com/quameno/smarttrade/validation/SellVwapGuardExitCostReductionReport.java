/*
 * Result of the exit cost reduction shadow study for VWAP-guarded sells. It holds a report per
 * exit variant, the high fee-ratio trades, trade aggregates bucketed by fee ratio, by bars held
 * and by move capture versus break-even, per-trade diagnostics and a summary.
 */
package com.quameno.smarttrade.validation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record SellVwapGuardExitCostReductionReport(
        String studyName,
        Map<String, SellVwapGuardExitCostReductionVariantReport> variants,
        List<SellVwapGuardHighFeeTradeDiagnostic> highFeeRatioTrades,
        Map<String, SellVwapGuardExitCostBucketAggregate> feeRatioBuckets,
        Map<String, SellVwapGuardExitCostBucketAggregate> barsHeldBuckets,
        Map<String, SellVwapGuardExitCostBucketAggregate> moveCaptureVsBreakEvenBuckets,
        List<SellVwapGuardExitCostReductionTradeDiagnostic> tradeDiagnostics,
        SellVwapGuardExitCostReductionSummary summary
) {
    public static final String STUDY_NAME = "SELL_5M_VWAP_GUARD_EXIT_COST_REDUCTION_SHADOW";

    public static SellVwapGuardExitCostReductionReport empty() {
        // Every exit variant gets a zeroed report in enum order, so the map is complete before any
        // trade; it stays mutable, unlike the empty bucket maps passed below.
        LinkedHashMap<String, SellVwapGuardExitCostReductionVariantReport> variants = new LinkedHashMap<>();
        for (SellVwapGuardExitCostReductionVariant variant : SellVwapGuardExitCostReductionVariant.values()) {
            variants.put(variant.name(), SellVwapGuardExitCostReductionVariantReport.empty(variant.name()));
        }
        return new SellVwapGuardExitCostReductionReport(
                STUDY_NAME,
                variants,
                List.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                List.of(),
                SellVwapGuardExitCostReductionSummary.empty()
        );
    }
}
