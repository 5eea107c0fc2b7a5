/*
 * Defines the contract for reading the newest market candle and a bounded list of recent ones.
 */
package com.quameno.smarttrade.sensor;

import com.quameno.smarttrade.sensor.model.MarketData;

import java.util.List;

public interface MarketDataCollector {

    MarketData getLatest();

    List<MarketData> getRecent(int limit);
}
