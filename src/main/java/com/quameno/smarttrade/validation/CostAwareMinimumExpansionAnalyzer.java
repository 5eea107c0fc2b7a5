/*
 * Computes the minimum move needed after a retest for the captured part of the move to cover the
 * estimated round-trip cost, and compares it with the estimated available move. A stateless
 * analyze call combines the diagnostic's cost, capture haircut and available-move estimate with
 * the context ATR. It returns all results at eight decimal places.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CostAwareMinimumExpansionAnalyzer {

    private static final int SCALE = 8;

    public MinimumExpansion analyze(PreConfirmationRetestProbeDiagnostic diagnostic,
                                    StructuralScalpContext context) {
        BigDecimal haircut = diagnostic.remainingExpansion().captureHaircut();
        BigDecimal cost = diagnostic.estimatedRoundTripCost();
        // The required move is the cost divided by the haircut, so cost 0.6 and haircut 0.3 give
        // 2.00000000. A zero or negative haircut yields zero instead of a division error.
        BigDecimal required = haircut.compareTo(BigDecimal.ZERO) <= 0
                ? zero()
                : cost.divide(haircut, SCALE, RoundingMode.HALF_UP);
        // The ATR is floored at 0.00000001 so that the two ATR divisions below can never divide by
        // zero.
        BigDecimal atr = context.atr().max(new BigDecimal("0.00000001"));
        BigDecimal requiredAtr = required.divide(atr, SCALE, RoundingMode.HALF_UP);
        BigDecimal availableAtr = diagnostic.remainingExpansion().availableMoveEstimate()
                .divide(atr, SCALE, RoundingMode.HALF_UP);
        // The surplus is the available move minus the required move, and the final flag is true
        // only when it is strictly positive.
        BigDecimal surplus = diagnostic.remainingExpansion().availableMoveEstimate()
                .subtract(required)
                .setScale(SCALE, RoundingMode.HALF_UP);
        return new MinimumExpansion(required, requiredAtr, availableAtr, surplus,
                surplus.compareTo(BigDecimal.ZERO) > 0);
    }

    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    public record MinimumExpansion(
            BigDecimal minimumProjectedExpansionAfterRetest,
            BigDecimal minimumProjectedExpansionAfterRetestAtr,
            BigDecimal projectedAvailableExpansionAtr,
            BigDecimal projectedExpansionSurplusAfterCost,
            boolean projectedExpansionPaysCost
    ) {
    }
}
