/*
 * Decides whether one group of AI shadow results has earned promotion to an auxiliary filter.
 * evaluate compares the metrics in an AiShadowGroupStats with an AiPromotionPolicy. It returns a
 * copy of the stats with status, role and reason filled in. Every outcome other than approval
 * leaves the role at OBSERVE_ONLY.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AiPromotionGate {

    public AiShadowGroupStats evaluate(AiShadowGroupStats stats, AiPromotionPolicy policy) {
        // A null policy falls back to conservativeDefault and null stats yield null. The stats'
        // BigDecimal fields must be non-null, because each check calls compareTo on them.
        AiPromotionPolicy resolved = policy == null ? AiPromotionPolicy.conservativeDefault() : policy;
        if (stats == null) {
            return null;
        }
        // Sample size is checked before any metric, so small groups are reported as insufficient
        // rather than rejected.
        if (stats.count() < resolved.minSamples()) {
            return withDecision(
                    stats,
                    AiPromotionStatus.INSUFFICIENT_DATA,
                    AiAuxiliaryRole.OBSERVE_ONLY,
                    "INSUFFICIENT_DATA count=" + stats.count() + " minSamples=" + resolved.minSamples()
            );
        }

        // A fraction at scale 8: 12 false positives in 40 samples gives 0.30000000, which passes
        // the default 0.35 maximum; a zero count yields 0.
        BigDecimal falsePositiveRate = divide(
                BigDecimal.valueOf(stats.falsePositiveCount()),
                BigDecimal.valueOf(stats.count())
        );
        // Checks run in a fixed order and return on the first failure, so the reason names only
        // that check; a value equal to its minimum passes.
        if (stats.mfeMaeRatio().compareTo(resolved.minMfeMaeRatio()) < 0) {
            return rejected(stats, "MFE_MAE_RATIO_BELOW_MIN");
        }
        if (stats.reachedRR1Rate().compareTo(resolved.minReachedRR1Rate()) < 0) {
            return rejected(stats, "RR1_RATE_BELOW_MIN");
        }
        if (stats.reachedRR15Rate().compareTo(resolved.minReachedRR15Rate()) < 0) {
            return rejected(stats, "RR15_RATE_BELOW_MIN");
        }
        if (stats.realizedRewardRisk().compareTo(resolved.minRealizedRewardRisk()) < 0) {
            return rejected(stats, "REALIZED_RR_BELOW_MIN");
        }
        if (stats.costCoverageRatio().compareTo(resolved.minCostCoverageRatio()) < 0) {
            return rejected(stats, "COST_COVERAGE_BELOW_MIN");
        }
        if (falsePositiveRate.compareTo(resolved.maxFalsePositiveRate()) > 0) {
            return rejected(stats, "FALSE_POSITIVE_RATE_ABOVE_MAX");
        }
        // Strict comparison: when the policy requires it, equal average MFE and MAE fail this
        // check.
        if (resolved.requirePositiveAfterCost()
                && stats.avgMFE().compareTo(stats.avgMAE()) <= 0) {
            return rejected(stats, "PAYOFF_NOT_POSITIVE_AFTER_COST_PROXY");
        }
        return withDecision(
                stats,
                AiPromotionStatus.AUX_FILTER_APPROVED,
                AiAuxiliaryRole.FILTER_AUXILIARY,
                "APPROVED_FOR_AUX_FILTER_BY_SHADOW_EVIDENCE"
        );
    }

    private AiShadowGroupStats rejected(AiShadowGroupStats stats, String reason) {
        return withDecision(stats, AiPromotionStatus.REJECTED, AiAuxiliaryRole.OBSERVE_ONLY, reason);
    }

    /**
     * Records are immutable, so the decision is applied by building a new record that copies every
     * metric unchanged.
     */
    private AiShadowGroupStats withDecision(AiShadowGroupStats stats,
                                            AiPromotionStatus status,
                                            AiAuxiliaryRole role,
                                            String reason) {
        return new AiShadowGroupStats(
                stats.groupKey(),
                stats.count(),
                stats.avgMFE(),
                stats.avgMAE(),
                stats.mfeMaeRatio(),
                stats.reachedRR1(),
                stats.reachedRR15(),
                stats.reachedRR2(),
                stats.reachedRR1Rate(),
                stats.reachedRR15Rate(),
                stats.reachedRR2Rate(),
                stats.estimatedRewardRisk(),
                stats.realizedRewardRisk(),
                stats.costCoverageRatio(),
                stats.falsePositiveCount(),
                stats.goodSetupCount(),
                status,
                role,
                reason
        );
    }

    private BigDecimal divide(BigDecimal left, BigDecimal right) {
        if (right == null || right.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO.setScale(8);
        }
        return left.divide(right, 8, RoundingMode.HALF_UP);
    }
}
