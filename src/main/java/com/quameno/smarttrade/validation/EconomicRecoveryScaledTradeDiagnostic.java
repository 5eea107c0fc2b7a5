/*
 * Holds one trade's row for a scaled-entry variant: planned, probe and add-on quantities and
 * prices with the weighted average entry, and when follow-through was confirmed. It also records
 * the exit and PnL, plus MFE, MAE, giveback and recovery fields that mirror
 * ExitCostTradeDiagnostic. Flags mark confirmation and probe failure, alongside the follow-through
 * score with hard veto reasons, the scale decision, the add-on fraction and the score bucket.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.List;

public record EconomicRecoveryScaledTradeDiagnostic(
        String variant,
        String candidateId,
        BigDecimal plannedQuantity,
        BigDecimal probeQuantity,
        BigDecimal addOnQuantity,
        BigDecimal entryPriceImmediateBaseline,
        BigDecimal probeEntryPrice,
        BigDecimal addOnEntryPrice,
        BigDecimal weightedAverageEntryPrice,
        int confirmationCandleIndex,
        int candlesWaitedBeforeConfirmation,
        BigDecimal exitPrice,
        SignalType side,
        String timeframe,
        BigDecimal grossPnl,
        BigDecimal totalFees,
        BigDecimal netPnl,
        BigDecimal mfe,
        BigDecimal mae,
        BigDecimal mfeAfterCost,
        BigDecimal mfeCostCoverageRatio,
        long barsHeld,
        String exitReason,
        BigDecimal maxFavorableBeforeExit,
        BigDecimal givebackFromMfe,
        BigDecimal givebackPercent,
        boolean whetherEconomicRecoveryQualified,
        boolean whetherFollowThroughConfirmed,
        boolean whetherProbeFailedBeforeAddOn,
        BigDecimal missedMoveAfterConfirmation,
        BigDecimal probeLossWhenFailed,
        BigDecimal entrySlippageVsImmediate,
        FollowThroughScore followThroughScore,
        List<String> hardVetoReasons,
        String scaleDecision,
        BigDecimal addOnFraction,
        boolean probeHeldOnly,
        String scoreBucket
) {
}
