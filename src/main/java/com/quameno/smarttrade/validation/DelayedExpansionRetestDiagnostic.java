/*
 * Carries the full verdict on one delayed-expansion retest candidate. It holds the breakout,
 * retest, failed fast follow-through and expansion indices, the pass flags, the structural and
 * cost measures behind them, and the reasons it was blocked.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.List;

/**
 * Built by the policy; moveBeforeMeanReversion and captureEfficiency look at later candles and
 * feed reports only, not the pass flags.
 */
public record DelayedExpansionRetestDiagnostic(
        StructuralScalpSetupType setupType,
        SignalType side,
        BigDecimal defendedLevel,
        int breakoutCandleIndex,
        int retestCandleIndex,
        int failedFastFollowThroughIndex,
        int delayedExpansionCandleIndex,
        int timeToExpansion,
        boolean fastFailed,
        boolean operationalPass,
        boolean economicPass,
        boolean delayedExpansionPass,
        boolean costDominated,
        BigDecimal compressionQuality,
        BigDecimal vwapIntegrity,
        BigDecimal counterVolumeRatio,
        BigDecimal delayedExpansionMove,
        BigDecimal expectedNetExpansionAfterCost,
        BigDecimal estimatedRoundTripCost,
        BigDecimal costToExpansionRatio,
        BigDecimal moveBeforeMeanReversion,
        BigDecimal captureEfficiency,
        List<String> blockedReasons,
        List<String> failedFastReasons
) {
}
