/*
 * Remembers, for each side, the breakout episode of its last completed trade and when that trade's
 * cooldown ends. recordExit stores this after an exit, and mayEnter checks a later entry against
 * it. mayEnter rejects while the cooldown lasts, then rejects an episode that starts no later than
 * the stored one, and finally rejects an entry without a fresh micro range break. Both methods
 * derive the episode key the same way in episodeKey. recordExit must be called for each exit,
 * otherwise mayEnter keeps allowing the side.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.EntryTimingDiagnostics;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.model.SignalType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Small deterministic episode memory for momentum breakout strategies. Once a side has completed a
 * trade in a breakout episode, it cannot immediately enter again; every new trade must correspond to
 * a fresh range break and wait for a cooldown, which is longer when a stop was involved.
 */
public final class BreakoutEpisodeControl {

    /**
     * Holds one entry per side, and each exit overwrites it, so only the latest episode per side
     * is remembered.
     */
    private final Map<SignalType, EpisodeState> completedEpisodes = new EnumMap<>(SignalType.class);

    public Decision mayEnter(SignalType side, MarketContext context, int candleIndex) {
        if (side == null || side == SignalType.NONE) return new Decision(false, "PROFILE_REJECT_BREAKOUT_EPISODE_NO_SIDE");
        EntryTimingDiagnostics diagnostics = context == null ? null : context.getEntryTimingDiagnostics();
        int episodeKey = episodeKey(diagnostics, candleIndex);
        EpisodeState previous = completedEpisodes.get(side);
        // A side with no recorded exit is always allowed, whatever its diagnostics say.
        if (previous == null) return new Decision(true, null);
        // The cooldown end is inclusive: with cooldownUntil 13, candle 13 is rejected and candle
        // 14 passes this check.
        if (candleIndex <= previous.cooldownUntil()) {
            return new Decision(false, "PROFILE_REJECT_BREAKOUT_EPISODE_COOLDOWN until=" + previous.cooldownUntil());
        }
        // The episode must start strictly after the stored one. Every candle inside the same break
        // maps to the same key and is therefore rejected.
        if (episodeKey <= previous.episodeKey()) {
            return new Decision(false, "PROFILE_REJECT_BREAKOUT_EPISODE_ALREADY_TRADED episode=" + episodeKey);
        }
        // The breakout-age fallback alone cannot re-arm the side; a detected breakout with a known
        // micro range break age is required.
        if (!hasFreshMicroRangeBreak(diagnostics)) {
            return new Decision(false, "PROFILE_REJECT_BREAKOUT_EPISODE_NOT_REARMED");
        }
        return new Decision(true, null);
    }

    /** Cooldown is measured by market candles, not by entered rows. */
    public void recordExit(SignalType side,
                           MarketContext context,
                           int decisionIndex,
                           int exitIndex,
                           String exitReason) {
        EntryTimingDiagnostics diagnostics = context == null ? null : context.getEntryTimingDiagnostics();
        // Any reason containing "STOP" adds 3 candles, otherwise 1. An exit at candle 10 on a stop
        // gives cooldownUntil 13, which blocks candles 11 to 13.
        int extraCooldown = exitReason != null && exitReason.contains("STOP") ? 3 : 1;
        // The key comes from the decision index, not the exit index, so it names the episode in
        // which the trade was entered.
        completedEpisodes.put(side, new EpisodeState(episodeKey(diagnostics, decisionIndex), exitIndex + extraCooldown));
    }

    /**
     * The age is subtracted to get the index of the break candle. Candle 50 with micro break age 2
     * and candle 51 with age 3 both give 48. Micro range age is preferred, then breakout age, then
     * the candle index itself.
     */
    private int episodeKey(EntryTimingDiagnostics diagnostics, int candleIndex) {
        if (diagnostics != null && diagnostics.getMicroRangeBreakAge() >= 0) {
            return candleIndex - diagnostics.getMicroRangeBreakAge();
        }
        if (diagnostics != null && diagnostics.getBreakoutAge() >= 0) {
            return candleIndex - diagnostics.getBreakoutAge();
        }
        return candleIndex;
    }

    private boolean hasFreshMicroRangeBreak(EntryTimingDiagnostics diagnostics) {
        return diagnostics != null
                && diagnostics.isBreakoutDetected()
                && diagnostics.getMicroRangeBreakAge() >= 0;
    }

    public record Decision(boolean allowed, String rejectionReason) {}

    private record EpisodeState(int episodeKey, int cooldownUntil) {}
}
