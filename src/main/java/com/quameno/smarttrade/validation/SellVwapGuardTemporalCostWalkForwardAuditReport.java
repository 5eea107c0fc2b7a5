/*
 * Record of one audit run of the sell VWAP-guard setup: symbol, interval, setup name and
 * parameters hash, the data range, safety state, temporal, walk-forward and cost-stress
 * sub-reports, and the final verdict with a readiness note.
 */
package com.quameno.smarttrade.validation;

import java.time.Instant;

public record SellVwapGuardTemporalCostWalkForwardAuditReport(
        String scenario,
        Instant generatedAt,
        String symbol,
        String interval,
        String setupName,
        String parametersHash,
        SellVwapGuardTemporalDataRange dataRange,
        ShadowRuntimeSafetyState safetyState,
        SellVwapGuardTemporalRobustnessReport temporalRobustness,
        SellVwapGuardWalkForwardReport walkForward,
        SellVwapGuardCostStressReport costStress,
        String finalVerdict,
        String liveReadinessRecommendation
) {
    public static final String SCENARIO_NAME = "SELL_5M_VWAP_GUARD_TEMPORAL_COST_WALKFORWARD_AUDIT";
    public static final String SETUP_NAME = "SELL_5M_VWAP_DISTANCE_GUARD";

    /**
     * Placeholder the comparator uses for a null report: blank hash, epoch timestamp, empty
     * sub-reports and verdict NEEDS_MORE_DATA, which ranks 2 on the comparator's verdict scale.
     */
    public static SellVwapGuardTemporalCostWalkForwardAuditReport empty() {
        return new SellVwapGuardTemporalCostWalkForwardAuditReport(
                SCENARIO_NAME,
                Instant.EPOCH,
                "BTCUSDT",
                "5m",
                SETUP_NAME,
                "",
                SellVwapGuardTemporalDataRange.empty(),
                ShadowRuntimeSafetyState.blocked(),
                SellVwapGuardTemporalRobustnessReport.empty(),
                SellVwapGuardWalkForwardReport.empty(),
                SellVwapGuardCostStressReport.empty(),
                "NEEDS_MORE_DATA",
                "Keep SELL_5M blocked and collect more shadow evidence before any live discussion.");
    }
}
