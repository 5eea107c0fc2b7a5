/*
 * Immutable borrow result built through a Lombok builder; fields left unset on the builder stay
 * null.
 */
package com.quameno.smarttrade.executor.spot.margin;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class BybitBorrowResponseDto {
    String transactionReference;
    String asset;
    BigDecimal quantity;
    String rawSourceVersion;
    Map<String, String> fieldAudit;
}
