/*
 * Estimated-versus-realized reward-to-risk statistics for one candidate group: its count,
 * averages, medians, error measures and under- and overestimation shares.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record RewardRiskCalibrationBucket(
        long count,
        BigDecimal avgEstimatedRewardRisk,
        BigDecimal medianEstimatedRewardRisk,
        BigDecimal avgRealizedRewardRisk,
        BigDecimal medianRealizedRewardRisk,
        BigDecimal avgCalibrationError,
        BigDecimal medianScaleError,
        BigDecimal underestimationRatio,
        BigDecimal overestimationRatio
) {}
