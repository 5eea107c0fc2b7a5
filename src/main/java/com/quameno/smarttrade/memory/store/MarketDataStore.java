/*
 * Contract for appending market data ticks and reading back the newest ones.
 */
package com.quameno.smarttrade.memory.store;

import com.quameno.smarttrade.sensor.model.MarketData;

import java.util.List;

public interface MarketDataStore {
    void append(MarketData marketData);

    List<MarketData> latest(int count);
}
