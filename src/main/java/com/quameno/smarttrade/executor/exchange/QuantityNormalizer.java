/*
 * Static helpers snap base quantities and prices to an instrument's step or tick size and then
 * truncate them to a decimal scale; quote amounts are only truncated to a quote precision. Every
 * input first passes through nonNegative, so null or negative values count as zero. The minimum
 * checks and dust classification take their thresholds from ExchangePrecisionPolicy. Missing or
 * non-positive rule fields fall back to no stepping and to default scales.
 */
package com.quameno.smarttrade.executor.exchange;

import com.quameno.smarttrade.executor.model.DustDebtState;
import com.quameno.smarttrade.executor.spot.SymbolResolver;
import com.quameno.smarttrade.executor.spot.SymbolSpec;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Exchange rules'a gore quantity/price normalize etmek icin ortak utility.
 *
 * - qtyStep / tickSize floor ve ceil
 * - minOrderQty / minNotional kontrolleri
 * - quote amount normalization
 * - dust / debt dust siniflandirmasi
 */
public final class QuantityNormalizer {

    private QuantityNormalizer() {}

    public static BigDecimal normalizeQuoteDown(String symbol, BigDecimal quoteAmount, ExchangeInstrumentRules rules) {
        // No step is applied to quote amounts, only truncation; with quote precision 2, 12.349
        // becomes 12.34.
        return nonNegative(quoteAmount).setScale(quotePrecision(symbol, rules), RoundingMode.DOWN);
    }

    public static BigDecimal normalizeBaseDown(String symbol, BigDecimal baseQty, ExchangeInstrumentRules rules) {
        // Floors to the step first and then truncates to base precision; with step 0.001, 1.23456
        // becomes 1.234, then 1.23400000 at scale 8.
        BigDecimal stepped = floorToStep(nonNegative(baseQty), qtyStep(rules));
        return stepped.setScale(basePrecision(symbol, rules), RoundingMode.DOWN);
    }

    public static BigDecimal normalizeBaseUp(String symbol, BigDecimal baseQty, ExchangeInstrumentRules rules) {
        BigDecimal qty = nonNegative(baseQty);
        BigDecimal step = qtyStep(rules);
        // A zero amount after clamping returns zero at base scale and skips the division.
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(basePrecision(symbol, rules), RoundingMode.DOWN);
        }
        if (step.compareTo(BigDecimal.ZERO) > 0) {
            // Ceiling to the step: with step 0.001, 1.2341 / 0.001 = 1234.1 rounds up to 1235,
            // times 0.001 gives 1.235. With no step the value is only truncated to base precision,
            // so it can end below the input.
            qty = qty.divide(step, 0, RoundingMode.UP).multiply(step);
        }
        return qty.setScale(basePrecision(symbol, rules), RoundingMode.DOWN);
    }

    public static BigDecimal normalizePriceDown(String symbol, BigDecimal price, ExchangeInstrumentRules rules) {
        BigDecimal stepped = floorToStep(nonNegative(price), priceStep(rules));
        // Floors to the tick, then truncates to price precision.
        return stepped.setScale(pricePrecision(rules), RoundingMode.DOWN);
    }

    public static BigDecimal normalizePriceUp(String symbol, BigDecimal price, ExchangeInstrumentRules rules) {
        BigDecimal value = nonNegative(price);
        BigDecimal step = priceStep(rules);
        if (value.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(pricePrecision(rules), RoundingMode.DOWN);
        }
        if (step.compareTo(BigDecimal.ZERO) > 0) {
            // Ceiling to the tick: with tick 0.5, price 100.2 / 0.5 = 200.4 rounds up to 201,
            // giving 100.5.
            value = value.divide(step, 0, RoundingMode.UP).multiply(step);
        }
        return value.setScale(pricePrecision(rules), RoundingMode.DOWN);
    }

    public static boolean isAboveMinNotional(String symbol, BigDecimal quoteAmount, ExchangeInstrumentRules rules) {
        // Inclusive comparison: an amount equal to the effective minimum passes.
        return nonNegative(quoteAmount).compareTo(ExchangePrecisionPolicy.effectiveMinNotional(symbol, rules)) >= 0;
    }

    public static boolean isAboveMinBaseQty(String symbol, BigDecimal baseQty, ExchangeInstrumentRules rules) {
        return nonNegative(baseQty).compareTo(ExchangePrecisionPolicy.effectiveMinQty(symbol, rules)) >= 0;
    }

    public static BigDecimal estimateNotional(BigDecimal baseQty, BigDecimal price) {
        // The product is fixed at 8 decimals with HALF_UP; a null or negative factor yields zero.
        return nonNegative(baseQty).multiply(nonNegative(price)).setScale(8, RoundingMode.HALF_UP);
    }

    public static DustDebtState classifyDust(String symbol,
                                             BigDecimal baseQty,
                                             BigDecimal quoteValue,
                                             ExchangeInstrumentRules rules) {
        // Nothing is open only when both quantity and value are zero after clamping; a zero
        // quantity with a positive value still goes through isDust.
        if (nonNegative(baseQty).compareTo(BigDecimal.ZERO) <= 0 && nonNegative(quoteValue).compareTo(BigDecimal.ZERO) <= 0) {
            return DustDebtState.NONE;
        }
        return isDust(symbol, baseQty, quoteValue, rules) ? DustDebtState.DUST_ASSET_OPEN : DustDebtState.NONE;
    }

    public static DustDebtState classifyDebtDust(String symbol,
                                                 BigDecimal debtQty,
                                                 BigDecimal quoteValue,
                                                 ExchangeInstrumentRules rules) {
        // Unlike classifyDust, only the debt quantity decides the early exit; the quote value is
        // not checked here.
        if (nonNegative(debtQty).compareTo(BigDecimal.ZERO) <= 0) {
            return DustDebtState.NONE;
        }
        return isDust(symbol, debtQty, quoteValue, rules) ? DustDebtState.DUST_DEBT_OPEN : DustDebtState.NONE;
    }

    private static boolean isDust(String symbol,
                                  BigDecimal baseQty,
                                  BigDecimal quoteValue,
                                  ExchangeInstrumentRules rules) {
        BigDecimal qty = nonNegative(baseQty);
        BigDecimal notional = nonNegative(quoteValue);
        // Any single test marks dust: below the effective minimum quantity, below the effective
        // minimum notional, or either policy dust check.
        return qty.compareTo(ExchangePrecisionPolicy.effectiveMinQty(symbol, rules)) < 0
                || notional.compareTo(ExchangePrecisionPolicy.effectiveMinNotional(symbol, rules)) < 0
                || ExchangePrecisionPolicy.isEconomicDust(notional)
                || ExchangePrecisionPolicy.isUntradableBaseDust(symbol, qty);
    }

    private static BigDecimal floorToStep(BigDecimal value, BigDecimal step) {
        // A zero step means no step rule, so the value passes through unchanged.
        if (step.compareTo(BigDecimal.ZERO) <= 0) return value;
        return value.divide(step, 0, RoundingMode.DOWN).multiply(step);
    }

    private static BigDecimal qtyStep(ExchangeInstrumentRules rules) {
        // Null rules and a missing or non-positive step all collapse to zero, which the rounding
        // helpers treat as no stepping.
        if (rules == null || rules.getQtyStep() == null || rules.getQtyStep().compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        return rules.getQtyStep();
    }

    private static BigDecimal priceStep(ExchangeInstrumentRules rules) {
        if (rules == null || rules.getTickSize() == null || rules.getTickSize().compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        return rules.getTickSize();
    }

    private static int basePrecision(String symbol, ExchangeInstrumentRules rules) {
        // The scale is never below the step's own scale, so a stepped value is not cut further;
        // base precision 4 with step 0.00001 gives 5. Without a usable base precision the default
        // is at least 8.
        int fallback = Math.max(8, qtyStep(rules).scale());
        if (rules != null && rules.getBasePrecision() != null && rules.getBasePrecision() >= 0) {
            return Math.max(rules.getBasePrecision(), qtyStep(rules).scale());
        }
        return fallback;
    }

    private static int quotePrecision(String symbol, ExchangeInstrumentRules rules) {
        if (rules != null && rules.getQuotePrecision() != null && rules.getQuotePrecision() >= 0) {
            return rules.getQuotePrecision();
        }
        // The rule's quote coin wins; otherwise the quote asset is resolved from the symbol. USDT,
        // USDC and USD give 2 decimals, anything else 8.
        String quote = rules != null && rules.getQuoteCoin() != null
                ? rules.getQuoteCoin()
                : quoteAsset(symbol);
        return isFiatLikeQuote(quote) ? 2 : 8;
    }

    private static int pricePrecision(ExchangeInstrumentRules rules) {
        if (rules != null && rules.getPriceScale() != null && rules.getPriceScale() >= 0) {
            return rules.getPriceScale();
        }
        // With no price scale, decimals follow the tick's scale: tick 0.01 gives 2. With no tick
        // the scale of zero is 0, so prices are truncated to whole numbers. Math.max keeps a
        // negative tick scale from becoming a negative precision.
        return Math.max(0, priceStep(rules).scale());
    }

    private static String quoteAsset(String symbol) {
        SymbolSpec spec = SymbolResolver.resolve(symbol);
        return spec.getQuoteAsset();
    }

    private static boolean isFiatLikeQuote(String quote) {
        return quote != null && ("USDT".equalsIgnoreCase(quote) || "USDC".equalsIgnoreCase(quote) || "USD".equalsIgnoreCase(quote));
    }

    private static BigDecimal nonNegative(BigDecimal value) {
        // Null becomes zero and negatives are clamped to zero, so every public method accepts
        // both.
        return value == null ? BigDecimal.ZERO : value.max(BigDecimal.ZERO);
    }
}
