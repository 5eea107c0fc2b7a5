/*
 * Estimates the per-unit trading cost at one price under a chosen cost model. The cost is split
 * into fee, borrow-or-funding and slippage parts, each rounded to eight decimals, and their sum is
 * returned with them as one estimate.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CostStructureModelEvaluator {

    private static final int SCALE = 8;
    private static final BigDecimal CURRENT_TRAILING_OR_BORROW_FRICTION = new BigDecimal("0.00020");
    private static final BigDecimal PERP_TAKER_FEE = new BigDecimal("0.00055");
    private static final BigDecimal PERP_MAKER_ENTRY_FEE = new BigDecimal("0.00020");

    public CostStructureEstimate estimate(
            CostStructureModel model,
            BigDecimal price,
            BigDecimal currentFeeRate,
            BigDecimal currentSlippageRate
    ) {
        // A null price becomes zero, so every component comes out zero rather than failing.
        BigDecimal safePrice = price == null ? BigDecimal.ZERO : price;
        BigDecimal fee;
        BigDecimal borrowOrFunding;
        BigDecimal slippage;

        switch (model) {
            case SPOT_MARGIN_CURRENT -> {
                // Fee is charged on both legs at the supplied rate. With price 100 and rate 0.001
                // the fee is 0.2; slippage at rate 0.0005 gives 0.125, borrow friction gives 0.02,
                // and the total is 0.345.
                fee = safePrice.multiply(currentFeeRate).multiply(BigDecimal.valueOf(2));
                slippage = safePrice.multiply(currentSlippageRate).multiply(new BigDecimal("2.50"));
                borrowOrFunding = safePrice.multiply(CURRENT_TRAILING_OR_BORROW_FRICTION);
            }
            case SPOT_NO_BORROW -> {
                fee = safePrice.multiply(currentFeeRate).multiply(BigDecimal.valueOf(2));
                slippage = safePrice.multiply(currentSlippageRate).multiply(new BigDecimal("2.50"));
                borrowOrFunding = BigDecimal.ZERO;
            }
            case PERPETUAL_TAKER -> {
                fee = safePrice.multiply(PERP_TAKER_FEE).multiply(BigDecimal.valueOf(2));
                slippage = safePrice.multiply(currentSlippageRate).multiply(new BigDecimal("2.00"));
                borrowOrFunding = BigDecimal.ZERO;
            }
            case PERPETUAL_MAKER_ENTRY_TAKER_EXIT -> {
                // One maker leg plus one taker leg, so price 100 gives 100 × 0.00075 = 0.075.
                fee = safePrice.multiply(PERP_MAKER_ENTRY_FEE.add(PERP_TAKER_FEE));
                slippage = safePrice.multiply(currentSlippageRate).multiply(new BigDecimal("1.25"));
                borrowOrFunding = BigDecimal.ZERO;
            }
            case ZERO_COST_ORACLE -> {
                fee = BigDecimal.ZERO;
                slippage = BigDecimal.ZERO;
                borrowOrFunding = BigDecimal.ZERO;
            }
            // Any model without a case above is rejected here.
            default -> throw new IllegalArgumentException("Unsupported cost model " + model);
        }

        fee = scaled(fee);
        borrowOrFunding = scaled(borrowOrFunding);
        slippage = scaled(slippage);
        // The total adds parts that are already at scale 8, so it always equals their exact sum;
        // this rounding only fixes its scale.
        BigDecimal total = scaled(fee.add(borrowOrFunding).add(slippage));
        return new CostStructureEstimate(model, total, fee, borrowOrFunding, slippage);
    }

    private BigDecimal scaled(BigDecimal value) {
        return value.setScale(SCALE, RoundingMode.HALF_UP);
    }
}
