/*
 * Picks a smaller cover quantity for a partial emergency close when free quote cannot pay for the
 * full quantity. It caps the quantity by quote after a small haircut and keeps it at least one
 * step below the exact quantity. The result is rounded down to the instrument rules. Zero means
 * nothing can be closed: an input was missing or not positive, or the result failed the minimum
 * quantity or minimum notional.
 */
package com.quameno.smarttrade.executor.safety;

import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.exchange.QuantityNormalizer;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Esta clase calcula la cantidad máxima real bajo el quote disponible,
 * aplicando un margen de seguridad y las reglas del instrumento.
 */
public final class EmergencyCloseQuantityPolicy {

    /**
     * Leaves 0.5% of free quote unspent.
     */
    private static final BigDecimal QUOTE_SAFETY_FACTOR = new BigDecimal("0.995");
    private static final BigDecimal DEFAULT_QTY_STEP = new BigDecimal("0.000001");

    private EmergencyCloseQuantityPolicy() {
    }

    public static BigDecimal partialMaxCoverQty(String symbol,
                                                BigDecimal exactCoverQty,
                                                BigDecimal referencePrice,
                                                BigDecimal quoteFree,
                                                ExchangeInstrumentRules rules) {
        BigDecimal exact = value(exactCoverQty);
        BigDecimal price = value(referencePrice);
        BigDecimal quote = value(quoteFree);

        if (exact.compareTo(BigDecimal.ZERO) <= 0
                || price.compareTo(BigDecimal.ZERO) <= 0
                || quote.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }

        // Uses the instrument step only when it is present and positive.
        BigDecimal qtyStep = rules != null && rules.getQtyStep() != null
                && rules.getQtyStep().compareTo(BigDecimal.ZERO) > 0
                ? rules.getQtyStep()
                : DEFAULT_QTY_STEP;

        BigDecimal usableQuote = quote.multiply(QUOTE_SAFETY_FACTOR);
        BigDecimal maxByQuote = usableQuote.divide(price, 8, RoundingMode.DOWN);
        BigDecimal oneStepLess = exact.subtract(qtyStep);

        // Example: quote 100, price 20, exact 5, step 0.01 gives usable 99.5, maxByQuote 4.975 and
        // oneStepLess 4.99, so the candidate is 4.975 before normalization. When exact is not
        // above the step, the cap falls back to exact itself.
        BigDecimal candidate = maxByQuote.min(oneStepLess.compareTo(BigDecimal.ZERO) > 0 ? oneStepLess : exact);
        candidate = QuantityNormalizer.normalizeBaseDown(symbol, candidate, rules);

        BigDecimal notional = QuantityNormalizer.estimateNotional(candidate, price);
        if (!QuantityNormalizer.isAboveMinBaseQty(symbol, candidate, rules)
                || !QuantityNormalizer.isAboveMinNotional(symbol, notional, rules)) {
            return BigDecimal.ZERO;
        }

        return candidate;
    }

    private static BigDecimal value(BigDecimal price) {
        return price == null ? BigDecimal.ZERO : price;
    }
}
