/*
 * Holds immutable per-profile trading limits and lifecycle policy choices, and supplies three
 * fixed presets for the strategy profiles. forProfile sends a profile to its preset factory and
 * treats null as the 5-minute scalp profile. Each preset sets the accepted timeframe labels, the
 * cost coverage and the target and stop bounds, the allowed regimes and entry phases, and four
 * lifecycle policies. The same Lombok builder serves both code and Jackson, so settings can also
 * be read from JSON.
 */
package com.quameno.smarttrade.config;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.MarketRegime;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true, builderClassName = "StrategyProfileSettingsBuilder")
@JsonDeserialize(builder = StrategyProfileSettings.StrategyProfileSettingsBuilder.class)
public class StrategyProfileSettings {

    StrategyProfile profile;
    /**
     * Timeframes are matched as plain strings, so each preset lists every spelling it accepts, for
     * example "60", "60m" and "1h" for the hourly profile.
     */
    List<String> allowedTimeframes;
    /**
     * Presets lower this requirement as the timeframe grows: 1.8 for scalp, 1.2 for daytrade and
     * 1.0 for swing.
     */
    BigDecimal minCostCoverage;
    /**
     * In every preset the minimum target is below the maximum, and maxStopPct is below the minimum
     * target (scalp 0.0015 < 0.0060, daytrade 0.0070 < 0.0100, swing 0.0150 < 0.0200).
     */
    BigDecimal minTargetMovePct;
    BigDecimal maxTargetMovePct;
    BigDecimal maxStopPct;
    List<MarketRegime> allowedRegimes;
    List<EntryTimingPhase> allowedEntryTiming;
    ProfileLifecyclePolicy partialPolicy;
    ProfileLifecyclePolicy trailingPolicy;
    ProfileLifecyclePolicy breakEvenPolicy;
    ProfileLifecyclePolicy candidateSelectionPolicy;

    public static StrategyProfileSettings forProfile(StrategyProfile profile) {
        // The switch expression has no default, so it compiles only while it covers every
        // StrategyProfile constant, and a new constant needs its own case here.
        StrategyProfile resolved = profile == null ? StrategyProfile.SCALP_5M : profile;
        return switch (resolved) {
            case SCALP_5M -> scalp5m();
            case DAYTRADE_1H -> daytrade1h();
            case SWING_4H -> swing4h();
        };
    }

    /**
     * Each call builds a new instance, and the BigDecimals come from strings so they keep exact
     * values and scale.
     */
    public static StrategyProfileSettings scalp5m() {
        return StrategyProfileSettings.builder()
                .profile(StrategyProfile.SCALP_5M)
                .allowedTimeframes(List.of("5", "5m"))
                .minCostCoverage(new BigDecimal("1.8"))
                .minTargetMovePct(new BigDecimal("0.0060"))
                .maxTargetMovePct(new BigDecimal("0.0080"))
                .maxStopPct(new BigDecimal("0.0015"))
                .allowedRegimes(List.of(MarketRegime.EXPANDING, MarketRegime.TRENDING))
                .allowedEntryTiming(List.of(
                        EntryTimingPhase.BREAKOUT_CONFIRMATION,
                        EntryTimingPhase.EARLY_EXPANSION
                ))
                .partialPolicy(ProfileLifecyclePolicy.MINIMAL)
                .trailingPolicy(ProfileLifecyclePolicy.LATE)
                .breakEvenPolicy(ProfileLifecyclePolicy.COST_PAID_PLUS_BUFFER)
                .candidateSelectionPolicy(ProfileLifecyclePolicy.ASYMMETRIC_COST_PAID)
                .build();
    }

    /**
     * Compared with scalp, this preset adds MID_EXPANSION entries, allows partials and widens the
     * target and stop ranges.
     */
    public static StrategyProfileSettings daytrade1h() {
        return StrategyProfileSettings.builder()
                .profile(StrategyProfile.DAYTRADE_1H)
                .allowedTimeframes(List.of("60", "60m", "1h"))
                .minCostCoverage(new BigDecimal("1.2"))
                .minTargetMovePct(new BigDecimal("0.0100"))
                .maxTargetMovePct(new BigDecimal("0.0200"))
                .maxStopPct(new BigDecimal("0.0070"))
                .allowedRegimes(List.of(MarketRegime.EXPANDING, MarketRegime.TRENDING))
                .allowedEntryTiming(List.of(
                        EntryTimingPhase.BREAKOUT_CONFIRMATION,
                        EntryTimingPhase.EARLY_EXPANSION,
                        EntryTimingPhase.MID_EXPANSION
                ))
                .partialPolicy(ProfileLifecyclePolicy.ALLOWED)
                .trailingPolicy(ProfileLifecyclePolicy.TREND_FOLLOWING)
                .breakEvenPolicy(ProfileLifecyclePolicy.AFTER_STRUCTURE_CONFIRMED)
                .candidateSelectionPolicy(ProfileLifecyclePolicy.TREND_CONTINUATION)
                .build();
    }

    /**
     * This preset matches daytrade in regimes and entry phases, but uses the widest bounds and
     * LAB_ONLY candidate selection.
     */
    public static StrategyProfileSettings swing4h() {
        return StrategyProfileSettings.builder()
                .profile(StrategyProfile.SWING_4H)
                .allowedTimeframes(List.of("240", "240m", "4h"))
                .minCostCoverage(new BigDecimal("1.0"))
                .minTargetMovePct(new BigDecimal("0.0200"))
                .maxTargetMovePct(new BigDecimal("0.0500"))
                .maxStopPct(new BigDecimal("0.0150"))
                .allowedRegimes(List.of(MarketRegime.EXPANDING, MarketRegime.TRENDING))
                .allowedEntryTiming(List.of(
                        EntryTimingPhase.BREAKOUT_CONFIRMATION,
                        EntryTimingPhase.EARLY_EXPANSION,
                        EntryTimingPhase.MID_EXPANSION
                ))
                .partialPolicy(ProfileLifecyclePolicy.ALLOWED)
                .trailingPolicy(ProfileLifecyclePolicy.WIDE_TREND)
                .breakEvenPolicy(ProfileLifecyclePolicy.AFTER_STRUCTURE_CONFIRMED)
                .candidateSelectionPolicy(ProfileLifecyclePolicy.LAB_ONLY)
                .build();
    }

    /**
     * An empty prefix lets Jackson match JSON property names to Lombok's builder methods such as
     * profile(...), since Lombok fills in the rest of this class.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class StrategyProfileSettingsBuilder {
    }
}
