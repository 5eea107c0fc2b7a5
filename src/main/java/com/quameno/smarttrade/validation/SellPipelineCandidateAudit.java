/*
 * Immutable audit row for one sell candidate candle. It records a decision and a reject reason at
 * each stage it meets: directional signal, technical signal, structural policy, candidate
 * selection and AI eligibility. It ends with the final replay outcome and the move and MFE
 * figures.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.time.Instant;

/**
 * Nothing here validates input, so any component may arrive null.
 */
public record SellPipelineCandidateAudit(
        int candleIndex,
        Instant timestamp,
        BigDecimal price,
        String strategyContext,
        boolean economicRecoveryQualified,
        String rewardRiskStatus,
        String directionalSignalDecision,
        String directionalSignalRejectReason,
        String technicalSignalDecision,
        String technicalSignalRejectReason,
        String structuralPolicyDecision,
        String structuralPolicyRejectReason,
        String candidateSelectionDecision,
        String candidateSelectionRejectReason,
        String aiEligibilityDecision,
        String finalReplayDecision,
        String finalBlockReason,
        SignalType operationalSignalSide,
        BigDecimal expectedMove,
        BigDecimal mfeAfterCost,
        BigDecimal mfeCostCoverageRatio,
        BigDecimal followThroughScore
) {
}
