/*
 * Immutable record of one candidate's reward-to-risk estimate inputs (target, stop, expected move,
 * cost) next to its realized outcome, scale error and under or over flags. calibrate copies up to
 * fifty non-null instances into its report in input order.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.List;

public record RewardRiskEstimatorAudit(
        String candidateId,
        CandidateSource source,
        SignalType side,
        String timeframe,
        BigDecimal entryPrice,
        BigDecimal estimatedTargetPoints,
        BigDecimal estimatedStopPoints,
        BigDecimal expectedMovePoints,
        BigDecimal estimatedTradingCost,
        BigDecimal costCoverageRatio,
        BigDecimal estimatedRewardRiskRaw,
        BigDecimal estimatedRewardRiskNormalized,
        BigDecimal realizedOrPotentialRR,
        BigDecimal mfePoints,
        BigDecimal maePoints,
        BigDecimal mfeAfterCost,
        BigDecimal rrScaleError,
        boolean rrUnderestimated,
        boolean rrOverestimated,
        List<String> auditWarnings
) {
}
