/*
 * Holds an immutable, builder-made order book snapshot: symbol, time, and bid and ask entries.
 */
package com.quameno.smarttrade.sensor.model;

import java.time.Instant;
import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class OrderBook {

    String symbol;
    Instant timestamp;
    List<OrderBookEntry> bids;
    List<OrderBookEntry> asks;
}
