/*
 * Derives an account snapshot from starting capital, fills and the positions built from those
 * fills. Fills set cash, fees and slippage, while positions add market value and unrealized PnL.
 * Equity is cash plus market value. Null capital counts as zero and null lists count as empty.
 */
package com.quameno.smarttrade.paper.execution;

import com.quameno.smarttrade.core.strategy.TradeSignalAction;
import com.quameno.smarttrade.lab.paper.PaperFillArtifact;

import java.math.BigDecimal;
import java.util.List;

public final class PaperAccountLedger {

    public Snapshot snapshot(
            BigDecimal startingCapital,
            List<PaperFillArtifact> fills,
            List<PaperPosition> positions
    ) {
        BigDecimal cashBalance = startingCapital == null ? BigDecimal.ZERO : startingCapital.stripTrailingZeros();
        BigDecimal totalFees = BigDecimal.ZERO;
        BigDecimal totalSlippage = BigDecimal.ZERO;

        // A BUY pays notional plus fee, and a SELL receives notional minus fee. Any other action
        // still adds its fee and slippage but leaves cash unchanged. Example: capital 1000 and a
        // BUY of notional 100 with fee 0.1 leave cash 899.9.
        for (PaperFillArtifact fill : fills == null ? List.<PaperFillArtifact>of() : fills) {
            totalFees = totalFees.add(fill.feeAmount());
            // Slippage is multiplied by executed quantity, so it is treated as a per-unit amount.
            totalSlippage = totalSlippage.add(fill.slippageAmount().multiply(fill.executedQuantity()));
            if (fill.action() == TradeSignalAction.BUY) {
                cashBalance = cashBalance.subtract(fill.executedNotional()).subtract(fill.feeAmount());
            } else if (fill.action() == TradeSignalAction.SELL) {
                cashBalance = cashBalance.add(fill.executedNotional()).subtract(fill.feeAmount());
            }
        }

        BigDecimal marketValue = BigDecimal.ZERO;
        BigDecimal unrealizedPnl = BigDecimal.ZERO;
        for (PaperPosition position : positions == null ? List.<PaperPosition>of() : positions) {
            marketValue = marketValue.add(position.marketValue());
            unrealizedPnl = unrealizedPnl.add(position.unrealizedPnl());
        }

        BigDecimal equity = cashBalance.add(marketValue).stripTrailingZeros();
        // This is the shortfall of equity below starting capital, and it is zero when capital is
        // null or equity is at or above it. Example: capital 1000 and equity 995 give 5.
        BigDecimal maxDrawdown = startingCapital == null || equity.compareTo(startingCapital) >= 0
                ? BigDecimal.ZERO
                : startingCapital.subtract(equity).stripTrailingZeros();

        // Realized PnL is always reported as zero here; every other figure has trailing zeros
        // stripped.
        return new Snapshot(
                cashBalance.stripTrailingZeros(),
                equity,
                BigDecimal.ZERO,
                unrealizedPnl.stripTrailingZeros(),
                totalFees.stripTrailingZeros(),
                totalSlippage.stripTrailingZeros(),
                maxDrawdown.stripTrailingZeros()
        );
    }

    public record Snapshot(
            BigDecimal cashBalance,
            BigDecimal equity,
            BigDecimal realizedPnl,
            BigDecimal unrealizedPnl,
            BigDecimal totalFees,
            BigDecimal totalSlippage,
            BigDecimal maxDrawdown
    ) {
    }
}
