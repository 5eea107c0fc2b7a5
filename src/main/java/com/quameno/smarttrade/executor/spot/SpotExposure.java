/*
 * Immutable snapshot of one symbol's spot balances and borrow liabilities for base and quote
 * assets, with helpers that sum them treating null amounts as zero. Net base uses the explicit
 * gross long and short figures, each side separately falling back to balances or liabilities when
 * null.
 */
package com.quameno.smarttrade.executor.spot;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
public class SpotExposure {

    String symbol;
    String baseAsset;
    String quoteAsset;

    BigDecimal baseFree;
    BigDecimal baseLocked;
    BigDecimal baseBorrowed;
    BigDecimal baseInterest;

    BigDecimal quoteFree;
    BigDecimal quoteLocked;
    BigDecimal quoteBorrowed;
    BigDecimal quoteInterest;

    BigDecimal grossLongBase;
    BigDecimal grossShortBase;

    BigDecimal avgEntryPrice;
    BigDecimal avgShortEntryPrice;
    BigDecimal currentPrice;
    BigDecimal unrealizedPnl;
    String costBasisSource;
    String liabilityState;
    String costBasisTruth;

    String positionType;
    boolean inMarket;

    public BigDecimal totalBase() {
        return valueOrZero(baseFree).add(valueOrZero(baseLocked));
    }

    /**
     * Example: grossLongBase null, baseFree 2, baseLocked 1, grossShortBase 0.5 gives 3 - 0.5 =
     * 2.5; baseBorrowed is ignored since the short figure is set.
     */
    public BigDecimal netBase() {
        return effectiveGrossLongBase().subtract(effectiveGrossShortBase());
    }

    public BigDecimal totalQuote() {
        return valueOrZero(quoteFree).add(valueOrZero(quoteLocked));
    }

    /**
     * Unlike netBase, liabilities always come from the borrowed and interest fields, with no gross
     * override.
     */
    public BigDecimal netQuote() {
        return totalQuote()
                .subtract(valueOrZero(quoteBorrowed))
                .subtract(valueOrZero(quoteInterest));
    }

    public BigDecimal totalBaseLiabilities() {
        return valueOrZero(baseBorrowed).add(valueOrZero(baseInterest));
    }

    public BigDecimal totalQuoteLiabilities() {
        return valueOrZero(quoteBorrowed).add(valueOrZero(quoteInterest));
    }

    private BigDecimal valueOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private BigDecimal effectiveGrossLongBase() {
        return grossLongBase != null ? grossLongBase : totalBase();
    }

    private BigDecimal effectiveGrossShortBase() {
        return grossShortBase != null ? grossShortBase : totalBaseLiabilities();
    }
}
