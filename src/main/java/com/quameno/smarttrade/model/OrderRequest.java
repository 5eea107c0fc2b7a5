/*
 * Immutable order description, built through Lombok, with a symbol, a SignalType side, a quantity,
 * a reference price and a timestamp.
 */
package com.quameno.smarttrade.model;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class OrderRequest {
    String symbol;
    SignalType side;
    BigDecimal quantity;
    BigDecimal referencePrice;
    Instant timestamp;
}
