/*
 * Turns a raw order request into one that fits an instrument's exchange limits, or into a
 * rejection with a reason. normalize() runs a fixed sequence: positive quantity, a separate short
 * path for quote-denominated orders, quantity step rounding, minimum and maximum quantity with
 * optional policy adjustments, limit price tick rounding and bounds, then a minimum-notional check
 * on the final quantity and price. Each adjustment appends a readable note, and every early exit
 * goes through reject(), which logs a warning and returns a non-executable result.
 */
package com.quameno.smarttrade.executor.exchange;

import com.quameno.smarttrade.executor.model.OrderRequest;
import com.quameno.smarttrade.memory.log.AgentLogger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class DefaultExecutionNormalizer implements ExecutionNormalizer {

    private final AgentLogger logger;

    public DefaultExecutionNormalizer(AgentLogger logger) {
        this.logger = logger;
    }

    @Override
    public NormalizedExecutionRequest normalize(OrderRequest request, ExchangeInstrumentRules rules, BigDecimal referencePrice, ExecutionPolicy policy) {
        List<String> notes = new ArrayList<String>();
        BigDecimal quantity = request.getQuantity();
        BigDecimal originalPrice = request.getPrice();
        BigDecimal normalizedPrice = originalPrice;
        // This is checked before any rules lookup, so a null or non-positive quantity is rejected
        // even when rules are missing.
        if (quantity == null || quantity.compareTo(BigDecimal.ZERO) <= 0) {
            return reject(request, BigDecimal.ZERO, notes, "quantity must be greater than zero");
        }
        // Here the quantity is a quote amount, so it is compared directly with the minimum
        // notional and reused as the expected notional. Step, quantity and price rules are
        // skipped, and scaling truncates to 8 decimals, e.g. 10.123456789 becomes 10.12345678.
        if ("quoteCoin".equalsIgnoreCase(request.getMarketUnit())) {
            BigDecimal effectiveMinNotional = ExchangePrecisionPolicy.effectiveMinNotional(request.getSymbol(), rules);
            if (!validateMinNotional(quantity, effectiveMinNotional)) {
                return reject(request, quantity, notes, "minimum quote amount not satisfied");
            }
            OrderRequest normalized = request.toBuilder().quantity(quantity.setScale(8, RoundingMode.DOWN)).build();
            return NormalizedExecutionRequest.builder().request(normalized).originalQuantity(request.getQuantity()).normalizedQuantity(normalized.getQuantity()).expectedNotional(normalized.getQuantity()).executable(true).notes(notes).build();
        }
        // Past this point rules is non-null with a positive qtyStep; a missing or zero step
        // rejects the order instead of sending an unrounded quantity.
        if (requiresQtyRules(rules)) {
            return reject(request, BigDecimal.ZERO, notes, "missing qtyStep exchange rule");
        }
        if (rules.getQtyStep() != null && quantity != null) {
            BigDecimal rounded = ExchangePrecisionPolicy.roundOrderQtyToStepScale(quantity, rules);
            if (rounded.compareTo(quantity) != 0) {
                notes.add("quantity rounded from " + quantity + " to " + rounded);
            }
            quantity = rounded;
        }
        BigDecimal effectiveMinQty = ExchangePrecisionPolicy.effectiveMinQty(request.getSymbol(), rules);
        if (!validateMinQty(quantity, effectiveMinQty)) {
            // Raising to the minimum needs both policy flags, and the bumped value is re-rounded
            // to the step scale.
            if (policy.isAllowMinQtyBump() && Boolean.TRUE.equals(policy.isAllowAutoAdjustQuantity())) {
                notes.add("quantity bumped from " + quantity + " to exchange minimum " + effectiveMinQty);
                quantity = ExchangePrecisionPolicy.roundOrderQtyToStepScale(effectiveMinQty, rules);
            } else {
                return reject(request, referencePrice, notes, "quantity below exchange minimum");
            }
        }
        // This runs on the possibly bumped quantity, so the maximum cap is applied last.
        if (rules.getMaxOrderQty() != null && quantity.compareTo(rules.getMaxOrderQty()) > 0) {
            if (policy.isAllowAutoAdjustQuantity()) {
                notes.add("quantity reduced from " + quantity + " to exchange maximum " + rules.getMaxOrderQty());
                quantity = rules.getMaxOrderQty();
            } else {
                return reject(request, referencePrice, notes, "quantity above exchange maximum");
            }
        }
        // Only limit orders that carry a price are rounded and range-checked; other orders keep
        // their price as given.
        if ("Limit".equalsIgnoreCase(request.getOrderType()) && originalPrice != null) {
            if (rules.getTickSize() != null) {
                normalizedPrice = ExchangePrecisionPolicy.roundPrice(originalPrice, rules);
                if (normalizedPrice.compareTo(originalPrice) != 0) {
                    notes.add("price rounded from " + originalPrice + " to " + normalizedPrice);
                }
            }
            if (rules.getMinPrice() != null && normalizedPrice.compareTo(rules.getMinPrice()) < 0) {
                return reject(request, normalizedPrice, notes, "price below exchange minimum");
            }
            if (rules.getMaxPrice() != null && normalizedPrice.compareTo(rules.getMaxPrice()) > 0) {
                return reject(request, normalizedPrice, notes, "price above exchange maximum");
            }
        }
        // Notional uses the normalized price when present, else referencePrice, and zero when
        // neither exists, which fails any positive minimum. Example: quantity 0.5 at price 100
        // gives 50, which passes a minimum of 5.
        BigDecimal notionalPrice = normalizedPrice != null ? normalizedPrice : referencePrice;
        BigDecimal expectedNotional = notionalPrice == null ? BigDecimal.ZERO : quantity.multiply(notionalPrice);
        if (!validateMinNotional(expectedNotional, ExchangePrecisionPolicy.effectiveMinNotional(request.getSymbol(), rules))) {
            return reject(request, expectedNotional, notes, "minimum notional not satisfied");
        }
        // Rebuilt field by field so the normalized quantity and price replace the originals while
        // the other order fields carry over.
        OrderRequest normalized = OrderRequest.builder()
                .marketUnit(request.getMarketUnit())
                .traceId(request.getTraceId())
                .symbol(request.getSymbol()).side(request.getSide())
                .quantity(quantity)
                .price(normalizedPrice)
                .triggerPrice(request.getTriggerPrice())
                .stopLoss(request.getStopLoss()).takeProfit(request.getTakeProfit())
                .orderType(request.getOrderType()).orderFilter(request.getOrderFilter())
                .timeInForce(request.getTimeInForce()).clientOrderId(request.getClientOrderId())
                .marginBorrowEnabled(request.isMarginBorrowEnabled())
                .executableOrderPlan(request.getExecutableOrderPlan())
                .build();
        // Logs only when something changed, keeping untouched orders out of the info log.
        if (!notes.isEmpty()) {
            logger.infoEvent("execution_normalizer", "normalized", request.getTraceId(), notes);
        }
        return NormalizedExecutionRequest.builder()
                .request(normalized)
                .originalQuantity(request.getQuantity())
                .normalizedQuantity(quantity)
                .originalPrice(originalPrice)
                .normalizedPrice(normalizedPrice)
                .expectedNotional(expectedNotional)
                .executableOrderPlan(request.getExecutableOrderPlan())
                .executable(true)
                .rejectionReason(null)
                .notes(java.util.Collections.unmodifiableList(new ArrayList<String>(notes)))
                .build();
    }

    /**
     * Copies the notes gathered so far, so a rejection still reports the rounding that happened
     * before the failure.
     */
    private NormalizedExecutionRequest reject(OrderRequest request, BigDecimal expectedNotional, List<String> notes, String reason) {
        logger.warnEvent("execution_normalizer", "rejected", request.getTraceId(), java.util.Arrays.<Object>asList(reason, notes));
        return NormalizedExecutionRequest.rejected(request, expectedNotional, reason, java.util.Collections.unmodifiableList(new ArrayList<String>(notes)));
    }

    BigDecimal normalizeQtyToStep(BigDecimal value, BigDecimal step) {
        return floorToStep(value, step);
    }

    BigDecimal normalizePriceToTick(BigDecimal value, BigDecimal tickSize) {
        return floorToStep(value, tickSize);
    }

    boolean validateMinQty(BigDecimal quantity, BigDecimal minOrderQty) {
        return minOrderQty == null || quantity.compareTo(minOrderQty) >= 0;
    }

    /**
     * A null or non-positive minimum means there is no notional limit, so the check passes.
     */
    boolean validateMinNotional(BigDecimal expectedNotional, BigDecimal minNotionalValue) {
        return minNotionalValue == null || minNotionalValue.compareTo(BigDecimal.ZERO) <= 0 || expectedNotional.compareTo(minNotionalValue) >= 0;
    }

    private boolean requiresQtyRules(ExchangeInstrumentRules rules) {
        return rules == null || rules.getQtyStep() == null || rules.getQtyStep().compareTo(BigDecimal.ZERO) <= 0;
    }

    /**
     * Floors the value to a whole number of steps; e.g. 0.0237 with step 0.001 gives 23 steps,
     * returning 0.023. A null or non-positive step returns the value unchanged.
     */
    private BigDecimal floorToStep(BigDecimal value, BigDecimal step) {
        if (step == null || step.compareTo(BigDecimal.ZERO) <= 0) {
            return value;
        }
        BigDecimal steps = value.divide(step, 0, RoundingMode.DOWN);
        return steps.multiply(step).stripTrailingZeros();
    }
}
