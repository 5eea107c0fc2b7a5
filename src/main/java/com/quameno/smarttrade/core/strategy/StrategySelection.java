/*
 * Value record naming which strategy the runtime uses and where that choice came from. Its
 * constructor keeps the selected and legacy states consistent.
 */
package com.quameno.smarttrade.core.strategy;

/**
 * Runtime strategy selection resolved before live/paper execution starts.
 *
 * <p>{@code legacy} mode preserves the current bootstrap behavior when no Data Pack
 * strategy ID is supplied.</p>
 */
public record StrategySelection(String strategyId, boolean selected, String source, boolean legacyMode) {

    public StrategySelection {
        // Validation runs on the raw arguments before trimming, so selected("  ", ...) fails here
        // while a legacy instance may carry null. selected=false always requires legacyMode, but
        // selected=true together with legacyMode=true is not rejected.
        if (selected && (strategyId == null || strategyId.isBlank())) {
            throw new IllegalArgumentException("strategyId must not be blank when strategy is selected");
        }
        if (!selected && !legacyMode) {
            throw new IllegalArgumentException("unselected strategy must use legacyMode=true");
        }
        strategyId = strategyId == null ? null : strategyId.trim();
        source = source == null || source.isBlank() ? "unknown" : source.trim();
    }

    public static StrategySelection selected(String strategyId, String source) {
        return new StrategySelection(strategyId, true, source, false);
    }

    public static StrategySelection legacy() {
        return new StrategySelection(null, false, "legacy", true);
    }
}
