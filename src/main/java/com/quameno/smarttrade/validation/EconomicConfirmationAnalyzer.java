/*
 * Estimates whether a structural scalp setup still leaves enough move to pay its trading costs. It
 * asks the remaining-expansion analyzer for the capturable and available move at the
 * pre-confirmation retest probe variant, and prices costs at the context candle's close. It then
 * reports the net move and how far that move falls short of 1x, 1.2x and 1.5x the cost. All money
 * values are held at eight decimal places.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class EconomicConfirmationAnalyzer {

    private static final int SCALE = 8;
    /**
     * Friction rate charged once per trade in totalPointCost, on top of the fees and slippage.
     */
    private static final BigDecimal TRAILING_FRICTION_RATE = new BigDecimal("0.00020");

    private final RemainingExpansionAnalyzer expansionAnalyzer = new RemainingExpansionAnalyzer();

    public EconomicConfirmation analyze(
            StructuralScalpContext context,
            SignalType side,
            StructuralScalpSetupType setupType,
            BigDecimal feeRate,
            BigDecimal slippageRate) {
        RemainingExpansionAnalyzer.RemainingExpansion expansion = expansionAnalyzer.analyze(
                context,
                side,
                setupType,
                StructuralScalpEntryVariant.PRE_CONFIRMATION_RETEST_PROBE);
        BigDecimal intendedEntry = context.candle().getClose();
        BigDecimal cost = totalPointCost(intendedEntry, feeRate, slippageRate);
        BigDecimal net = expansion.capturableMoveEstimate()
                .subtract(cost)
                .setScale(SCALE, RoundingMode.HALF_UP);
        CaptureEfficiencyScore score = CaptureEfficiencyScore.expected(net, expansion.availableMoveEstimate());
        return new EconomicConfirmation(
                net.compareTo(BigDecimal.ZERO) > 0,
                expansion,
                cost,
                net,
                score,
                shortfall(net, cost),
                shortfall(net, cost.multiply(new BigDecimal("1.20"))),
                shortfall(net, cost.multiply(new BigDecimal("1.50"))));
    }

    /**
     * Round-trip fees, weighted slippage and trailing friction, expressed in price points.
     */
    public BigDecimal totalPointCost(BigDecimal price, BigDecimal feeRate, BigDecimal slippageRate) {
        // Fees count twice, once for entry and once for exit, and slippage is weighted by 2.5. For
        // example, price 100, fee 0.0004 and slippage 0.0002 give 0.08 + 0.05 + 0.02 = 0.15
        // points.
        return price.multiply(feeRate).multiply(new BigDecimal("2"))
                .add(price.multiply(slippageRate).multiply(new BigDecimal("2.50")))
                .add(price.multiply(TRAILING_FRICTION_RATE))
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal shortfall(BigDecimal net, BigDecimal required) {
        // Example: a required 0.18 against a net of 0.10 gives 0.08, while a net of 0.20 gives 0.
        return required.subtract(net).max(BigDecimal.ZERO).setScale(SCALE, RoundingMode.HALF_UP);
    }

    public record EconomicConfirmation(
            boolean economicConfirmationPassed,
            RemainingExpansionAnalyzer.RemainingExpansion remainingExpansion,
            BigDecimal estimatedRoundTripCost,
            BigDecimal expectedCapturableNetMoveAfterCost,
            CaptureEfficiencyScore captureEfficiencyScore,
            BigDecimal shortfallToCost1x,
            BigDecimal shortfallToCost12x,
            BigDecimal shortfallToCost15x) {
    }
}
