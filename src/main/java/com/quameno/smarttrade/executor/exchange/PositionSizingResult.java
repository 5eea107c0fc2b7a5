/*
 * Immutable Lombok value built through its builder, carrying one position-sizing outcome:
 * requested versus executable units and quantities, the risk and notional figures behind them, and
 * any rejection reason and notes.
 */
package com.quameno.smarttrade.executor.exchange;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class PositionSizingResult {
    Integer requestedUnits;
    Integer executableUnits;
    BigDecimal requestedQuantity;
    BigDecimal rawQuantity;
    BigDecimal normalizedQuantity;
    BigDecimal riskAmount;
    BigDecimal stopDistance;
    BigDecimal expectedNotional;
    BigDecimal leverageUsed;
    boolean executable;
    String rejectionReason;
    List<String> notes;
}
