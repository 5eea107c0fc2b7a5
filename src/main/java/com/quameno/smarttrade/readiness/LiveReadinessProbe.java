/*
 * Contract for the read-only checks a Live readiness run makes against an exchange and an account:
 * reachability, recent candles, rules, balances, margin state, position and health. Every method
 * may throw any Exception, and the caller is left to turn failures into readiness results.
 */
package com.quameno.smarttrade.readiness;

import com.quameno.smarttrade.executor.client.ExchangeHealthSnapshot;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.MarginAvailabilitySnapshot;
import com.quameno.smarttrade.executor.model.MarginLiabilityRecord;
import com.quameno.smarttrade.executor.model.MarginOperationRecord;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.util.List;

public interface LiveReadinessProbe {
    void checkExchangeReachable() throws Exception;
    List<MarketData> recentCandles(int limit) throws Exception;
    void loadExchangeRules() throws Exception;
    AccountSnapshot accountSnapshot() throws Exception;
    MarginAvailabilitySnapshot marginAvailability() throws Exception;
    List<MarginLiabilityRecord> marginLiabilities() throws Exception;

    /**
     * Implementations without margin operation records return an empty list by default.
     */
    default List<MarginOperationRecord> marginOperations() throws Exception {
        return List.of();
    }

    /**
     * Returns zero for any asset unless an implementation overrides it.
     */
    default BigDecimal repayableAmount(String asset) throws Exception {
        return BigDecimal.ZERO;
    }

    Position currentPosition() throws Exception;
    ExchangeHealthSnapshot exchangeHealth() throws Exception;
}
