/*
 * Holds the per-variant results of the scaled-entry experiment: counts of armed candidates, of
 * immediate, probe and add-on entries, and of promotions, expiries, follow-through rejections and
 * failed probes. It also carries PnL, fee, expectancy, win-rate and profit-factor figures, costs
 * by exit reason, missed-move, probe-loss, slippage and weighted-entry measures, and
 * follow-through score statistics per bucket. The per-trade diagnostics behind these figures are
 * included. The record holds no logic, so nothing checks that the counts agree with the trade
 * list.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public record EconomicRecoveryScaledEntryVariantReport(
        String variant,
        long armedCandidates,
        long immediateEntries,
        long probeEntries,
        long addOnEntries,
        long promotedToFullTrade,
        long expiredArmedCandidates,
        long rejectedByFollowThroughGate,
        long failedProbeExits,
        BigDecimal netPnl,
        BigDecimal grossPnl,
        BigDecimal totalFees,
        BigDecimal feeRatio,
        BigDecimal expectancy,
        BigDecimal winRate,
        BigDecimal profitFactor,
        Map<String, ExitReasonCostAggregate> byExitReason,
        BigDecimal missedMoveAfterConfirmation,
        BigDecimal avgMissedMoveAfterConfirmation,
        BigDecimal probeLossWhenFailed,
        BigDecimal avgProbeLossWhenFailed,
        BigDecimal netPnlAfterScaling,
        BigDecimal avgNetPnlAfterScaling,
        BigDecimal avgEntrySlippageVsImmediate,
        BigDecimal avgWeightedEntryPriceAfterAddOn,
        BigDecimal followThroughConfirmationRate,
        BigDecimal probeFailureRate,
        BigDecimal addOnSuccessRate,
        BigDecimal avgFollowThroughScore,
        Map<String, Long> scoreDistribution,
        Map<String, Long> addOnByScoreBucket,
        long probeHeldWithoutAddOn,
        long hardVetoCount,
        long softRejectCount,
        long partialAddOnCount,
        long fullAddOnCount,
        Map<String, BigDecimal> netPnlByScoreBucket,
        Map<String, Map<String, Long>> exitReasonByScoreBucket,
        List<EconomicRecoveryScaledTradeDiagnostic> trades
) {
}
