/*
 * Holds one immutable, builder-made OHLCV candle: open time, open, high, low, close and volume.
 * Jackson reads it back through the same builder.
 */
package com.quameno.smarttrade.sensor.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonDeserialize(builder = MarketData.MarketDataBuilder.class)
public class MarketData {

    Instant timestamp;
    BigDecimal open;
    BigDecimal high;
    BigDecimal low;
    BigDecimal close;
    BigDecimal volume;

    /**
     * The empty prefix lets Jackson call the builder's field-named methods, such as close(...).
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class MarketDataBuilder {
    }
}
