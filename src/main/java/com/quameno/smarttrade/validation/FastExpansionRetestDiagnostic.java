/*
 * Immutable record of one breakout, retest and follow-through candidate: its candle indices,
 * defended level, regime, the pass flags and blocked reasons set by the policy, and two efficiency
 * readings, one taken causally at the follow-through and one audited later.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.List;

/**
 * Shadow diagnostic for post-breakout retest opportunities. It does not
 * create orders, simulated positions, starters, adds or micro-probes.
 */
public record FastExpansionRetestDiagnostic(
        StructuralScalpSetupType setupType,
        SignalType side,
        StructuralScalpRegime regime,
        BigDecimal defendedLevel,
        int breakoutCandleIndex,
        int retestCandleIndex,
        int followThroughCandleIndex,
        int retestLagCandles,
        boolean operationalConfirmationPassed,
        boolean economicObservationPassed,
        boolean shadowQualified,
        List<String> blockedReasons,
        ExpansionEfficiencyAnalyzer.ExpansionEfficiency causalEfficiency,
        ExpansionEfficiencyAnalyzer.ExpansionEfficiency realizedEfficiency) {

    /**
     * Returns a copy with only the realized efficiency replaced; the replay uses it to swap the
     * policy's empty placeholder for the audit result, and the blocked-reasons list is passed
     * along as the same reference.
     */
    public FastExpansionRetestDiagnostic withRealizedEfficiency(
            ExpansionEfficiencyAnalyzer.ExpansionEfficiency realized) {
        return new FastExpansionRetestDiagnostic(
                setupType,
                side,
                regime,
                defendedLevel,
                breakoutCandleIndex,
                retestCandleIndex,
                followThroughCandleIndex,
                retestLagCandles,
                operationalConfirmationPassed,
                economicObservationPassed,
                shadowQualified,
                blockedReasons,
                causalEfficiency,
                realized);
    }
}
