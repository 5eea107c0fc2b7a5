/*
 * Contract for turning a symbol's current holding, from either a derivative position or a spot
 * portfolio, into one exposure snapshot with a stop-based risk estimate.
 */
package com.quameno.smarttrade.executor.exposure;

import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.spot.SpotPortfolioSnapshot;

import java.math.BigDecimal;

public interface ExposureManager {

    /**
     * Both sources are passed; PositionAggregationService reads only one of them, chosen by the
     * trading mode, so the other may be null.
     */
    ExposureSnapshot snapshot(TradingMode tradingMode,
                              String symbol,
                              Position currentPosition,
                              SpotPortfolioSnapshot spotPortfolio,
                              BigDecimal stopLoss,
                              int scalingEntryCount);
}
