/*
 * Contract for the executor's spot portfolio state: read the current snapshot, rebuild it from
 * account data, open orders, recent executions and a mark price, apply one fill, or revalue it at
 * a new mark price.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.List;

public interface SpotPortfolioManager {

    SpotPortfolioSnapshot currentSnapshot();

    SpotPortfolioSnapshot rebuild(AccountSnapshot accountSnapshot,
                                  List<OrderResponse> openOrders,
                                  List<OrderResponse> recentExecutions,
                                  BigDecimal markPrice);

    SpotPortfolioSnapshot applyExecution(SignalType side,
                                         BigDecimal qty,
                                         BigDecimal avgPrice,
                                         BigDecimal execFee,
                                         boolean reduceOnly);

    SpotPortfolioSnapshot markToMarket(BigDecimal markPrice);

    /**
     * The default stores nothing and returns the argument unchanged.
     */
    default SpotPortfolioSnapshot replaceSnapshot(SpotPortfolioSnapshot snapshot) {
        return snapshot;
    }
}
