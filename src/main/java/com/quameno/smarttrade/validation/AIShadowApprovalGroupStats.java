/*
 * Aggregate outcome metrics for one group of shadow approvals: sample count, average MFE and MAE,
 * RR hit counts, and reward-risk and cost-coverage figures, with no promotion decision fields.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record AIShadowApprovalGroupStats(
        long count,
        BigDecimal avgMFE,
        BigDecimal avgMAE,
        BigDecimal mfeMaeRatio,
        long reachedRR1,
        long reachedRR15,
        long reachedRR2,
        BigDecimal estimatedRewardRisk,
        BigDecimal realizedRewardRisk,
        BigDecimal costCoverageRatio
) {
}
