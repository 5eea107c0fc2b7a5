/*
 * Immutable, builder-built snapshot of spot margin settings: whether margin is on, the mode,
 * configured and effective leverage, and source and per-field audit notes.
 */
package com.quameno.smarttrade.executor.spot.margin;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class BybitSpotMarginStateDto {
    boolean marginEnabled;
    Integer spotMarginMode;
    BigDecimal spotLeverage;
    BigDecimal effectiveLeverage;
    String rawSourceVersion;
    Map<String, String> fieldAudit;
}
