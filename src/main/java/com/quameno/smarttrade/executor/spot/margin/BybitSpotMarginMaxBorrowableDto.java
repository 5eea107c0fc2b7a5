/*
 * Immutable builder-made value holding a currency's scaled max loan and its field audit.
 */
package com.quameno.smarttrade.executor.spot.margin;

import java.math.BigDecimal;
import java.util.Map;

@lombok.Value
@lombok.Builder
public class BybitSpotMarginMaxBorrowableDto {
    String currency;
    BigDecimal maxLoan;
    String rawSourceVersion;
    Map<String, String> fieldAudit;
}
