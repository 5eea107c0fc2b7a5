/*
 * Immutable result of a readiness check, carrying descriptor identity, runtime and replay flags,
 * and separate lists of warnings and technical blockers.
 */
package com.quameno.smarttrade.core.strategy;

import com.quameno.smarttrade.data.strategy.StrategyStatus;

import java.util.List;

/** Pre-live readiness for the selected strategy descriptor and replay approval artifact. */
public record StrategyRuntimeReadiness(
        String strategyId,
        StrategyStatus status,
        boolean legacyMode,
        boolean runtimeEnabled,
        boolean liveEnabled,
        String adapter,
        boolean hasReplayApproval,
        boolean replayApproved,
        boolean replayScenarioValid,
        boolean validatedForLive,
        List<String> warnings,
        List<String> technicalBlockers
) {

    public StrategyRuntimeReadiness {
        // Null lists become empty. Others are copied with List.copyOf, which also rejects null
        // elements.
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
        technicalBlockers = technicalBlockers == null ? List.of() : List.copyOf(technicalBlockers);
    }

    public boolean hasTechnicalBlockers() {
        return !technicalBlockers.isEmpty();
    }
}
