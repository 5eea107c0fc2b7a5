/*
 * Compares estimated reward-to-risk with realized outcomes across replay candidates. It holds
 * overall averages and medians, a bias label, and under- and overestimation ratios and counts. It
 * also counts candidates that the reward-risk check blocked but that later reached the levels
 * named in those counters or ended positive after cost, with per-economic-profile tallies.
 * Per-group buckets are keyed by regime, side, economic profile, timing phase, entry window state
 * and source, and audit samples are attached.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public record RewardRiskCalibrationReport(
        int candidateCount,
        BigDecimal avgEstimatedRewardRisk,
        BigDecimal medianEstimatedRewardRisk,
        BigDecimal avgRealizedRewardRisk,
        BigDecimal medianRealizedRewardRisk,
        BigDecimal avgCalibrationError,
        BigDecimal medianScaleError,
        String calibrationBias,
        BigDecimal underestimationRatio,
        BigDecimal overestimationRatio,
        long underestimationCount,
        long overestimationCount,
        long blockedByRewardRiskButReachedRR1,
        long blockedByRewardRiskButReachedRR15,
        long blockedByRewardRiskButReachedRR2,
        long blockedByRewardRiskButPositiveAfterCost,
        Map<String, Long> blockedByRewardRiskButPositiveAfterCostByEconomicProfile,
        Map<String, Long> rewardRiskEconomicRecoveryQualifiedByEconomicProfile,
        Map<String, RewardRiskCalibrationBucket> byRegime,
        Map<String, RewardRiskCalibrationBucket> bySide,
        Map<String, RewardRiskCalibrationBucket> byEconomicProfile,
        Map<String, RewardRiskCalibrationBucket> byTimingPhase,
        Map<String, RewardRiskCalibrationBucket> byEntryWindowState,
        Map<String, RewardRiskCalibrationBucket> bySource,
        List<RewardRiskEstimatorAudit> auditSamples
) {
    /**
     * Stands for a run with no candidates. The bias label is "NO_CANDIDATES", every number is
     * zero, and every map and the sample list are empty and immutable, so readers never meet null
     * from this factory.
     */
    public static RewardRiskCalibrationReport empty() {
        return new RewardRiskCalibrationReport(
                0,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                "NO_CANDIDATES",
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                0,
                0,
                0,
                0,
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
                List.of()
        );
    }
}
