/*
 * Static helpers that choose a StrategyProfile and decide whether a config and market context may
 * trade under it. The profile comes from the config when it is set, is otherwise inferred from the
 * Bybit interval, and is SCALP_5M for a null config. profileBlockReason checks gates in a fixed
 * order: timeframe, regime, entry timing, then cost coverage. It returns the first failure as
 * text, or null when all gates pass. Every timeframe comparison goes through normalizeTimeframe,
 * so "5", "5M" and " 5m " all match.
 */
package com.quameno.smarttrade.config;

import com.quameno.smarttrade.brain.context.EntryTimingDiagnostics;
import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.MarketContext;

import java.math.BigDecimal;
import java.util.Locale;

public final class StrategyProfileResolver {
    private StrategyProfileResolver() {
    }

    public static StrategyProfile resolve(AgentConfig config) {
        if (config == null) {
            return StrategyProfile.SCALP_5M;
        }
        if (config.getStrategyProfile() != null) {
            return config.getStrategyProfile();
        }
        return inferFromInterval(config.getBybitInterval());
    }

    public static StrategyProfileSettings settings(AgentConfig config) {
        return StrategyProfileSettings.forProfile(resolve(config));
    }

    public static boolean executableTimeframe(AgentConfig config) {
        // A null config gets the SCALP_5M settings with a null interval, so the result is false.
        return timeframeAllowed(settings(config), config == null ? null : config.getBybitInterval());
    }

    public static boolean timeframeAllowed(StrategyProfileSettings settings, String interval) {
        // A missing or blank interval is never allowed, whatever the settings list.
        if (settings == null || interval == null || interval.isBlank()) {
            return false;
        }
        String normalized = normalizeTimeframe(interval);
        return settings.getAllowedTimeframes().stream()
                .map(StrategyProfileResolver::normalizeTimeframe)
                .anyMatch(normalized::equals);
    }

    public static String replayTimeframe(StrategyProfile profile) {
        StrategyProfile resolved = profile == null ? StrategyProfile.SCALP_5M : profile;
        return switch (resolved) {
            case SCALP_5M -> "5m";
            case DAYTRADE_1H -> "60m";
            case SWING_4H -> "240m";
        };
    }

    public static String profileBlockReason(AgentConfig config, MarketContext context) {
        StrategyProfileSettings settings = settings(config);
        // A null config always stops here, because its interval counts as null.
        if (!timeframeAllowed(settings, config == null ? null : config.getBybitInterval())) {
            return "PROFILE_BLOCKED_TIMEFRAME profile=" + settings.getProfile()
                    + " interval=" + (config == null ? "UNKNOWN" : config.getBybitInterval())
                    + " allowed=" + settings.getAllowedTimeframes();
        }
        // A null context is blocked here, so the steps below can call its getters directly.
        if (context == null
                || context.getMarketRegime() == null
                || !settings.getAllowedRegimes().contains(context.getMarketRegime())) {
            return "PROFILE_BLOCKED_REGIME profile=" + settings.getProfile()
                    + " regime=" + (context == null ? "UNKNOWN" : context.getMarketRegime())
                    + " allowed=" + settings.getAllowedRegimes();
        }
        // When entry-timing diagnostics are missing, the phase counts as NO_SETUP; a profile must
        // list NO_SETUP to pass without them.
        EntryTimingPhase phase = timingPhase(context);
        if (!settings.getAllowedEntryTiming().contains(phase)) {
            return "PROFILE_BLOCKED_TIMING profile=" + settings.getProfile()
                    + " phase=" + phase
                    + " allowed=" + settings.getAllowedEntryTiming();
        }
        // A missing ratio is treated as zero, which passes only when minCostCoverage is zero or
        // less.
        BigDecimal coverage = context.getCostCoverageRatio() == null ? BigDecimal.ZERO : context.getCostCoverageRatio();
        if (coverage.compareTo(settings.getMinCostCoverage()) < 0) {
            return "PROFILE_BLOCKED_COST_COVERAGE profile=" + settings.getProfile()
                    + " costCoverageRatio=" + coverage
                    + " minCostCoverage=" + settings.getMinCostCoverage();
        }
        return null;
    }

    /**
     * Inference looks only at the normalized interval. For example, "60" becomes "60m" and gives
     * DAYTRADE_1H, while "15" or an empty value falls back to SCALP_5M.
     */
    public static StrategyProfile inferFromInterval(String interval) {
        String normalized = normalizeTimeframe(interval);
        // "1h" needs its own check because normalizeTimeframe keeps it as "1h" and does not turn
        // it into "60m".
        if ("60m".equals(normalized) || "1h".equals(normalized)) {
            return StrategyProfile.DAYTRADE_1H;
        }
        if ("240m".equals(normalized) || "4h".equals(normalized)) {
            return StrategyProfile.SWING_4H;
        }
        return StrategyProfile.SCALP_5M;
    }

    /**
     * A null or blank input gives "", which matches an allowed entry only if that entry is blank
     * too.
     */
    public static String normalizeTimeframe(String interval) {
        if (interval == null || interval.isBlank()) {
            return "";
        }
        String value = interval.trim().toLowerCase(Locale.ROOT);
        // Plain hour forms are kept unchanged
        if ("1h".equals(value) || "4h".equals(value)) {
            return value;
        }
        // One trailing "m" is removed and then added back, so "5" and "5m" both become "5m".
        // Because "1h" is kept as is, an interval "1h" matches an allowed "1h" but not "60m".
        if (value.endsWith("m")) {
            value = value.substring(0, value.length() - 1);
        }
        return switch (value) {
            // Plain "1h" and "4h" have already returned, so this case is reached only by inputs
            // such as "1hm", which becomes "60m".
            case "1h" -> "60m";
            case "4h" -> "240m";
            default -> value + "m";
        };
    }

    private static EntryTimingPhase timingPhase(MarketContext context) {
        EntryTimingDiagnostics diagnostics = context == null ? null : context.getEntryTimingDiagnostics();
        return diagnostics == null || diagnostics.getEntryTimingPhase() == null
                ? EntryTimingPhase.NO_SETUP
                : diagnostics.getEntryTimingPhase();
    }
}
