/*
 * Keeps market data ticks in memory in arrival order and returns copies of the newest ones. Both
 * methods lock the store, so an append never interleaves with a read.
 */
package com.quameno.smarttrade.memory.store;

import com.quameno.smarttrade.sensor.model.MarketData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class InMemoryMarketDataStore implements MarketDataStore {
    private final LinkedList<MarketData> ticks = new LinkedList<>();

    @Override
    public synchronized void append(MarketData marketData) {
        ticks.add(marketData);
    }

    @Override
    public synchronized List<MarketData> latest(int count) {
        if (ticks.isEmpty()) {
            return Collections.emptyList();
        }
        // Example: with 5 ticks and count 3, fromIndex is 2 and ticks 2..4 come back oldest first.
        // A count above the size clamps to 0 and returns every tick.
        int fromIndex = Math.max(0, ticks.size() - count);
        return new ArrayList<>(ticks.subList(fromIndex, ticks.size()));
    }
}
