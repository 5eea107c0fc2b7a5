/*
 * Immutable reward-risk result. All amounts are price points at scale 8. estimatedTargetPoints
 * holds reward net of cost, and warnings is an unmodifiable copy.
 */
package com.quameno.smarttrade.brain.context;

import java.math.BigDecimal;
import java.util.List;

public record RewardRiskEstimate(
        BigDecimal estimatedTargetPoints,
        BigDecimal estimatedStopPoints,
        BigDecimal expectedMovePoints,
        BigDecimal estimatedTradingCostPoints,
        BigDecimal estimatedRewardRiskRaw,
        BigDecimal estimatedRewardRiskNormalized,
        List<String> warnings
) {
}
