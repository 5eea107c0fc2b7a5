/*
 * Immutable repay result with the same fields as the borrow response; Lombok supplies getters,
 * equality and the builder.
 */
package com.quameno.smarttrade.executor.spot.margin;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class BybitRepayResponseDto {
    String transactionReference;
    String asset;
    BigDecimal quantity;
    String rawSourceVersion;
    Map<String, String> fieldAudit;
}
