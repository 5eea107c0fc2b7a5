/*
 * One blocked candidate as listed in the candidate funnel delta report: its id, side, regime and
 * timing phase, the reward-risk estimated at the signal against the realised or potential one,
 * the cost coverage at the signal and at the best excursion, the excursion left after cost and
 * the reason code that blocked it.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;

public record CandidateFunnelDeltaRecord(
        String candidateId,
        SignalType side,
        MarketRegime marketRegime,
        EntryTimingPhase entryTimingPhase,
        BigDecimal estimatedRewardRiskAtSignal,
        BigDecimal realizedOrPotentialRR,
        BigDecimal costCoverageRatioAtSignal,
        BigDecimal mfeCostCoverageRatio,
        BigDecimal mfeAfterCost,
        String reasonCode
) {
}
