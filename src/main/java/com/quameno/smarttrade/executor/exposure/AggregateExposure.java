/*
 * Immutable summary of one symbol's open exposure under a trading mode: direction, size, notional,
 * entry and current price, profit and loss, stop risk and scaling count. Lombok generates getters,
 * equality and a builder, and toBuilder lets callers derive changed copies. The static flat
 * factory gives the zeroed record used whenever there is nothing executable to report.
 */
package com.quameno.smarttrade.executor.exposure;

import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Data;

@Data
@Builder(toBuilder = true)
public final class AggregateExposure {
    private final TradingMode tradingMode;
    private final String symbol;
    private final SignalType direction;
    private final BigDecimal totalSize;
    private final BigDecimal totalNotional;
    private final BigDecimal averageEntryPrice;
    private final BigDecimal currentPrice;
    private final BigDecimal unrealizedPnl;
    private final BigDecimal realizedPnl;
    private final BigDecimal estimatedStopRisk;
    /**
     * Boxed so it can be absent; flat sets it to 0, while in-market records built by
     * PositionAggregationService carry at least 1.
     */
    private final Integer scalingEntryCount;
    private final boolean inMarket;

    /**
     * Direction is NONE and every amount is zero, so callers can test inMarket or direction
     * instead of null; a null price becomes zero so later arithmetic on the record never meets
     * null.
     */
    public static AggregateExposure flat(TradingMode tradingMode, String symbol, BigDecimal currentPrice) {
        return AggregateExposure.builder()
                .tradingMode(tradingMode)
                .symbol(symbol)
                .direction(SignalType.NONE)
                .totalSize(BigDecimal.ZERO)
                .totalNotional(BigDecimal.ZERO)
                .averageEntryPrice(BigDecimal.ZERO)
                .currentPrice(currentPrice == null ? BigDecimal.ZERO : currentPrice)
                .unrealizedPnl(BigDecimal.ZERO)
                .realizedPnl(BigDecimal.ZERO)
                .estimatedStopRisk(BigDecimal.ZERO)
                .scalingEntryCount(0)
                .inMarket(false)
                .build();
    }
}
