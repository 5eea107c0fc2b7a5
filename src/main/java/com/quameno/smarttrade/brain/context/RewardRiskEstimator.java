/*
 * Estimates reward-to-risk for a planned entry. Null or negative inputs become zero. Risk is the
 * stop distance plus slippage, raised to a price-based minimum stop and to EPSILON. Reward is the
 * expected move, taken both raw and net of trading cost, and warning codes record which factor
 * held the ratio down. Every amount is returned at scale 8.
 */
package com.quameno.smarttrade.brain.context;

import com.quameno.smarttrade.brain.cost.TradingCostEstimate;
import com.quameno.smarttrade.config.AgentConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class RewardRiskEstimator {

    /**
     * Floors risk so the divisions never hit zero, and serves as the near-zero threshold in the
     * warnings.
     */
    private static final BigDecimal EPSILON = new BigDecimal("0.00000001");

    public RewardRiskEstimate estimate(
            BigDecimal entryPrice,
            BigDecimal expectedMovePoints,
            TradingCostEstimate costEstimate,
            BigDecimal estimatedStopDistancePoints,
            AgentConfig config
    ) {
        BigDecimal price = value(entryPrice);
        BigDecimal expectedMove = value(expectedMovePoints);
        BigDecimal cost = costEstimate == null ? BigDecimal.ZERO : value(costEstimate.getTotalTradingCostPoints());
        BigDecimal slippage = costEstimate == null ? BigDecimal.ZERO : value(costEstimate.getSlippagePoints());
        BigDecimal stopDistance = value(estimatedStopDistancePoints);
        // The minimum stop is price times the configured percentage; a null config uses defaults.
        // For price 20000 and 0.001, it is 20 points.
        BigDecimal minStopPoints = price.multiply(BigDecimal.valueOf(config == null ? AgentConfig.defaultConfig().getMinStopDistancePct() : config.getMinStopDistancePct()))
                .setScale(8, RoundingMode.HALF_UP);
        // Risk is the stop distance plus slippage, floored at the configured minimum stop distance.
        BigDecimal estimatedRiskPoints = stopDistance.add(slippage).max(minStopPoints).max(EPSILON);
        // Net reward never goes below zero. A move of 30 with cost 5 gives 25.
        BigDecimal netRewardPoints = expectedMove.subtract(cost).max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
        // Raw ignores cost, while normalized uses net reward. With a risk of 20, a move of 30 and
        // cost 5 give raw 1.5 and normalized 1.25.
        BigDecimal raw = expectedMove.divide(estimatedRiskPoints, 8, RoundingMode.HALF_UP);
        BigDecimal normalized = netRewardPoints.divide(estimatedRiskPoints, 8, RoundingMode.HALF_UP);
        List<String> warnings = new ArrayList<>();
        // Because risk is already floored at EPSILON, this fires only when the stop, slippage and
        // minimum stop are all at or below EPSILON.
        if (estimatedRiskPoints.compareTo(EPSILON) <= 0) {
            warnings.add("RR_INVALID_RISK");
        }
        if (expectedMove.compareTo(cost) <= 0) {
            warnings.add("RR_LOW_BECAUSE_COST");
        }
        // Fires when the minimum-stop floor lifted risk above the stop plus slippage.
        if (estimatedRiskPoints.compareTo(stopDistance.add(slippage).max(EPSILON)) > 0) {
            warnings.add("RR_LOW_BECAUSE_MIN_STOP_DISTANCE");
        }
        // Fires when the stop is wider than the expected move; with a zero move, any positive stop
        // triggers it.
        if (stopDistance.compareTo(expectedMove.max(EPSILON)) > 0) {
            warnings.add("RR_LOW_BECAUSE_STOP_TOO_WIDE");
        }
        if (expectedMove.compareTo(EPSILON) <= 0) {
            warnings.add("RR_LOW_BECAUSE_EXPECTED_MOVE_SMALL");
        }
        // The first slot receives net reward, so the target is already reduced by trading cost.
        return new RewardRiskEstimate(
                netRewardPoints,
                estimatedRiskPoints.setScale(8, RoundingMode.HALF_UP),
                expectedMove.setScale(8, RoundingMode.HALF_UP),
                cost.setScale(8, RoundingMode.HALF_UP),
                raw.setScale(8, RoundingMode.HALF_UP),
                normalized.setScale(8, RoundingMode.HALF_UP),
                List.copyOf(warnings)
        );
    }

    // Null and negative inputs count as zero.
    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.max(BigDecimal.ZERO);
    }
}
