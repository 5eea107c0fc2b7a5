/*
 * Counts over the breakout shadow comparisons of one scenario's candidates: how many were
 * assessed, approved by the legacy gate and by the breakout detector (probe, first and second
 * add), how the legacy-approved ones that hit their stop first looked to the detector and the
 * hybrid gate, how many hybrid starters, micro-probes and adds were allowed and how the first adds
 * fared, plus tallies by quality band, detector-versus-soft-confirmation label and hybrid starter
 * and scale-in decision.
 */
package com.quameno.smarttrade.validation;

import java.util.Map;

public record BreakoutShadowReport(
        long assessedCandidates,
        long legacyApprovedCandidates,
        long detectorProbeApprovedCandidates,
        long detectorAdd1ApprovedCandidates,
        long detectorAdd2ApprovedCandidates,
        long legacyApprovedDetectorBlocked,
        long legacyApprovedStoppedCandidates,
        long legacyApprovedExhaustionBeforeLoss,
        long legacyApprovedFollowThroughFailedBeforeStop,
        long hybridStarterAllowedCandidates,
        long hybridMicroProbeCandidates,
        long hybridAdd1ApprovedCandidates,
        long hybridAdd2ApprovedCandidates,
        long legacyApprovedStoppedHybridStarterBlocked,
        long legacyApprovedStoppedHybridAdd1Allowed,
        long legacyApprovedStoppedHybridAdd2Allowed,
        long hybridAdd1PositiveAfterCostCandidates,
        long hybridAdd1StopFirstCandidates,
        Map<String, Long> qualityBandBreakdown,
        Map<String, Long> detectorVsSoftConfirmationBreakdown,
        Map<String, Long> hybridStarterDecisionBreakdown,
        Map<String, Long> hybridScaleInDecisionBreakdown
) {
    /**
     * Report for a scenario without breakout shadow comparisons: every count zero and every
     * breakdown an immutable empty map.
     */
    public static BreakoutShadowReport empty() {
        return new BreakoutShadowReport(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                Map.of(), Map.of(), Map.of(), Map.of());
    }
}
