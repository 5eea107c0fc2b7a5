/*
 * Immutable record of a spot borrow check: the requested quantity and price, the maximum tradable
 * quantity and amount, the source version, the truth level and a field audit map.
 */
package com.quameno.smarttrade.executor.model;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
public class SpotBorrowCheckResult {
    String symbol;
    String side;
    BigDecimal requestQty;
    BigDecimal requestPrice;
    BigDecimal maxTradeQty;
    BigDecimal maxTradeAmount;
    String rawSourceVersion;
    TruthLevel truthLevel;
    Map<String, String> fieldAudit;
}
