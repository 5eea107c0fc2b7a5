/*
 * Lombok makes this an immutable value with a builder. The boxed Boolean field stays null when the
 * builder leaves it unset.
 */
package com.quameno.smarttrade.executor.spot.margin;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * Текущее состояние маржин-кредитования для конкретного актива (например, USDT).
 */
@Value
@Builder
public class BybitSpotMarginCoinStateDto {
    String currency;

    Boolean borrowable;

    String rawSourceVersion;

    Map<String, String> fieldAudit;
}
