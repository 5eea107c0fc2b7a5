/*
 * Immutable holder of an asset's maximum borrowable amount, created through the Lombok builder
 * with generated getters.
 */
package com.quameno.smarttrade.executor.spot.margin;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class BybitMaxBorrowableAmountDto {
    String asset;
    BigDecimal maxBorrowableAmount;
    String rawSourceVersion;
    Map<String, String> fieldAudit;
}
