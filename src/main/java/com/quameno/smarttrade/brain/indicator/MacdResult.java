/*
 * Immutable holder, via Lombok, for the MACD line, signal line and histogram.
 */
package com.quameno.smarttrade.brain.indicator;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class MacdResult {
    BigDecimal macdLine;
    BigDecimal signalLine;
    BigDecimal histogram;
}
