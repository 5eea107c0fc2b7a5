/*
 * Turns raw order, borrow and price amounts into values that fit the exchange's steps, and decides
 * whether an order can run or is dust. The rounding helpers floor quantities and prices to the
 * instrument's qtyStep and tickSize. effectiveMinQty and effectiveMinNotional derive floors from
 * the rules, then fall back to ExchangeExecutionFloorPolicy, then to the fixed constants. The
 * three normalize methods build ExecutableOrderPlan objects; open and close sizing go through the
 * shared classify step, which checks zero, minimum quantity, economic dust and minimum notional in
 * that order. Everything is static and stateless, and null or negative amounts are treated as zero
 * throughout.
 */
package com.quameno.smarttrade.executor.exchange;

import com.quameno.smarttrade.executor.model.BorrowRules;
import com.quameno.smarttrade.executor.model.DustAction;
import com.quameno.smarttrade.executor.model.DustClassification;
import com.quameno.smarttrade.executor.model.ExecutableOrderPlan;
import com.quameno.smarttrade.executor.spot.SymbolResolver;
import com.quameno.smarttrade.executor.spot.SymbolSpec;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class ExchangePrecisionPolicy {
    /**
     * Base-quantity floor that applies only when the symbol resolves to a BTC base asset. It
     * raises effectiveMinQty, and any quantity below it is treated as untradable dust.
     */
    public static final BigDecimal BTC_UNTRADABLE_DUST_QTY = new BigDecimal("0.000001");
    /**
     * A notional strictly below this counts as economic dust. It is also the lower bound applied
     * to a positive minNotional taken from the rules.
     */
    public static final BigDecimal MIN_ECONOMIC_NOTIONAL = new BigDecimal("0.01");

    private ExchangePrecisionPolicy() {
    }

    /**
     * Floors to qtyStep, then truncates to 8 decimals. For example, 0.123456789 with step 0.001
     * becomes 0.123, then 0.12300000. With no rules or a non-positive step, only the 8-decimal
     * truncation applies, so the result never exceeds the input.
     */
    public static BigDecimal roundOrderQty(BigDecimal quantity, ExchangeInstrumentRules rules) {
        return floorToStep(nonNegative(quantity), rules == null ? null : rules.getQtyStep())
                .setScale(8, RoundingMode.DOWN);
    }

    /**
     * Same floor as roundOrderQty but without forcing scale 8. The result keeps the step's scale,
     * because floorToStep multiplies a scale-0 step count by the step: step 0.001 yields three
     * decimals.
     */
    public static BigDecimal roundOrderQtyToStepScale(BigDecimal quantity, ExchangeInstrumentRules rules) {
        return floorToStep(nonNegative(quantity), rules == null ? null : rules.getQtyStep());
    }

    /**
     * Zero, negative or null amounts, or missing rules, return the amount at 8 decimals rounded
     * half-up. Otherwise BorrowRules.quantizeRequest alone decides the result.
     */
    public static BigDecimal roundBorrowQty(BigDecimal borrowAmount, BorrowRules borrowRules) {
        BigDecimal requested = nonNegative(borrowAmount);
        if (requested.compareTo(BigDecimal.ZERO) <= 0 || borrowRules == null) {
            return requested.setScale(8, RoundingMode.HALF_UP);
        }
        return borrowRules.quantizeRequest(requested);
    }

    /**
     * Same guard as roundBorrowQty, but it delegates to clampToExecutable. Both open-side
     * normalizers use this variant for the borrow amount they record.
     */
    public static BigDecimal clampBorrowQty(BigDecimal borrowAmount, BorrowRules borrowRules) {
        BigDecimal requested = nonNegative(borrowAmount);
        if (requested.compareTo(BigDecimal.ZERO) <= 0 || borrowRules == null) {
            return requested.setScale(8, RoundingMode.HALF_UP);
        }
        return borrowRules.clampToExecutable(requested);
    }

    public static BigDecimal roundNotional(BigDecimal notional) {
        return nonNegative(notional).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Unlike the quantity helpers, a null price comes back as null rather than zero. A price is
     * floored to tickSize and trailing zeros are stripped, so 101.237 with tick 0.01 becomes
     * 101.23.
     */
    public static BigDecimal roundPrice(BigDecimal price, ExchangeInstrumentRules rules) {
        if (price == null) {
            return null;
        }
        return floorToStep(price, rules == null ? null : rules.getTickSize()).stripTrailingZeros();
    }

    public static boolean isBelowTradableFloor(String symbol, BigDecimal quantity, ExchangeInstrumentRules rules) {
        // Rounding first catches quantities that step-flooring pushes under the minimum. A
        // quantity that rounds to zero always counts as below the floor, even when effectiveMinQty
        // is zero.
        BigDecimal rounded = roundOrderQty(quantity, rules);
        BigDecimal minQty = effectiveMinQty(symbol, rules);
        return rounded.compareTo(BigDecimal.ZERO) <= 0 || rounded.compareTo(minQty) < 0;
    }

    public static boolean isEconomicDust(BigDecimal notional) {
        // The comparison is strict, so exactly 0.01 is not dust, while a null notional counts as
        // zero and is dust.
        return nonNegative(notional).compareTo(MIN_ECONOMIC_NOTIONAL) < 0;
    }

    public static boolean isUntradableBaseDust(String symbol, BigDecimal quantity) {
        SymbolSpec symbolSpec = SymbolResolver.resolve(symbol);
        // Only a BTC base asset can be untradable dust; every other symbol returns false here.
        return "BTC".equalsIgnoreCase(symbolSpec.getBaseAsset())
                && nonNegative(quantity).compareTo(BTC_UNTRADABLE_DUST_QTY) < 0;
    }

    public static BigDecimal effectiveMinQty(String symbol, ExchangeInstrumentRules rules) {
        // There are three tiers. A positive minOrderQty from the rules wins, raised to the BTC
        // floor for BTC symbols (0.0000005 becomes 0.00000100). Otherwise a positive value from
        // ExchangeExecutionFloorPolicy is used. Failing both, the result is the BTC floor or zero.
        if (rules != null && rules.getMinOrderQty() != null && rules.getMinOrderQty().compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal floor = rules.getMinOrderQty();
            if (isBtcSymbol(symbol)) {
                floor = floor.max(BTC_UNTRADABLE_DUST_QTY);
            }
            return floor.setScale(8, RoundingMode.HALF_UP);
        }
        BigDecimal effective = ExchangeExecutionFloorPolicy.effectiveMinQty(symbol, rules);
        if (effective.compareTo(BigDecimal.ZERO) > 0) {
            return effective.setScale(8, RoundingMode.HALF_UP);
        }
        return isBtcSymbol(symbol)
                ? BTC_UNTRADABLE_DUST_QTY.setScale(8, RoundingMode.HALF_UP)
                : BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
    }

    public static BigDecimal effectiveMinNotional(String symbol, ExchangeInstrumentRules rules) {
        // A positive rules value is raised to at least MIN_ECONOMIC_NOTIONAL: 0.005 becomes
        // 0.01000000, while 5 stays 5.00000000. Otherwise a positive fallback-policy value is
        // used, else the economic floor itself.
        if (rules != null && rules.getMinNotionalValue() != null && rules.getMinNotionalValue().compareTo(BigDecimal.ZERO) > 0) {
            return rules.getMinNotionalValue().max(MIN_ECONOMIC_NOTIONAL).setScale(8, RoundingMode.HALF_UP);
        }
        BigDecimal effective = ExchangeExecutionFloorPolicy.effectiveMinNotional(symbol, rules);
        if (effective.compareTo(BigDecimal.ZERO) > 0) {
            return effective.setScale(8, RoundingMode.HALF_UP);
        }
        return MIN_ECONOMIC_NOTIONAL.setScale(8, RoundingMode.HALF_UP);
    }

    public static ExecutableOrderPlan normalizeOpenQty(String symbol,
                                                       BigDecimal rawQty,
                                                       BigDecimal candidateQty,
                                                       BigDecimal referencePrice,
                                                       ExchangeInstrumentRules rules,
                                                       String marketUnit,
                                                       BigDecimal borrowAmount,
                                                       BorrowRules borrowRules) {
        // The decision uses candidateQty rounded to qtyStep; rawQty is only carried into the plan.
        // Because classify runs with closeFlow false, a below-minimum order is rejected unless its
        // notional is economic dust.
        BigDecimal normalizedQty = roundOrderQty(candidateQty, rules);
        roundNotional(normalizedQty.multiply(nonNegative(referencePrice)));
        BigDecimal normalizedBorrow = clampBorrowQty(borrowAmount, borrowRules);
        return classify(symbol, rawQty, normalizedQty, referencePrice, rules, marketUnit, normalizedBorrow, false);
    }

    /**
     * Sizes a market buy in quote coin. The quote amount is normalized down by QuantityNormalizer
     * and then reported as normalizedQty, quantity, expectedNotional and quoteAmount. rawBaseQty
     * is recorded only as rawQty.
     */
    public static ExecutableOrderPlan normalizeMarketBuyQuoteAmount(String symbol,
                                                                    BigDecimal rawBaseQty,
                                                                    BigDecimal baseQtyForAudit,
                                                                    BigDecimal quoteAmount,
                                                                    BigDecimal referencePrice,
                                                                    ExchangeInstrumentRules rules,
                                                                    BigDecimal borrowAmount,
                                                                    BorrowRules borrowRules) {
        BigDecimal raw = nonNegative(rawBaseQty).setScale(8, RoundingMode.HALF_UP);
        BigDecimal quote = QuantityNormalizer.normalizeQuoteDown(symbol, quoteAmount, rules);
        BigDecimal minNotional = effectiveMinNotional(symbol, rules);
        BigDecimal minQty = effectiveMinQty(symbol, rules);
        BigDecimal qtyStep = rules != null && rules.getQtyStep() != null
                ? rules.getQtyStep().setScale(8, RoundingMode.HALF_UP)
                : BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        BigDecimal priceStep = rules != null && rules.getTickSize() != null
                ? rules.getTickSize().setScale(8, RoundingMode.HALF_UP)
                : BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        BigDecimal normalizedBorrow = clampBorrowQty(borrowAmount, borrowRules);

        DustClassification classification = DustClassification.EXECUTABLE;
        DustAction action = DustAction.EXECUTE;
        String rejectionReason = null;
        // There is no minimum-quantity check because the amount is in quote units. For example,
        // quote 0.005 is ignored as economic dust, while quote 3 against a minNotional of 5 is
        // rejected. A zero amount reuses the ZERO_AFTER_QTY_STEP classification.
        if (quote.compareTo(BigDecimal.ZERO) <= 0) {
            classification = DustClassification.ZERO_AFTER_QTY_STEP;
            action = DustAction.REJECT;
            rejectionReason = "quoteCoin market buy amount is zero";
        } else if (isEconomicDust(quote)) {
            classification = DustClassification.ECONOMIC_DUST;
            action = DustAction.IGNORE_AS_DUST;
            rejectionReason = "quoteCoin market buy amount " + quote + " is below economic dust floor " + MIN_ECONOMIC_NOTIONAL;
        } else if (quote.compareTo(minNotional) < 0) {
            classification = DustClassification.TECHNICAL_DUST_BELOW_MIN_NOTIONAL;
            action = DustAction.REJECT;
            rejectionReason = "quoteCoin market buy amount " + quote + " is below effective minNotional " + minNotional;
        }

        return ExecutableOrderPlan.builder()
                .rawQty(raw)
                .normalizedQty(quote)
                .effectiveMinQty(minQty)
                .effectiveMinNotional(minNotional)
                .expectedNotional(quote)
                .qtyStep(qtyStep)
                .priceStep(priceStep)
                .marketUnit("quoteCoin")
                .borrowAmount(normalizedBorrow)
                .quantity(quote)
                .quoteAmount(quote)
                .dustClassification(classification)
                .dustAction(action)
                .rejectionReason(rejectionReason)
                .build();
    }

    public static ExecutableOrderPlan normalizeCloseQty(String symbol,
                                                        BigDecimal requestedQty,
                                                        BigDecimal currentPositionQty,
                                                        BigDecimal referencePrice,
                                                        ExchangeInstrumentRules rules,
                                                        boolean closeFull) {
        BigDecimal currentQty = nonNegative(currentPositionQty);
        // A full close takes the whole position; a partial close is capped at the position size.
        // Both are classified as close flows in baseCoin with no borrow.
        BigDecimal requested = closeFull ? currentQty : nonNegative(requestedQty).min(currentQty);
        ExecutableOrderPlan requestedPlan = classify(symbol, requested, roundOrderQty(requested, rules), referencePrice, rules, "baseCoin", BigDecimal.ZERO, true);
        // Full closes and non-executable partial closes are returned as they are. Only an
        // executable partial close is checked for the residual it would leave behind.
        if (closeFull || !requestedPlan.isExecutable()) {
            return requestedPlan;
        }

        // For example, a position of 0.0105 BTC with 0.01 closed leaves 0.0005. With a minQty of
        // 0.001 that residual is below the tradable floor, so the close escalates to the whole
        // position.
        BigDecimal remaining = currentQty.subtract(requestedPlan.getNormalizedQty()).max(BigDecimal.ZERO);
        BigDecimal remainingNotional = roundNotional(remaining.multiply(nonNegative(referencePrice)));
        boolean leavesDust = remaining.compareTo(BigDecimal.ZERO) > 0
                && (isUntradableBaseDust(symbol, remaining)
                || isEconomicDust(remainingNotional)
                || isBelowTradableFloor(symbol, remaining, rules)
                || remainingNotional.compareTo(effectiveMinNotional(symbol, rules)) < 0);
        if (!leavesDust) {
            return requestedPlan;
        }

        ExecutableOrderPlan fullPlan = classify(symbol, currentQty, roundOrderQty(currentQty, rules), referencePrice, rules, "baseCoin", BigDecimal.ZERO, true);
        // If even the full close cannot run, the plan is marked to aggregate with the next close.
        // Otherwise the full plan keeps its EXECUTABLE classification and only its action becomes
        // CLOSE_FULL_POSITION.
        if (!fullPlan.isExecutable()) {
            return fullPlan.toBuilder()
                    .dustClassification(DustClassification.AGGREGATE_FOR_NEXT_CLOSE)
                    .dustAction(DustAction.AGGREGATE_FOR_NEXT_CLOSE)
                    .rejectionReason("partial close would leave non-tradable residual and full close is not executable")
                    .build();
        }
        return fullPlan.toBuilder()
                .dustAction(DustAction.CLOSE_FULL_POSITION)
                .build();
    }

    /**
     * Checks run in order: zero, below minQty (or BTC untradable dust), economic dust, below
     * minNotional. closeFlow softens the outcome. On a close, zero and below-minQty results are
     * ignored as dust, and a minNotional shortfall is aggregated for the next close. On an open,
     * these cases reject unless the notional is economic dust.
     */
    private static ExecutableOrderPlan classify(String symbol,
                                                BigDecimal rawQty,
                                                BigDecimal normalizedQty,
                                                BigDecimal referencePrice,
                                                ExchangeInstrumentRules rules,
                                                String marketUnit,
                                                BigDecimal borrowAmount,
                                                boolean closeFlow) {
        BigDecimal raw = nonNegative(rawQty).setScale(8, RoundingMode.HALF_UP);
        // Truncating down keeps the normalized quantity from ever exceeding what the caller
        // passed.
        BigDecimal normalized = nonNegative(normalizedQty).setScale(8, RoundingMode.DOWN);
        // A null reference price gives a zero notional, which makes any nonzero quantity above
        // minQty fall into economic dust.
        BigDecimal notional = roundNotional(normalized.multiply(nonNegative(referencePrice)));
        BigDecimal minQty = effectiveMinQty(symbol, rules);
        BigDecimal minNotional = effectiveMinNotional(symbol, rules);
        BigDecimal qtyStep = rules != null && rules.getQtyStep() != null
                ? rules.getQtyStep().setScale(8, RoundingMode.HALF_UP)
                : BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        BigDecimal priceStep = rules != null && rules.getTickSize() != null
                ? rules.getTickSize().setScale(8, RoundingMode.HALF_UP)
                : BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);

        DustClassification classification = DustClassification.EXECUTABLE;
        DustAction action = DustAction.EXECUTE;
        String rejectionReason = null;

        if (normalized.compareTo(BigDecimal.ZERO) <= 0) {
            classification = DustClassification.ZERO_AFTER_QTY_STEP;
            action = closeFlow || isEconomicDust(notional) ? DustAction.IGNORE_AS_DUST : DustAction.REJECT;
            rejectionReason = "order quantity is zero after qtyStep rounding";
        } else if (isUntradableBaseDust(symbol, normalized) || normalized.compareTo(minQty) < 0) {
            classification = DustClassification.TECHNICAL_DUST_BELOW_MIN_QTY;
            action = closeFlow || isEconomicDust(notional) ? DustAction.IGNORE_AS_DUST : DustAction.REJECT;
            rejectionReason = "order quantity " + normalized + " is below effective minQty " + minQty;
        } else if (isEconomicDust(notional)) {
            classification = DustClassification.ECONOMIC_DUST;
            action = DustAction.IGNORE_AS_DUST;
            rejectionReason = "order notional " + notional + " is below economic dust floor " + MIN_ECONOMIC_NOTIONAL;
        } else if (notional.compareTo(minNotional) < 0) {
            classification = DustClassification.TECHNICAL_DUST_BELOW_MIN_NOTIONAL;
            action = closeFlow ? DustAction.AGGREGATE_FOR_NEXT_CLOSE : DustAction.REJECT;
            rejectionReason = "order notional " + notional + " is below effective minNotional " + minNotional;
        }

        return ExecutableOrderPlan.builder()
                .rawQty(raw)
                .normalizedQty(normalized)
                .effectiveMinQty(minQty)
                .effectiveMinNotional(minNotional)
                .expectedNotional(notional)
                .qtyStep(qtyStep)
                .priceStep(priceStep)
                .marketUnit(marketUnit == null ? "baseCoin" : marketUnit)
                .borrowAmount(nonNegative(borrowAmount).setScale(8, RoundingMode.HALF_UP))
                .dustClassification(classification)
                .dustAction(action)
                .rejectionReason(rejectionReason)
                .build();
    }

    /**
     * Divides the value into whole steps, truncated, then multiplies back by the step. For
     * example, 0.0257 with step 0.01 gives 2 steps, which is 0.02. A null or non-positive step
     * only clamps the value to zero or more.
     */
    private static BigDecimal floorToStep(BigDecimal value, BigDecimal step) {
        if (step == null || step.compareTo(BigDecimal.ZERO) <= 0) {
            return nonNegative(value);
        }
        return nonNegative(value).divide(step, 0, RoundingMode.DOWN).multiply(step);
    }

    private static BigDecimal nonNegative(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.max(BigDecimal.ZERO);
    }

    /**
     * Uses the same base-asset test as isUntradableBaseDust, resolving the symbol on each call.
     */
    private static boolean isBtcSymbol(String symbol) {
        return "BTC".equalsIgnoreCase(SymbolResolver.resolve(symbol).getBaseAsset());
    }
}
