/*
 * Decides whether a candidate that was blocked on reward/risk still qualifies as an economic
 * recovery. isEligible requires both block flags to be set, a positive after-cost MFE, enough MFE
 * cost coverage and a capped adverse-before-MFE ratio. It then applies a tighter adverse cap when
 * the stop was hit first, and a net-capture check for one-minute profiles. Null numbers count as
 * zero, so a missing ratio passes the adverse caps but fails the coverage minimum.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public class EconomicRecoveryPromotionPolicy {
    static final BigDecimal MIN_RECOVERY_MFE_COST_COVERAGE = new BigDecimal("1.35");
    static final BigDecimal MAX_RECOVERY_ADVERSE_BEFORE_MFE = new BigDecimal("0.80");
    static final BigDecimal MAX_STOP_FIRST_RECOVERY_ADVERSE_BEFORE_MFE = new BigDecimal("0.35");
    static final BigDecimal ONE_MINUTE_MIN_COST_COVERAGE = new BigDecimal("2.00");
    static final BigDecimal ONE_MINUTE_MIN_NET_CAPTURE_POINTS = new BigDecimal("280");

    public boolean isEligible(StrategyCandidate candidate) {
        return candidate != null
                && Boolean.TRUE.equals(candidate.getRewardRiskBlocked())
                && Boolean.TRUE.equals(candidate.getRrUnderestimated())
                && value(candidate.getMfeAfterCost()).compareTo(BigDecimal.ZERO) > 0
                && value(candidate.getMfeCostCoverageRatio()).compareTo(MIN_RECOVERY_MFE_COST_COVERAGE) >= 0
                && value(candidate.getAdverseBeforeMfeRatio()).compareTo(MAX_RECOVERY_ADVERSE_BEFORE_MFE) <= 0
                && adversePathCompatible(candidate)
                && oneMinuteNetCaptureOk(candidate);
    }

    public boolean oneMinuteNetCaptureOk(StrategyCandidate candidate) {
        // Null candidates and profiles other than BUY_1M or SELL_1M pass without checks, so this
        // method only narrows one-minute candidates.
        if (candidate == null || !oneMinute(candidate.getEconomicCalibrationProfile())) {
            return true;
        }
        BigDecimal cost = value(candidate.getEstimatedTradingCost());
        BigDecimal expectedMove = value(candidate.getExpectedMovePoints());
        BigDecimal expectedNet = expectedMove.subtract(cost);
        // The required net is the larger of cost and 280 points. For example, cost 300 and
        // expected move 600 give net 300, which just meets the required 300; cost coverage must
        // also be at least 2.00.
        BigDecimal requiredNet = cost.max(ONE_MINUTE_MIN_NET_CAPTURE_POINTS);
        return value(candidate.getCostCoverageRatio()).compareTo(ONE_MINUTE_MIN_COST_COVERAGE) >= 0
                && expectedNet.compareTo(requiredNet) >= 0;
    }

    private boolean oneMinute(String profile) {
        return "BUY_1M".equals(profile) || "SELL_1M".equals(profile);
    }

    private boolean adversePathCompatible(StrategyCandidate candidate) {
        if (!Boolean.TRUE.equals(candidate.getHitStopBeforeMfe())) {
            return true;
        }
        return value(candidate.getAdverseBeforeMfeRatio()).compareTo(MAX_STOP_FIRST_RECOVERY_ADVERSE_BEFORE_MFE) <= 0;
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
