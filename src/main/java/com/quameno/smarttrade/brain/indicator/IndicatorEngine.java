/*
 * Contract for turning a window of market candles into one set of indicator values.
 */
package com.quameno.smarttrade.brain.indicator;

import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.util.List;

public interface IndicatorEngine {
    IndicatorResult calculate(List<MarketData> marketDataWindow);
}
