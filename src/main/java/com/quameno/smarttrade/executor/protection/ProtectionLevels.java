/*
 * Immutable value holding absolute stop and take prices plus their distances from entry, created
 * through a generated builder.
 */
package com.quameno.smarttrade.executor.protection;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ProtectionLevels {
    BigDecimal stopLoss;
    BigDecimal takeProfit;
    BigDecimal stopDistancePoints;
    BigDecimal takeDistancePoints;
}
