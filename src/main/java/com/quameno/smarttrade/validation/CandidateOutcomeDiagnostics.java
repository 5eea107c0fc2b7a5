/*
 * Immutable per-candidate outcome record that pairs the price excursions seen after a signal
 * (MFE/MAE in points and after cost, time to each, which RR thresholds were reached, whether the
 * stop came first) with the regime, timing, reason code and AI assessments captured at the signal.
 * A shorter constructor builds instances without entry window, reward-risk audit, plan-aware
 * outcome or comparison data. Two copy methods then attach the breakout shadow and hybrid sizing
 * comparisons one at a time, so a record can be built first and enriched later without mutation.
 * auditWarnings always gives callers a non-null warning list, whatever the audit state.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.ai.AIPayoffAssessment;
import com.quameno.smarttrade.brain.ai.AITimingAssessment;
import com.quameno.smarttrade.brain.context.EntryTimingMode;
import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.EntryWindowState;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.brain.context.TrendStrengthClassification;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.List;

/**
 * Components are in canonical-constructor order, and both the shorter constructor and the copy
 * methods pass every component by position. Adding, removing or reordering a component therefore
 * means updating all three call sites. Two neighbouring BigDecimal, int or boolean components
 * swapped in one of those calls would still compile.
 */
public record CandidateOutcomeDiagnostics(
        String candidateId,
        int candleIndex,
        SignalType side,
        CandidateSource candidateSource,
        BigDecimal mfePoints,
        BigDecimal maePoints,
        BigDecimal mfeAfterCost,
        BigDecimal maeAfterCost,
        BigDecimal realizedOrPotentialRR,
        BigDecimal bestExitWithinHorizon,
        BigDecimal worstAdverseBeforeMfe,
        int timeToMfe,
        int timeToMae,
        boolean didReachRR1,
        boolean didReachRR15,
        boolean didReachRR2,
        boolean didHitStopFirst,
        BigDecimal costCoverageRatioAtSignal,
        BigDecimal mfeCostCoverageRatio,
        BigDecimal adverseBeforeMfeRatio,
        BigDecimal estimatedRewardRiskAtSignal,
        BigDecimal rrEstimationError,
        ExecutionMode executionMode,
        MarketRegime marketRegime,
        TrendStrengthClassification trendClassification,
        EntryWindowState entryWindowState,
        EntryTimingPhase entryTimingPhase,
        EntryTimingMode entryTimingMode,
        String reasonCode,
        AITimingAssessment aiTimingAssessment,
        AIPayoffAssessment aiPayoffAssessment,
        BigDecimal aiConfidence,
        RewardRiskEstimatorAudit rewardRiskAudit,
        PlanAwareCandidateOutcome planAwareOutcome,
        BreakoutShadowComparison breakoutShadowComparison,
        HybridSizingComparison hybridSizingComparison
) {
    /**
     * Shorter constructor for callers that have no entry window state, reward-risk audit,
     * plan-aware outcome or comparisons. It takes every other component in record order, but skips
     * entryWindowState between trendClassification and entryTimingPhase.
     */
    public CandidateOutcomeDiagnostics(String candidateId,
                                       int candleIndex,
                                       SignalType side,
                                       CandidateSource candidateSource,
                                       BigDecimal mfePoints,
                                       BigDecimal maePoints,
                                       BigDecimal mfeAfterCost,
                                       BigDecimal maeAfterCost,
                                       BigDecimal realizedOrPotentialRR,
                                       BigDecimal bestExitWithinHorizon,
                                       BigDecimal worstAdverseBeforeMfe,
                                       int timeToMfe,
                                       int timeToMae,
                                       boolean didReachRR1,
                                       boolean didReachRR15,
                                       boolean didReachRR2,
                                       boolean didHitStopFirst,
                                       BigDecimal costCoverageRatioAtSignal,
                                       BigDecimal mfeCostCoverageRatio,
                                       BigDecimal adverseBeforeMfeRatio,
                                       BigDecimal estimatedRewardRiskAtSignal,
                                       BigDecimal rrEstimationError,
                                       ExecutionMode executionMode,
                                       MarketRegime marketRegime,
                                       TrendStrengthClassification trendClassification,
                                       EntryTimingPhase entryTimingPhase,
                                       EntryTimingMode entryTimingMode,
                                       String reasonCode,
                                       AITimingAssessment aiTimingAssessment,
                                       AIPayoffAssessment aiPayoffAssessment,
                                       BigDecimal aiConfidence) {
        // Delegates to the canonical constructor, filling entryWindowState with
        // EntryWindowState.NONE and the four trailing components with null. auditWarnings
        // tolerates the null audit and the copy methods carry the nulls through, but any other
        // reader of rewardRiskAudit, planAwareOutcome or the comparisons must null-check.
        this(candidateId, candleIndex, side, candidateSource, mfePoints, maePoints, mfeAfterCost, maeAfterCost,
                realizedOrPotentialRR, bestExitWithinHorizon, worstAdverseBeforeMfe, timeToMfe, timeToMae,
                didReachRR1, didReachRR15, didReachRR2, didHitStopFirst, costCoverageRatioAtSignal,
                mfeCostCoverageRatio, adverseBeforeMfeRatio, estimatedRewardRiskAtSignal, rrEstimationError,
                executionMode, marketRegime, trendClassification, EntryWindowState.NONE, entryTimingPhase, entryTimingMode,
                reasonCode, aiTimingAssessment, aiPayoffAssessment, aiConfidence, null,
                null, null, null);
    }

    /**
     * Exposes the reward-risk audit's warnings on the diagnostics themselves. When there is no
     * audit, or the audit has no warning list, it returns an immutable empty list, so callers can
     * iterate without null checks. When warnings exist, the audit's own list is returned rather
     * than a copy.
     */
    public List<String> auditWarnings() {
        if (rewardRiskAudit == null || rewardRiskAudit.auditWarnings() == null) {
            return List.of();
        }
        return rewardRiskAudit.auditWarnings();
    }

    /**
     * Returns a new record equal to this one except for breakoutShadowComparison; the receiver is
     * unchanged, so the result must be kept. Passing null clears the comparison. Every other
     * component, including hybridSizingComparison, is carried over by position.
     */
    public CandidateOutcomeDiagnostics withBreakoutShadowComparison(BreakoutShadowComparison comparison) {
        return new CandidateOutcomeDiagnostics(candidateId,
                candleIndex,
                side,
                candidateSource,
                mfePoints,
                maePoints,
                mfeAfterCost,
                maeAfterCost,
                realizedOrPotentialRR,
                bestExitWithinHorizon,
                worstAdverseBeforeMfe,
                timeToMfe,
                timeToMae,
                didReachRR1,
                didReachRR15,
                didReachRR2,
                didHitStopFirst,
                costCoverageRatioAtSignal,
                mfeCostCoverageRatio,
                adverseBeforeMfeRatio,
                estimatedRewardRiskAtSignal,
                rrEstimationError,
                executionMode,
                marketRegime,
                trendClassification,
                entryWindowState,
                entryTimingPhase,
                entryTimingMode,
                reasonCode,
                aiTimingAssessment,
                aiPayoffAssessment,
                aiConfidence,
                rewardRiskAudit,
                planAwareOutcome,
                comparison,
                hybridSizingComparison);
    }

    /**
     * Same pattern as withBreakoutShadowComparison, but replaces only hybridSizingComparison.
     * Chaining the two methods in either order yields a record with both comparisons set.
     */
    public CandidateOutcomeDiagnostics withHybridSizingComparison(HybridSizingComparison comparison) {
        return new CandidateOutcomeDiagnostics(candidateId,
                candleIndex,
                side,
                candidateSource,
                mfePoints,
                maePoints,
                mfeAfterCost,
                maeAfterCost,
                realizedOrPotentialRR,
                bestExitWithinHorizon,
                worstAdverseBeforeMfe,
                timeToMfe,
                timeToMae,
                didReachRR1,
                didReachRR15,
                didReachRR2,
                didHitStopFirst,
                costCoverageRatioAtSignal,
                mfeCostCoverageRatio,
                adverseBeforeMfeRatio,
                estimatedRewardRiskAtSignal,
                rrEstimationError,
                executionMode,
                marketRegime,
                trendClassification,
                entryWindowState,
                entryTimingPhase,
                entryTimingMode,
                reasonCode,
                aiTimingAssessment,
                aiPayoffAssessment,
                aiConfidence,
                rewardRiskAudit,
                planAwareOutcome,
                breakoutShadowComparison,
                comparison);
    }
}
