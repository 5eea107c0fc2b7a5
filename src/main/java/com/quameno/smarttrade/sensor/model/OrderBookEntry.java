/*
 * Holds one immutable, builder-made price level of an order book: price and quantity.
 */
package com.quameno.smarttrade.sensor.model;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class OrderBookEntry {

    BigDecimal price;
    BigDecimal quantity;
}
