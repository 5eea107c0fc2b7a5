/*
 * Per-candidate comparison of the hybrid leg-based entry with a single full-size legacy entry, as
 * produced by HybridSizingReplaySimulator: which gates allowed the starter, micro-probe and adds,
 * the timing, exhaustion and follow-through states, how the position exited, the legs that
 * filled, the legacy and hybrid PnL with the hybrid cost breakdown, the entry distances, and the
 * starter displacement check with its calibration.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.List;

public record HybridSizingComparison(
        boolean legacyApproved,
        boolean softConfirmationApproved,
        boolean detectorApproved,
        boolean starterAllowed,
        boolean microProbeAllowed,
        boolean add1Allowed,
        boolean add2Allowed,
        HybridEntryTimingQuality entryTimingQuality,
        String exhaustionState,
        String followThroughState,
        List<String> scaleInBlockingSignals,
        String structuralInvalidationReason,
        String exitReason,
        List<HybridPositionLeg> positionFractionsUsed,
        BigDecimal legacyNetPnl,
        BigDecimal hybridNetPnl,
        BigDecimal hybridVsLegacyNetPnl,
        BigDecimal hybridGrossPnl,
        BigDecimal feesPaid,
        BigDecimal spreadCost,
        BigDecimal slippageCost,
        BigDecimal netPnlAfterCosts,
        BigDecimal costToGrossRatio,
        BigDecimal targetDistance,
        BigDecimal stopDistance,
        BigDecimal entryDelayCost,
        BigDecimal distanceFromBreakout,
        BigDecimal distanceFromVwap,
        BigDecimal distanceFromEma21,
        BigDecimal distanceFromCompressionBase,
        int candlesSinceBreakout,
        BigDecimal breakoutDistanceAtr,
        BigDecimal lateEntryRisk,
        boolean costDominated,
        boolean armedProbeActivation,
        int softConfirmationEntryIndex,
        boolean starterThesisAllowed,
        boolean starterDisplacementApproved,
        boolean starterConvertedToProbe,
        BigDecimal rawExpectedGrossDisplacement,
        BigDecimal expectedGrossDisplacement,
        BigDecimal expectedNetDisplacement,
        BigDecimal capturedNetDisplacementPoints,
        BigDecimal estimatedRealCost,
        BigDecimal calibrationFactor,
        int calibrationSamples,
        String calibrationMethod,
        boolean starterPreventedByCalibration
) {
}
