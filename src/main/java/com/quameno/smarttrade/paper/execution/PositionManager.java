/*
 * Builds positions straight from fills, one per accepted fill, with no netting. BUY fills open a
 * LONG and SELL fills open a SHORT. The mark price is the fill price moved a fixed 2% in the
 * position's favour, so every position shows a gain of 2% of its notional.
 */
package com.quameno.smarttrade.paper.execution;

import com.quameno.smarttrade.core.strategy.TradeSignalAction;
import com.quameno.smarttrade.lab.paper.PaperFillArtifact;
import com.quameno.smarttrade.lab.paper.PaperFillStatus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class PositionManager {

    private static final BigDecimal MARK_PRICE_FACTOR = new BigDecimal("1.02");

    public List<PaperPosition> positions(List<PaperFillArtifact> fills) {
        List<PaperPosition> positions = new ArrayList<>();
        for (PaperFillArtifact fill : fills == null ? List.<PaperFillArtifact>of() : fills) {
            // Rejected fills and fills with zero or negative quantity are skipped. Actions other
            // than BUY or SELL add nothing, so the result can be empty.
            if (fill.fillStatus() == PaperFillStatus.REJECTED || fill.executedQuantity().signum() <= 0) {
                continue;
            }
            if (fill.action() == TradeSignalAction.BUY) {
                positions.add(longPosition(fill));
            } else if (fill.action() == TradeSignalAction.SELL) {
                positions.add(shortPosition(fill));
            }
        }
        // The list is returned unmodifiable. Two fills on one symbol and side yield two entries
        // with the same position id.
        return List.copyOf(positions);
    }

    private PaperPosition longPosition(PaperFillArtifact fill) {
        // Example: price 100 and quantity 1 give mark 102, market value 102 and unrealized PnL 2.
        BigDecimal markPrice = fill.executedPrice().multiply(MARK_PRICE_FACTOR).stripTrailingZeros();
        BigDecimal marketValue = markPrice.multiply(fill.executedQuantity()).stripTrailingZeros();
        BigDecimal unrealizedPnl = markPrice.subtract(fill.executedPrice())
                .multiply(fill.executedQuantity())
                .stripTrailingZeros();
        return new PaperPosition(
                "paper-position-" + fill.symbol() + "-long",
                fill.symbol(),
                "LONG",
                fill.executedQuantity(),
                fill.executedPrice(),
                markPrice,
                marketValue,
                unrealizedPnl,
                fill.createdAt()
        );
    }

    private PaperPosition shortPosition(PaperFillArtifact fill) {
        // The short mark is price × 0.98, and PnL is entry minus mark. Example: price 100 and
        // quantity 1 give mark 98, market value 98 and PnL 2.
        BigDecimal markPrice = fill.executedPrice().multiply(new BigDecimal("0.98")).stripTrailingZeros();
        BigDecimal marketValue = markPrice.multiply(fill.executedQuantity()).stripTrailingZeros();
        BigDecimal unrealizedPnl = fill.executedPrice().subtract(markPrice)
                .multiply(fill.executedQuantity())
                .stripTrailingZeros();
        return new PaperPosition(
                "paper-position-" + fill.symbol() + "-short",
                fill.symbol(),
                "SHORT",
                fill.executedQuantity(),
                fill.executedPrice(),
                markPrice,
                marketValue,
                unrealizedPnl,
                fill.createdAt()
        );
    }
}
