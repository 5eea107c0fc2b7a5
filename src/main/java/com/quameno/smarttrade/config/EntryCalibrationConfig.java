/*
 * Immutable, JSON-deserializable settings for entry signals: EMA periods, RSI periods, and the RSI
 * bands in which long and short entries are accepted. Three presets fill in fixed values, and
 * toBuilder lets a caller copy a preset and change single fields.
 */
package com.quameno.smarttrade.config;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder(toBuilder = true)
@Jacksonized
public class EntryCalibrationConfig {
    int emaFastPeriod;
    int emaSlowPeriod;
    int rsiFastPeriod;
    int rsiSlowPeriod;
    /**
     * In every preset the long band sits at or above 48 and the short band at or below 52; in the
     * normal preset they overlap, since 48–68 and 32–52 share 48–52.
     */
    double longRsiMin;
    double longRsiMax;
    double shortRsiMin;
    double shortRsiMax;

    /**
     * Uses the shortest EMA pair (5/13) and one RSI period (6) for both fast and slow.
     */
    public static EntryCalibrationConfig aggressivePreset() {
        return EntryCalibrationConfig.builder()
                .emaFastPeriod(5)
                .emaSlowPeriod(13)
                .rsiFastPeriod(6)
                .rsiSlowPeriod(6)
                .longRsiMin(50)
                .longRsiMax(72)
                .shortRsiMin(28)
                .shortRsiMax(50)
                .build();
    }

    public static EntryCalibrationConfig normalPreset() {
        return EntryCalibrationConfig.builder()
                .emaFastPeriod(8)
                .emaSlowPeriod(21)
                .rsiFastPeriod(6)
                .rsiSlowPeriod(14)
                .longRsiMin(48)
                .longRsiMax(68)
                .shortRsiMin(32)
                .shortRsiMax(52)
                .build();
    }

    public static EntryCalibrationConfig safePreset() {
        return EntryCalibrationConfig.builder()
                .emaFastPeriod(9)
                .emaSlowPeriod(21)
                .rsiFastPeriod(9)
                .rsiSlowPeriod(9)
                .longRsiMin(50)
                .longRsiMax(65)
                .shortRsiMin(35)
                .shortRsiMax(50)
                .build();
    }
}
