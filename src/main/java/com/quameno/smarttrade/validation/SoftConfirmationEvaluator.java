/*
 * Decides whether a breakout candle is followed by enough evidence to enter, returning a Decision
 * with either an entry index or a rejection reason. evaluate first applies hard rejects: missing
 * data, a missing micro range, the exhaustion phase, or a close back through the far side of the
 * range. It then scores the candle after the breakout. If that fails, it tries once more one
 * candle later, treating the first candle as a retest and the next as a reclaim, and reports the
 * better score on rejection. The class keeps no state between calls.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.EntryTimingDiagnostics;
import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Evidence-weighted confirmation for breakout entries.
 *
 * Keeps a mandatory structural guard and then scores independent
 * confirmations before allowing a soft entry.
 */
public class SoftConfirmationEvaluator {

    /**
     * Confirmation volume must be at least 55% of breakout volume; a breakout volume of 1000 needs
     * 550 or more.
     */
    private static final BigDecimal MIN_VOLUME_PERSISTENCE = new BigDecimal("0.55");
    /**
     * Minimum share of the candle's high-low range taken by its open-close body.
     */
    private static final BigDecimal MIN_BODY_SHARE = new BigDecimal("0.20");
    /**
     * A close more than three ATRs from VWAP counts as overextended and rejects outright rather
     * than costing one point.
     */
    private static final BigDecimal MAX_DISTANCE_FROM_VWAP_ATR = new BigDecimal("3.0");

    /**
     * For long entries the broken level is the micro range high and the opposite level its low;
     * evaluateSell swaps them.
     */
    public Decision evaluateBuy(
            MarketContext context,
            List<MarketData> candles,
            int breakoutIndex,
            int minimumConfirmations
    ) {
        return evaluate(SignalType.BUY, context, candles, breakoutIndex, minimumConfirmations);
    }

    public Decision evaluateSell(
            MarketContext context,
            List<MarketData> candles,
            int breakoutIndex,
            int minimumConfirmations
    ) {
        return evaluate(SignalType.SELL, context, candles, breakoutIndex, minimumConfirmations);
    }

    /**
     * Entry indexes point into candles: an immediate confirmation enters at breakoutIndex + 2 and
     * a retest confirmation at breakoutIndex + 3.
     */
    private Decision evaluate(
            SignalType side,
            MarketContext context,
            List<MarketData> candles,
            int breakoutIndex,
            int minimumConfirmations
    ) {
        // The entry candle at breakoutIndex + 2 must exist. With 5 candles an index of 2 passes (4
        // < 5) while 3 is rejected (5 >= 5).
        if (context == null || candles == null || breakoutIndex + 2 >= candles.size()) {
            return Decision.reject("PROFILE_REJECT_SOFT_CONFIRMATION_NO_ENTRY_CANDLE", 0, List.of());
        }

        BigDecimal brokenLevel = side == SignalType.BUY
                ? context.getMicroRangeHigh()
                : context.getMicroRangeLow();
        BigDecimal oppositeLevel = side == SignalType.BUY
                ? context.getMicroRangeLow()
                : context.getMicroRangeHigh();

        if (brokenLevel == null || oppositeLevel == null) {
            return Decision.reject("PROFILE_REJECT_SOFT_CONFIRMATION_MICRO_RANGE_MISSING", 0, List.of());
        }

        // Missing diagnostics do not reject; only an explicit EXHAUSTION phase does.
        EntryTimingDiagnostics diagnostics = context.getEntryTimingDiagnostics();
        if (diagnostics != null && diagnostics.getEntryTimingPhase() == EntryTimingPhase.EXHAUSTION) {
            return Decision.reject("PROFILE_REJECT_SOFT_CONFIRMATION_EXHAUSTION", 0, List.of());
        }

        MarketData breakout = candles.get(breakoutIndex);
        MarketData confirmation = candles.get(breakoutIndex + 1);
        // A confirmation close beyond the opposite level means price crossed back over the whole
        // range, so no score is computed.
        if (invalidatesRange(side, confirmation, oppositeLevel)) {
            return Decision.reject("PROFILE_REJECT_SOFT_CONFIRMATION_RANGE_INVALIDATED", 0, List.of());
        }

        ScoredEvidence immediate = score(side, context, breakout, confirmation, brokenLevel, oppositeLevel);
        // Overextension is checked before the score, so even a full score cannot enter while the
        // close is too far from VWAP, and the retest path is skipped.
        if (immediate.extendedFromVwap()) {
            return Decision.reject("PROFILE_REJECT_SOFT_CONFIRMATION_EXTENDED_FROM_VWAP", immediate.score(), immediate.missing());
        }
        // Structure is mandatory: a score reaching the minimum without STRUCTURE_HELD still falls
        // through to the retest path.
        if (immediate.structureHeld() && immediate.score() >= minimumConfirmations) {
            return Decision.allow(
                    breakoutIndex + 2,
                    side + "_SOFT_FOLLOW_THROUGH_SCORE_" + immediate.score(),
                    immediate.score(),
                    immediate.confirmations()
            );
        }

        // The retest path needs one more candle than the immediate path, because its entry is at
        // breakoutIndex + 3.
        if (breakoutIndex + 3 < candles.size()) {
            // The candle that failed as confirmation is reread as a retest of the broken level,
            // and the candle after it must reclaim.
            MarketData retest = confirmation;
            MarketData reclaim = candles.get(breakoutIndex + 2);
            if (retestHeld(side, retest, brokenLevel, oppositeLevel)
                    && !invalidatesRange(side, reclaim, oppositeLevel)) {
                ScoredEvidence retestScore = score(side, context, breakout, reclaim, brokenLevel, oppositeLevel);
                if (retestScore.extendedFromVwap()) {
                    return Decision.reject("PROFILE_REJECT_SOFT_CONFIRMATION_EXTENDED_FROM_VWAP", retestScore.score(), retestScore.missing());
                }
                if (retestScore.structureHeld() && retestScore.score() >= minimumConfirmations) {
                    return Decision.allow(
                            breakoutIndex + 3,
                            side + "_SOFT_RETEST_CONFIRMATION_SCORE_" + retestScore.score(),
                            retestScore.score(),
                            retestScore.confirmations()
                    );
                }
                // The retest score replaces the immediate one, for the rejection message only,
                // when strictly higher; on a tie the immediate evidence is reported.
                if (retestScore.score() > immediate.score()) {
                    immediate = retestScore;
                }
            }
        }

        // The reason embeds side, score, minimum and missing evidence names, e.g.
        // PROFILE_REJECT_BUY_SOFT_CONFIRMATION score=3 min=4
        // missing=EMA_ACCELERATING,VWAP_ALIGNED.
        return Decision.reject(
                "PROFILE_REJECT_" + side + "_SOFT_CONFIRMATION score="
                        + immediate.score()
                        + " min="
                        + minimumConfirmations
                        + " missing="
                        + String.join(",", immediate.missing()),
                immediate.score(),
                immediate.missing()
        );
    }

    /**
     * Each of five checks adds its name to either confirmations or missing, so the score runs from
     * 0 to 5; overextension is returned as a flag and never counted.
     */
    private ScoredEvidence score(
            SignalType side,
            MarketContext context,
            MarketData breakout,
            MarketData confirmation,
            BigDecimal brokenLevel,
            BigDecimal oppositeLevel
    ) {
        List<String> confirmations = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        // Midpoint of the micro range; with levels 110 and 100 it is 105.00000000.
        BigDecimal midpoint = brokenLevel.add(oppositeLevel)
                .divide(new BigDecimal("2"), 8, RoundingMode.HALF_UP);

        // For a buy with broken level 110 and midpoint 105, a close of 111 holds, and so does a
        // close of 107 after a high of 112, but a close of 104 does not. Sells mirror this below
        // the level.
        boolean structureHeld = side == SignalType.BUY
                ? confirmation.getClose().compareTo(brokenLevel) > 0
                || (confirmation.getHigh().compareTo(brokenLevel) > 0
                && confirmation.getClose().compareTo(midpoint) >= 0)
                : confirmation.getClose().compareTo(brokenLevel) < 0
                || (confirmation.getLow().compareTo(brokenLevel) < 0
                && confirmation.getClose().compareTo(midpoint) <= 0);
        addEvidence(structureHeld, "STRUCTURE_HELD", confirmations, missing);

        // Zero or missing breakout volume makes the check pass automatically, since there is
        // nothing to compare against.
        boolean volumePersisted = value(breakout.getVolume()).compareTo(BigDecimal.ZERO) <= 0
                || value(confirmation.getVolume()).compareTo(
                value(breakout.getVolume()).multiply(MIN_VOLUME_PERSISTENCE)
        ) >= 0;
        addEvidence(volumePersisted, "VOLUME_PERSISTENT", confirmations, missing);

        // Without diagnostics, acceleration is zero, which fails the check for both sides.
        BigDecimal acceleration = context.getEntryTimingDiagnostics() == null
                ? BigDecimal.ZERO
                : value(context.getEntryTimingDiagnostics().getEmaAcceleration());
        boolean emaAligned = side == SignalType.BUY
                ? acceleration.compareTo(BigDecimal.ZERO) > 0
                : acceleration.compareTo(BigDecimal.ZERO) < 0;
        addEvidence(emaAligned, "EMA_ACCELERATING", confirmations, missing);

        BigDecimal vwap = value(context.getVwap());
        // A missing or non-positive VWAP fails alignment and also disables the overextension check
        // below.
        boolean vwapAligned = vwap.compareTo(BigDecimal.ZERO) > 0
                && (side == SignalType.BUY
                ? confirmation.getClose().compareTo(vwap) >= 0
                : confirmation.getClose().compareTo(vwap) <= 0);
        addEvidence(vwapAligned, "VWAP_ALIGNED", confirmations, missing);

        BigDecimal range = confirmation.getHigh().subtract(confirmation.getLow()).abs();
        BigDecimal body = confirmation.getClose().subtract(confirmation.getOpen()).abs();
        boolean directionalBody = side == SignalType.BUY
                ? confirmation.getClose().compareTo(confirmation.getOpen()) > 0
                : confirmation.getClose().compareTo(confirmation.getOpen()) < 0;
        // A zero range, from a flat candle, fails instead of dividing by zero. Example: high 110,
        // low 100, open 101, close 104 gives body 3 over range 10 = 0.3, which passes for a buy.
        boolean validBody = directionalBody
                && range.compareTo(BigDecimal.ZERO) > 0
                && body.divide(range, 8, RoundingMode.HALF_UP).compareTo(MIN_BODY_SHARE) >= 0;
        addEvidence(validBody, "DIRECTIONAL_BODY", confirmations, missing);

        BigDecimal atr = value(context.getAtrPoints());
        // Example: ATR 2, VWAP 100 and close 107 put the close 7 away, beyond the limit of 6, so
        // the candle is extended.
        boolean extendedFromVwap = atr.compareTo(BigDecimal.ZERO) > 0
                && vwap.compareTo(BigDecimal.ZERO) > 0
                && confirmation.getClose().subtract(vwap).abs().compareTo(
                atr.multiply(MAX_DISTANCE_FROM_VWAP_ATR)
        ) > 0;

        return new ScoredEvidence(
                confirmations.size(),
                confirmations.contains("STRUCTURE_HELD"),
                extendedFromVwap,
                List.copyOf(confirmations),
                List.copyOf(missing)
        );
    }

    /**
     * Buy setups are invalidated by a close below the range low and sell setups by a close above
     * the range high; a close exactly on the level does not invalidate.
     */
    private boolean invalidatesRange(SignalType side, MarketData candle, BigDecimal oppositeLevel) {
        return side == SignalType.BUY
                ? candle.getClose().compareTo(oppositeLevel) < 0
                : candle.getClose().compareTo(oppositeLevel) > 0;
    }

    /**
     * A buy retest must trade down to or through the broken level yet close at or above the range
     * low; sells mirror this.
     */
    private boolean retestHeld(SignalType side, MarketData candle, BigDecimal brokenLevel, BigDecimal oppositeLevel) {
        return side == SignalType.BUY
                ? candle.getLow().compareTo(brokenLevel) <= 0
                && candle.getClose().compareTo(oppositeLevel) >= 0
                : candle.getHigh().compareTo(brokenLevel) >= 0
                && candle.getClose().compareTo(oppositeLevel) <= 0;
    }

    private void addEvidence(
            boolean met,
            String evidence,
            List<String> confirmations,
            List<String> missing
    ) {
        if (met) {
            confirmations.add(evidence);
        } else {
            missing.add(evidence);
        }
    }

    private BigDecimal value(BigDecimal value) { return value == null ? BigDecimal.ZERO : value; }

    /**
     * On allow, evidence lists the met confirmations and rejectionReason is null. On reject,
     * evidence lists what was missing, entryIndex is -1 and confirmationMode is null.
     */
    public record Decision(
            boolean allowed,
            int entryIndex,
            String confirmationMode,
            String rejectionReason,
            int score,
            List<String> evidence
    ) {
        private static Decision allow(
                int entryIndex,
                String mode,
                int score,
                List<String> evidence
        ) {
            return new Decision(true, entryIndex, mode, null, score, evidence);
        }

        /**
         * Early hard rejects pass score 0 and an empty list, since nothing was scored.
         */
        private static Decision reject(String reason, int score, List<String> missing) {
            return new Decision(false, -1, null, reason, score, missing);
        }
    }

    private record ScoredEvidence(
            int score,
            boolean structureHeld,
            boolean extendedFromVwap,
            List<String> confirmations,
            List<String> missing
    ) {
    }
}
