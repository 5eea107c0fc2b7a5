/*
 * Turns a trade signal, account balances and current net exposure into a margin execution plan:
 * how much base or quote to borrow, how large the order may be, and which asset is expected to be
 * repaid. plan first normalises every amount to 8 decimals. It then picks one of four cases:
 * closing a long, opening a short, covering a short, or buying with quote. Borrowing is capped
 * through the exchange precision policy and the borrow rules. liabilityAssetFor maps a finished
 * plan back to the asset carrying the liability.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.executor.exchange.ExchangePrecisionPolicy;
import com.quameno.smarttrade.executor.model.BorrowRules;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SpotMarginBorrowPlanner {
    private final String symbol;
    private final SymbolSpec symbolSpec;

    public SpotMarginBorrowPlanner(String symbol) {
        this.symbol = symbol;
        // Resolved once; supplies the base and quote asset names used as borrow coins and
        // liability assets.
        this.symbolSpec = SymbolResolver.resolve(symbol);
    }

    public SpotMarginExecutionPlan plan(
            SignalType side,
            BigDecimal orderQty,
            BigDecimal referencePrice,
            BigDecimal expectedNotional,
            AccountLikeSnapshot snapshot,
            SpotPortfolioSnapshot beforePortfolio
    ) {
        // With null rules, executableBorrow returns only the policy-rounded amount and applies no
        // maximum-borrow cap.
        return plan(side, orderQty, referencePrice, expectedNotional, snapshot, beforePortfolio, null);
    }

    public SpotMarginExecutionPlan plan(
            SignalType side,
            BigDecimal orderQty,
            BigDecimal referencePrice,
            BigDecimal expectedNotional,
            AccountLikeSnapshot snapshot,
            SpotPortfolioSnapshot beforePortfolio,
            BorrowRules borrowRules
    ) {
        BigDecimal qty = scale(orderQty);
        BigDecimal notional = scale(expectedNotional);
        BigDecimal price = scale(referencePrice);
        // Sells count only free base as available, as the buy path below counts only free quote.
        BigDecimal baseAvailable = scale(snapshot.baseFree());
        BigDecimal quoteAvailable = scale(snapshot.quoteFree());

        if (side == SignalType.SELL) {
            // A positive net base means the sell reduces an existing long, so nothing is borrowed.
            boolean closingLong = beforePortfolio != null
                    && beforePortfolio.getExposure() != null
                    && beforePortfolio.getExposure().netBase().compareTo(BigDecimal.ZERO) > 0;
            if (closingLong) {
                // Capped at the long size, so the sell never flips into a short: selling 1.5
                // against a net base of 1.2 gives 1.20000000.
                BigDecimal closeQty = qty.min(beforePortfolio.getExposure().netBase().abs()).setScale(8, RoundingMode.DOWN);
                return SpotMarginExecutionPlan.builder()
                        .symbol(symbol)
                        .side(side)
                        .borrowCoin(null)
                        .borrowAmount(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                        .borrowRules(null)
                        .orderQty(closeQty)
                        .referencePrice(price)
                        .repaymentIntent(SpotMarginRepaymentIntent.REPAY_QUOTE_AFTER_SELL)
                        .build();
            }
            // Flat or short, so the shortfall is borrowed. With qty 2, free 0.5 and locked 0.3,
            // available is 0.5 and 1.5 is requested before rounding and capping.
            BigDecimal requestedBorrow = qty.subtract(baseAvailable).max(BigDecimal.ZERO);
            BigDecimal borrowAmount = executableBorrow(requestedBorrow, borrowRules);
            // If the cap cut the borrow, the order shrinks to what is held plus what was borrowed,
            // and it never exceeds the requested qty.
            BigDecimal executableQty = baseAvailable.add(borrowAmount).min(qty).setScale(8, RoundingMode.DOWN);
            return SpotMarginExecutionPlan.builder()
                    .symbol(symbol)
                    .side(side)
                    .borrowCoin(borrowAmount.compareTo(BigDecimal.ZERO) > 0 ? symbolSpec.getBaseAsset() : null)
                    .borrowAmount(borrowAmount)
                    .borrowRules(borrowAmount.compareTo(BigDecimal.ZERO) > 0 ? borrowRules : null)
                    .orderQty(executableQty)
                    .referencePrice(price)
                    .repaymentIntent(SpotMarginRepaymentIntent.REPAY_BASE_AFTER_BUY)
                    .build();
        }

        // Any side other than SELL, including NONE, takes this buy path; a negative net base means
        // the buy covers a short.
        boolean coveringShort = beforePortfolio != null
                && beforePortfolio.getExposure() != null
                && beforePortfolio.getExposure().netBase().compareTo(BigDecimal.ZERO) < 0;
        // Covering never borrows quote, so the order below is limited to free quote.
        BigDecimal borrowAmount = coveringShort
                ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP)
                : executableBorrow(notional.subtract(quoteAvailable).max(BigDecimal.ZERO), borrowRules);
        BigDecimal executableNotional = quoteAvailable.add(borrowAmount).min(notional).setScale(8, RoundingMode.DOWN);
        // For example, notional 1000, free quote 400, price 50000 and 600 borrowed give 1000 /
        // 50000 = 0.02000000; without a positive price the requested qty is kept.
        BigDecimal executableQty = price.compareTo(BigDecimal.ZERO) > 0
                ? executableNotional.divide(price, 8, RoundingMode.DOWN)
                : qty;
        return SpotMarginExecutionPlan.builder()
                .symbol(symbol)
                .side(side)
                .borrowCoin(borrowAmount.compareTo(BigDecimal.ZERO) > 0 ? symbolSpec.getQuoteAsset() : null)
                .borrowAmount(borrowAmount)
                .borrowRules(borrowAmount.compareTo(BigDecimal.ZERO) > 0 ? borrowRules : null)
                .orderQty(executableQty.min(qty).setScale(8, RoundingMode.DOWN))
                .referencePrice(price)
                .repaymentIntent(coveringShort ? SpotMarginRepaymentIntent.REPAY_BASE_AFTER_BUY : SpotMarginRepaymentIntent.REPAY_QUOTE_AFTER_SELL)
                .build();
    }

    /**
     * A null plan gives null; NONE, which plan never produces, falls back to the recorded borrow
     * coin.
     */
    public String liabilityAssetFor(SpotMarginExecutionPlan plan) {
        if (plan == null) {
            return null;
        }
        return switch (plan.getRepaymentIntent()) {
            case REPAY_BASE_AFTER_BUY -> symbolSpec.getBaseAsset();
            case REPAY_QUOTE_AFTER_SELL -> symbolSpec.getQuoteAsset();
            case NONE -> plan.getBorrowCoin();
        };
    }

    /**
     * Null amounts become zero, so missing balances count as empty instead of failing.
     */
    private BigDecimal scale(BigDecimal value) {
        return value == null
                ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP)
                : value.setScale(8, RoundingMode.HALF_UP);
    }

    private BigDecimal quantizeBorrow(BigDecimal borrowAmount, BorrowRules borrowRules) {
        return ExchangePrecisionPolicy.roundBorrowQty(borrowAmount, borrowRules);
    }

    /**
     * Rounds with the exchange policy, then clamps when the rounded amount exceeds the effective
     * maximum; clampToExecutable leaves it uncapped when the rules set no maximum.
     */
    private BigDecimal executableBorrow(BigDecimal borrowAmount, BorrowRules borrowRules) {
        BigDecimal rounded = ExchangePrecisionPolicy.roundBorrowQty(borrowAmount, borrowRules);
        if (borrowRules == null) {
            return rounded;
        }
        BigDecimal maximum = borrowRules.effectiveMaximumBorrow();
        if (rounded.compareTo(maximum) > 0) {
            return ExchangePrecisionPolicy.clampBorrowQty(rounded, borrowRules);
        }
        return rounded;
    }

    /**
     * Balance view read by the planner; any value may be null and is then treated as zero.
     */
    public interface AccountLikeSnapshot {
        BigDecimal baseFree();

        BigDecimal baseLocked();

        BigDecimal quoteFree();
    }
}
