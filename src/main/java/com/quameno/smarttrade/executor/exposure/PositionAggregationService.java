/*
 * Builds one AggregateExposure for a symbol, reading the spot portfolio when the trading mode is
 * spot-like and the single current position otherwise. Both paths collapse to a flat record when
 * the source is missing, closed, out of market or too small to execute, adding a note that says
 * why. Otherwise they fill size, notional, entry price and unrealized PnL from the source and
 * compute stop risk from the entry-to-stop distance. Notes are gathered in one list shared with
 * the helpers and frozen into the returned snapshot.
 */
package com.quameno.smarttrade.executor.exposure;

import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.exchange.ExchangeExecutionFloorPolicy;
import com.quameno.smarttrade.executor.exchange.ExchangePrecisionPolicy;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionStatus;
import com.quameno.smarttrade.executor.spot.SpotExposure;
import com.quameno.smarttrade.executor.spot.SpotPortfolioSnapshot;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PositionAggregationService implements ExposureManager {

    @Override
    public ExposureSnapshot snapshot(TradingMode tradingMode,
                                     String symbol,
                                     Position currentPosition,
                                     SpotPortfolioSnapshot spotPortfolio,
                                     BigDecimal stopLoss,
                                     int scalingEntryCount) {
        // Helpers append to this list; List.copyOf then stores an unmodifiable copy, so the
        // snapshot never shares the mutable list.
        List<String> notes = new ArrayList<>();
        // A null trading mode is not spot-like and takes the position path.
        AggregateExposure exposure = tradingMode != null && tradingMode.isSpotLike()
                ? fromSpot(tradingMode, symbol, spotPortfolio, stopLoss, scalingEntryCount, notes)
                : fromPosition(tradingMode, symbol, currentPosition, stopLoss, scalingEntryCount, notes);
        return ExposureSnapshot.builder()
                .aggregateExposure(exposure)
                .notes(List.copyOf(notes))
                .build();
    }

    private AggregateExposure fromSpot(TradingMode tradingMode,
                                       String symbol,
                                       SpotPortfolioSnapshot spotPortfolio,
                                       BigDecimal stopLoss,
                                       int scalingEntryCount,
                                       List<String> notes) {
        // Without spot data the price is unknown, so the flat record carries a zero price.
        if (spotPortfolio == null || spotPortfolio.getExposure() == null) {
            notes.add("spot exposure unavailable");
            return AggregateExposure.flat(tradingMode, symbol, BigDecimal.ZERO);
        }

        SpotExposure spot = spotPortfolio.getExposure();
        // The sign of the net base amount sets direction: positive is a long (BUY), negative a
        // short (SELL).
        BigDecimal netBase = value(spot.netBase());
        BigDecimal currentPrice = value(spot.getCurrentPrice());
        if (!spot.isInMarket() || isDust(symbol, netBase.abs(), currentPrice)) {
            // The dust note is added only for a nonzero balance, so a genuinely empty holding
            // returns flat silently.
            if (netBase.compareTo(BigDecimal.ZERO) != 0) {
                notes.add("spot exposure treated as dust below executable floor");
            }
            // Unlike the missing-data case, the flat record keeps the known market price.
            return AggregateExposure.flat(tradingMode, symbol, value(spot.getCurrentPrice()));
        }

        // Longs and shorts have separate average entries; the one matching the sign is used.
        BigDecimal avgEntry = netBase.compareTo(BigDecimal.ZERO) > 0
                ? value(spot.getAvgEntryPrice())
                : value(spot.getAvgShortEntryPrice());
        // Size and notional are absolute while direction carries the sign; for example netBase
        // -0.5 at price 200 gives SELL, size 0.5, notional 100.
        BigDecimal sizeAbs = netBase.abs();
        return AggregateExposure.builder()
                .tradingMode(tradingMode)
                .symbol(symbol)
                .direction(netBase.compareTo(BigDecimal.ZERO) > 0 ? SignalType.BUY : SignalType.SELL)
                .totalSize(sizeAbs)
                .totalNotional(sizeAbs.multiply(currentPrice))
                .averageEntryPrice(avgEntry)
                .currentPrice(currentPrice)
                .unrealizedPnl(value(spot.getUnrealizedPnl()))
                .realizedPnl(BigDecimal.ZERO)
                .estimatedStopRisk(estimateStopRisk(netBase.compareTo(BigDecimal.ZERO) > 0 ? SignalType.BUY : SignalType.SELL, avgEntry, stopLoss, sizeAbs))
                .scalingEntryCount(Math.max(1, scalingEntryCount))
                .inMarket(true)
                .build();
    }

    private AggregateExposure fromPosition(TradingMode tradingMode,
                                           String symbol,
                                           Position currentPosition,
                                           BigDecimal stopLoss,
                                           int scalingEntryCount,
                                           List<String> notes) {
        // Any status other than OPEN counts as flat, and the price is reported as zero.
        if (currentPosition == null || currentPosition.getStatus() != PositionStatus.OPEN) {
            notes.add("position flat");
            return AggregateExposure.flat(tradingMode, symbol, BigDecimal.ZERO);
        }

        // The size is used as reported, so its sign carries into totalSize, notional and stop
        // risk; only the dust check takes its absolute value.
        BigDecimal size = value(currentPosition.getSize());
        BigDecimal currentPrice = value(currentPosition.getCurrentPrice());
        if (isDust(symbol, size.abs(), currentPrice)) {
            notes.add("position exposure treated as dust below executable floor");
            return AggregateExposure.flat(tradingMode, symbol, currentPrice);
        }
        BigDecimal entryPrice = value(currentPosition.getEntryPrice());
        return AggregateExposure.builder()
                .tradingMode(tradingMode)
                .symbol(symbol)
                .direction(currentPosition.getSide())
                .totalSize(size)
                .totalNotional(size.multiply(currentPrice))
                .averageEntryPrice(entryPrice)
                .currentPrice(currentPrice)
                .unrealizedPnl(value(currentPosition.getUnrealizedPnl()))
                .realizedPnl(BigDecimal.ZERO)
                .estimatedStopRisk(estimateStopRisk(currentPosition.getSide(), entryPrice, stopLoss, size))
                .scalingEntryCount(Math.max(1, scalingEntryCount))
                .inMarket(true)
                .build();
    }

    /**
     * Risk is the absolute entry-to-stop distance times size, so one formula serves longs and
     * shorts; entry 100, stop 95, size 2 gives 10. A missing side, NONE, or a missing or
     * non-positive stop yields zero rather than an estimate.
     */
    private BigDecimal estimateStopRisk(SignalType side, BigDecimal entryPrice, BigDecimal stopLoss, BigDecimal size) {
        if (side == null || side == SignalType.NONE || stopLoss == null || stopLoss.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        return entryPrice.subtract(stopLoss).abs().multiply(value(size));
    }

    /**
     * Null to zero, so callers can do arithmetic without null checks.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    // A quantity counts as dust when it is zero or falls below any precision or execution floor.
    private boolean isDust(String symbol, BigDecimal quantity, BigDecimal currentPrice) {
        BigDecimal qty = value(quantity).abs();
        // A zero quantity is dust at once, before any exchange floors are consulted.
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            return true;
        }
        BigDecimal price = value(currentPrice);
        // Notional is quantity times price, so a missing price gives zero notional and fails any
        // positive notional floor; for example 0.001 at 20000 is checked as 20.
        BigDecimal notional = qty.multiply(price);
        return ExchangePrecisionPolicy.isUntradableBaseDust(symbol, qty)
                || ExchangePrecisionPolicy.isEconomicDust(notional)
                || qty.compareTo(ExchangeExecutionFloorPolicy.effectiveMinQty(symbol, null)) < 0
                || notional.compareTo(ExchangeExecutionFloorPolicy.effectiveMinNotional(symbol, null)) < 0;
    }
}
