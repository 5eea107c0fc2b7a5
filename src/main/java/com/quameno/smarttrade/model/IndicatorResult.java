/*
 * Immutable holder for one timestamped set of indicator readings: fast and slow EMA, RSI, volume
 * and average volume.
 */
package com.quameno.smarttrade.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonDeserialize(builder = IndicatorResult.IndicatorResultBuilder.class)
public class IndicatorResult {
    BigDecimal emaFast;
    BigDecimal emaSlow;
    BigDecimal rsi;
    BigDecimal volume;
    BigDecimal avgVolume;
    Instant timestamp;

    /**
     * The empty prefix lets Jackson call the Lombok builder's field-named methods, such as
     * emaFast(...), when reading JSON.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class IndicatorResultBuilder {
    }
}
