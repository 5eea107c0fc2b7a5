/*
 * Defines the contract for reading the most recent order book snapshot.
 */
package com.quameno.smarttrade.sensor;

import com.quameno.smarttrade.sensor.model.OrderBook;

public interface OrderBookCollector {

    OrderBook getLatest();
}
