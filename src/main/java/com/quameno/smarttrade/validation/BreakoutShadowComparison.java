/*
 * Holds one candidate's side-by-side view of the legacy approval and the breakout detector, both
 * at the signal and after follow-through up to the stop. It also carries the soft confirmation and
 * hybrid gate outcomes, the shadow decision label, score components and an audit trail.
 * BreakoutShadowEvaluator fills it in field order.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.breakout.BreakoutStructuralPhase;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public record BreakoutShadowComparison(
        String candidateId,
        boolean legacyApproved,
        boolean detectorProbeApprovedAtSignal,
        boolean detectorScaleInApprovedAfterFollowThrough,
        boolean detectorAdd1ApprovedAfterFollowThrough,
        boolean detectorAdd2ApprovedAfterFollowThrough,
        int qualityScoreAtSignal,
        BigDecimal estimatedProbabilityAtSignal,
        String qualityBand,
        BreakoutStructuralPhase structuralPhaseAtSignal,
        boolean exhaustionDetectedAtSignal,
        int exhaustionScoreAtSignal,
        String exhaustionStateAtSignal,
        boolean followThroughEvaluatedBeforeStop,
        boolean followThroughAcceptedBeforeStop,
        boolean followThroughStrongBeforeStop,
        boolean followThroughFailedBeforeStop,
        int followThroughCandlesObservedBeforeStop,
        int followThroughAcceptanceBarsBeforeStop,
        BigDecimal retainedMovePctBeforeStop,
        boolean retestHeldBeforeStop,
        List<String> scaleInBlockingSignals,
        String followThroughReasonCode,
        boolean softConfirmationApplicable,
        boolean softConfirmationApproved,
        boolean softConfirmationStrong,
        int softConfirmationScore,
        String softConfirmationReasonCode,
        int softConfirmationEntryIndex,
        String detectorVsSoftConfirmation,
        boolean hybridStarterAllowed,
        boolean hybridMicroProbeOnly,
        BigDecimal hybridStarterExposureFraction,
        boolean hybridAdd1Allowed,
        boolean hybridAdd2Allowed,
        String hybridStarterDecision,
        String hybridScaleInDecision,
        List<String> hybridReasons,
        String shadowDecision,
        Map<String, Integer> scoreComponents,
        List<String> auditTrail
) {
    // Null collections become empty ones, and the others are copied unmodifiable, so later changes
    // to the caller's lists or map never reach the record. List.copyOf and Map.copyOf reject null
    // elements, keys and values.
    public BreakoutShadowComparison {
        scaleInBlockingSignals = scaleInBlockingSignals == null ? List.of() : List.copyOf(scaleInBlockingSignals);
        hybridReasons = hybridReasons == null ? List.of() : List.copyOf(hybridReasons);
        scoreComponents = scoreComponents == null ? Map.of() : Map.copyOf(scoreComponents);
        auditTrail = auditTrail == null ? List.of() : List.copyOf(auditTrail);
    }
}
