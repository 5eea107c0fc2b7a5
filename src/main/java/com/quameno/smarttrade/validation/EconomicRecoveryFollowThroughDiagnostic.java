/*
 * Immutable result of the follow-through gate for one candle. It holds whether that candle
 * confirmed, its index and how many candles after entry it came, the score breakdown, the
 * excursion, cost and volume measures behind it, and a text reason.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record EconomicRecoveryFollowThroughDiagnostic(
        boolean confirmed,
        int confirmationCandleIndex,
        int candlesWaitedBeforeConfirmation,
        FollowThroughScore score,
        BigDecimal initialMfe,
        BigDecimal initialMae,
        BigDecimal initialMfeCostCoverageRatio,
        BigDecimal initialNetMoveAfterCost,
        BigDecimal relativeVolume,
        boolean closedInFavor,
        boolean retainedMicroRange,
        boolean maeBeforeMfeAcceptable,
        String reason) {
}
