/*
 * Record written as the comparison output: both input paths and hashes, their data ranges, metric
 * and cost-stress comparisons keyed by name, the final-verdict comparison, status tallies,
 * regression flags and recommendation.
 */
package com.quameno.smarttrade.validation;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public record SellVwapGuardTemporalAuditComparisonReport(
        String comparisonName,
        Instant generatedAt,
        String baselineReportPath,
        String expandedReportPath,
        String setupName,
        String baselineParametersHash,
        String expandedParametersHash,
        boolean parametersHashMatch,
        SellVwapGuardTemporalDataRange baselineDataRange,
        SellVwapGuardTemporalDataRange expandedDataRange,
        Map<String, SellVwapGuardAuditMetricComparison> metricChanges,
        Map<String, SellVwapGuardAuditCostStressComparison> costStressVerdicts,
        SellVwapGuardAuditStringComparison finalVerdict,
        int improved,
        int degraded,
        int unchanged,
        List<String> regressionFlags,
        String recommendation
) {

    /**
     * Fixed value the comparator puts in every report's comparisonName field.
     */
    public static final String COMPARISON_NAME = "SELL_5M_VWAP_GUARD_TEMPORAL_COST_WALKFORWARD_COMPARISON";
}
