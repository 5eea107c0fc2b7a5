/*
 * Holds one immutable set of exit settings, four point distances and two flags, with four named
 * presets. Lombok makes every field private and final with a getter and adds a builder.
 * @Jacksonized makes Jackson deserialize through that builder, so JSON properties map to builder
 * methods of the same names.
 */
package com.quameno.smarttrade.config;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder(toBuilder = true)
@Jacksonized
public class TimeframeProfile {

    /**
     * A field left out of a builder chain stays null for BigDecimal and false for boolean, so each
     * preset sets all six.
     */
    public static TimeframeProfile oneMinuteDefault() {
        return TimeframeProfile.builder()
                .takeProfitPoints(new BigDecimal("500"))
                .stopLossPoints(new BigDecimal("300"))
                .allowTrailingAfterPoints(new BigDecimal("250"))
                .trailingDistancePoints(new BigDecimal("150"))
                .trailingEnabled(true)
                .allowEarlyCloseOnOppositeSignal(true)
                .build();
    }

    /**
     * This is the only preset with trailing switched off. Its two trailing distances are zero
     * rather than null, so a getter still returns a number.
     */
    public static TimeframeProfile oneHourDefault() {
        return TimeframeProfile.builder()
                .takeProfitPoints(new BigDecimal("2000"))
                .stopLossPoints(new BigDecimal("500"))
                .allowTrailingAfterPoints(BigDecimal.ZERO)
                .trailingDistancePoints(BigDecimal.ZERO)
                .trailingEnabled(false)
                .allowEarlyCloseOnOppositeSignal(false)
                .build();
    }

    public static TimeframeProfile fiveMinuteScalpDefault() {
        return TimeframeProfile.builder()
                .takeProfitPoints(new BigDecimal("700"))
                .stopLossPoints(new BigDecimal("150"))
                .allowTrailingAfterPoints(new BigDecimal("450"))
                .trailingDistancePoints(new BigDecimal("180"))
                .trailingEnabled(true)
                .allowEarlyCloseOnOppositeSignal(false)
                .build();
    }

    public static TimeframeProfile fourHourSwingDefault() {
        return TimeframeProfile.builder()
                .takeProfitPoints(new BigDecimal("3500"))
                .stopLossPoints(new BigDecimal("1200"))
                .allowTrailingAfterPoints(new BigDecimal("1800"))
                .trailingDistancePoints(new BigDecimal("900"))
                .trailingEnabled(true)
                .allowEarlyCloseOnOppositeSignal(false)
                .build();
    }

    private BigDecimal takeProfitPoints;
    private BigDecimal stopLossPoints;
    private BigDecimal allowTrailingAfterPoints;
    private BigDecimal trailingDistancePoints;
    private boolean trailingEnabled;
    private boolean allowEarlyCloseOnOppositeSignal;
}
