/*
 * Per-group aggregate of shadow decisions plus the promotion verdict. Counts and rates describe
 * outcomes, and AiPromotionGate fills promotionStatus, auxiliaryRole and promotionReason by
 * returning a new record rather than changing this one.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record AiShadowGroupStats(
        String groupKey,
        long count,
        BigDecimal avgMFE,
        BigDecimal avgMAE,
        BigDecimal mfeMaeRatio,
        long reachedRR1,
        long reachedRR15,
        long reachedRR2,
        BigDecimal reachedRR1Rate,
        BigDecimal reachedRR15Rate,
        BigDecimal reachedRR2Rate,
        BigDecimal estimatedRewardRisk,
        BigDecimal realizedRewardRisk,
        BigDecimal costCoverageRatio,
        long falsePositiveCount,
        long goodSetupCount,
        AiPromotionStatus promotionStatus,
        AiAuxiliaryRole auxiliaryRole,
        String promotionReason
) {
}
