/*
 * Decides whether a breakout signal at a given candle index is confirmed by the candles after it,
 * and at which index an entry may be taken. evaluate checks its inputs and takes the micro-range
 * high (BUY) or low (SELL) as the breakout level. It then dispatches on Mode either to a
 * candle-pattern check or to SoftConfirmationEvaluator. Each pattern check inspects one or two
 * candles after the signal, then passes the signal candle and the confirming candle to
 * BreakoutFalsePositiveClassifier. The BUY follow-through path also applies an EMA9 extension
 * test. An approving Decision's entry index is the candle after the last one inspected, and a
 * rejection's is -1.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class FollowThroughConfirmation {

    /**
     * Selects the confirmation pattern; any value not matched in evaluate, including
     * NEXT_CANDLE_CONFIRMATION and null, falls through to the next-candle check.
     */
    public enum Mode {
        NEXT_CANDLE_CONFIRMATION,
        FIRST_PULLBACK_RECLAIM,
        BUY_FOLLOW_THROUGH_OR_SHALLOW_RETEST,
        SELL_RETEST_REJECTION,
        BUY_SOFT_FOLLOW_THROUGH,
        SELL_SOFT_RETEST_CONFIRMATION
    }

    /**
     * Created once per instance and reused by every evaluation; pattern modes end with this
     * classifier, soft modes go to the evaluator below.
     */
    private final BreakoutFalsePositiveClassifier falsePositiveClassifier =
            new BreakoutFalsePositiveClassifier();
    private final SoftConfirmationEvaluator softConfirmationEvaluator =
            new SoftConfirmationEvaluator();

    /**
     * Uses a soft minimum score of 3; only the two soft modes read that value.
     */
    public Decision evaluate(
            SignalType side,
            MarketContext baseContext,
            List<MarketData> candles,
            int signalIndex,
            Mode mode
    ) {
        return evaluate(side, baseContext, candles, signalIndex, mode, 3);
    }

    public Decision evaluate(
            SignalType side,
            MarketContext baseContext,
            List<MarketData> candles,
            int signalIndex,
            Mode mode,
            int softMinimumScore
    ) {
        // NONE has no breakout level, so it is rejected before any candle index is touched.
        if (baseContext == null || candles == null || side == null || side == SignalType.NONE) {
            return Decision.reject("PROFILE_REJECT_FOLLOW_THROUGH_MISSING_CONTEXT");
        }

        // BUY must break above the micro-range high and SELL below the micro-range low.
        BigDecimal level = side == SignalType.BUY
                ? baseContext.getMicroRangeHigh()
                : baseContext.getMicroRangeLow();

        // A missing or non-positive bound rejects every mode, the soft ones included, even though
        // the soft evaluator never receives the level.
        if (level == null || level.compareTo(BigDecimal.ZERO) <= 0) {
            return Decision.reject("PROFILE_REJECT_FOLLOW_THROUGH_MICRO_RANGE_MISSING");
        }

        if (mode == Mode.FIRST_PULLBACK_RECLAIM) {
            return firstPullbackReclaim(side, baseContext, candles, signalIndex, level);
        }

        if (mode == Mode.BUY_FOLLOW_THROUGH_OR_SHALLOW_RETEST) {
            return buyFollowThroughOrShallowRetest(side, baseContext, candles, signalIndex, level);
        }

        if (mode == Mode.SELL_RETEST_REJECTION) {
            return sellRetestRejection(side, baseContext, candles, signalIndex, level);
        }

        // Soft modes are one-sided: a SELL signal with the BUY soft mode is rejected rather than
        // evaluated.
        if (mode == Mode.BUY_SOFT_FOLLOW_THROUGH) {
            if (side != SignalType.BUY) {
                return Decision.reject("PROFILE_REJECT_BUY_SOFT_CONFIRMATION_WRONG_SIDE");
            }

            return fromSoftDecision(softConfirmationEvaluator.evaluateBuy(
                    baseContext,
                    candles,
                    signalIndex,
                    softMinimumScore
            ));
        }

        if (mode == Mode.SELL_SOFT_RETEST_CONFIRMATION) {
            if (side != SignalType.SELL) {
                return Decision.reject("PROFILE_REJECT_SELL_SOFT_CONFIRMATION_WRONG_SIDE");
            }

            return fromSoftDecision(softConfirmationEvaluator.evaluateSell(
                    baseContext,
                    candles,
                    signalIndex,
                    softMinimumScore
            ));
        }

        return nextCandleConfirmation(side, baseContext, candles, signalIndex, level);
    }

    /**
     * Copies entry index and mode on approval, or only the rejection reason otherwise; the soft
     * score is not carried over.
     */
    private Decision fromSoftDecision(SoftConfirmationEvaluator.Decision decision) {
        return decision.allowed()
                ? Decision.allow(decision.entryIndex(), decision.confirmationMode())
                : Decision.reject(decision.rejectionReason());
    }

    /**
     * Needs the signal, the confirming candle and an entry candle after it, and enters at
     * signalIndex + 2.
     */
    private Decision nextCandleConfirmation(
            SignalType side,
            MarketContext baseContext,
            List<MarketData> candles,
            int signalIndex,
            BigDecimal level
    ) {
        // With 10 candles, a signal at index 7 can enter at 9, while a signal at 8 is rejected
        // because 10 >= 10.
        if (signalIndex + 2 >= candles.size()) {
            return Decision.reject("PROFILE_REJECT_FOLLOW_THROUGH_NO_ENTRY_CANDLE");
        }

        MarketData signalCandle = candles.get(signalIndex);
        MarketData confirmCandle = candles.get(signalIndex + 1);

        // The close must be strictly beyond the level; a close exactly on it counts as a return
        // into the range.
        if (!closesBeyond(side, confirmCandle, level)) {
            return Decision.reject("PROFILE_REJECT_FOLLOW_THROUGH_RETURNED_TO_RANGE");
        }

        // The false-positive check always compares the signal candle with the candle that
        // confirmed it, here the next one.
        BreakoutFalsePositiveClassifier.Decision fp = falsePositiveClassifier.evaluate(
                side,
                baseContext,
                signalCandle,
                confirmCandle
        );

        if (!fp.allowed()) {
            return Decision.reject(fp.rejectionReason());
        }

        return Decision.allow(signalIndex + 2, "FOLLOW_THROUGH_CONFIRMATION");
    }

    /**
     * Three candles must follow the signal: a pullback that touches the level and closes inside
     * the range, then a reclaim that closes beyond the level again, with entry at signalIndex + 3.
     */
    private Decision firstPullbackReclaim(
            SignalType side,
            MarketContext baseContext,
            List<MarketData> candles,
            int signalIndex,
            BigDecimal level
    ) {
        if (signalIndex + 3 >= candles.size()) {
            return Decision.reject("PROFILE_REJECT_PULLBACK_RECLAIM_NO_ENTRY_CANDLE");
        }

        MarketData signalCandle = candles.get(signalIndex);
        MarketData pullback = candles.get(signalIndex + 1);
        MarketData reclaim = candles.get(signalIndex + 2);

        // If this bound is null, pullbackHeldRange is false and the pattern always rejects.
        BigDecimal oppositeRangeBoundary = side == SignalType.BUY
                ? baseContext.getMicroRangeLow()
                : baseContext.getMicroRangeHigh();

        // Touching is inclusive: a BUY pullback whose low equals the level counts as a test.
        boolean pullbackTestedLevel = side == SignalType.BUY
                ? pullback.getLow().compareTo(level) <= 0
                : pullback.getHigh().compareTo(level) >= 0;

        boolean pullbackHeldRange = oppositeRangeBoundary != null
                && (side == SignalType.BUY
                ? pullback.getClose().compareTo(oppositeRangeBoundary) >= 0
                : pullback.getClose().compareTo(oppositeRangeBoundary) <= 0);

        boolean reclaimCloseBeyondLevel = closesBeyond(side, reclaim, level);

        if (!pullbackTestedLevel || !pullbackHeldRange || !reclaimCloseBeyondLevel) {
            return Decision.reject("PROFILE_REJECT_PULLBACK_RECLAIM_NOT_CONFIRMED");
        }

        // The reclaim candle, not the pullback, is classified against the signal candle.
        BreakoutFalsePositiveClassifier.Decision fp = falsePositiveClassifier.evaluate(
                side,
                baseContext,
                signalCandle,
                reclaim
        );

        if (!fp.allowed()) {
            return Decision.reject(fp.rejectionReason());
        }

        return Decision.allow(signalIndex + 3, "FIRST_PULLBACK_RECLAIM");
    }

    /**
     * Tries a direct follow-through first and falls back to a shallow retest whenever the direct
     * path fails its pattern or its validation.
     */
    private Decision buyFollowThroughOrShallowRetest(
            SignalType side,
            MarketContext baseContext,
            List<MarketData> candles,
            int signalIndex,
            BigDecimal level
    ) {
        if (side != SignalType.BUY) {
            return Decision.reject("PROFILE_REJECT_BUY_CONFIRMATION_WRONG_SIDE");
        }

        if (signalIndex + 2 >= candles.size()) {
            return Decision.reject("PROFILE_REJECT_BUY_CONFIRMATION_NO_ENTRY_CANDLE");
        }

        MarketData signalCandle = candles.get(signalIndex);
        MarketData confirmCandle = candles.get(signalIndex + 1);

        // Direct follow-through: the confirming candle closes above the level and its low stays at
        // or above it.
        boolean directFollowThrough =
                closesBeyond(side, confirmCandle, level)
                        && confirmCandle.getLow().compareTo(level) >= 0;

        if (directFollowThrough) {
            Decision directDecision = validateBuyConfirmation(
                    baseContext,
                    candles,
                    signalIndex + 1,
                    signalCandle,
                    confirmCandle,
                    signalIndex + 2,
                    "BUY_FOLLOW_THROUGH_CONFIRMATION"
            );

            // A rejected direct result is not returned, so the retest path below can still
            // approve.
            if (directDecision.allowed()) {
                return directDecision;
            }
        }

        // The retest needs one more candle, so a signal with exactly two candles after it is
        // rejected here if the direct path did not approve.
        if (signalIndex + 3 >= candles.size()) {
            return Decision.reject("PROFILE_REJECT_BUY_SHALLOW_RETEST_NO_ENTRY_CANDLE");
        }

        MarketData shallowPullback = confirmCandle;
        MarketData reclaim = candles.get(signalIndex + 2);

        // The pullback may dip to or through the level but must close at or above it. The two
        // paths overlap only when the low equals the level: with level 100, low 100 and close 101
        // the direct path applies, and if its validation rejects, the same candle qualifies here.
        boolean shallowTestHeldLevel =
                shallowPullback.getLow().compareTo(level) <= 0
                        && shallowPullback.getClose().compareTo(level) >= 0;

        boolean reclaimBeyondLevel = closesBeyond(side, reclaim, level);

        if (shallowTestHeldLevel && reclaimBeyondLevel) {
            return validateBuyConfirmation(
                    baseContext,
                    candles,
                    signalIndex + 2,
                    signalCandle,
                    reclaim,
                    signalIndex + 3,
                    "BUY_SHALLOW_RETEST_RECLAIM"
            );
        }

        return Decision.reject("PROFILE_REJECT_BUY_FOLLOW_THROUGH_OR_SHALLOW_RETEST_NOT_CONFIRMED");
    }

    /**
     * Runs the false-positive classifier first, then the EMA9 extension test at confirmationIndex;
     * callers pass the candle found at that index as confirmCandle.
     */
    private Decision validateBuyConfirmation(
            MarketContext baseContext,
            List<MarketData> candles,
            int confirmationIndex,
            MarketData signalCandle,
            MarketData confirmCandle,
            int entryIndex,
            String confirmationMode
    ) {
        BreakoutFalsePositiveClassifier.Decision fp = falsePositiveClassifier.evaluate(
                SignalType.BUY,
                baseContext,
                signalCandle,
                confirmCandle
        );

        if (!fp.allowed()) {
            return Decision.reject(fp.rejectionReason());
        }

        // Only BUY paths apply this extension test; the SELL and generic paths stop after the
        // classifier.
        if (isExtendedFromEma9(baseContext, candles, confirmationIndex)) {
            return Decision.reject("PROFILE_REJECT_FALSE_BREAKOUT_EXTENDED_FROM_EMA9");
        }

        return Decision.allow(entryIndex, confirmationMode);
    }

    /**
     * Here the level is the micro-range low, treated as broken support that price retests from
     * below before turning down again.
     */
    private Decision sellRetestRejection(
            SignalType side,
            MarketContext baseContext,
            List<MarketData> candles,
            int signalIndex,
            BigDecimal level
    ) {
        if (side != SignalType.SELL) {
            return Decision.reject("PROFILE_REJECT_SELL_RETEST_WRONG_SIDE");
        }

        if (signalIndex + 3 >= candles.size()) {
            return Decision.reject("PROFILE_REJECT_SELL_RETEST_NO_ENTRY_CANDLE");
        }

        MarketData signalCandle = candles.get(signalIndex);
        MarketData retest = candles.get(signalIndex + 1);
        MarketData rejection = candles.get(signalIndex + 2);

        // The retest must reach the level (high >= level) yet close at or below it, so support was
        // not reclaimed.
        boolean retestTestedBrokenSupportWithoutReclaim =
                retest.getHigh().compareTo(level) >= 0
                        && retest.getClose().compareTo(level) <= 0;

        // A close equal to the level is not enough; the rejection candle must close strictly below
        // it.
        boolean rejectionCloseBackBelow =
                rejection.getClose().compareTo(level) < 0;

        // The rejection candle must also have a bearish body; a doji with close equal to open
        // fails.
        boolean bearishRejection =
                rejection.getClose().compareTo(rejection.getOpen()) < 0;

        if (!retestTestedBrokenSupportWithoutReclaim || !rejectionCloseBackBelow || !bearishRejection) {
            return Decision.reject("PROFILE_REJECT_SELL_RETEST_REJECTION_NOT_CONFIRMED");
        }

        BreakoutFalsePositiveClassifier.Decision fp = falsePositiveClassifier.evaluate(
                side,
                baseContext,
                signalCandle,
                rejection
        );

        if (!fp.allowed()) {
            return Decision.reject(fp.rejectionReason());
        }

        return Decision.allow(signalIndex + 3, "SELL_RETEST_REJECTION");
    }

    /**
     * Recomputes a 9-period EMA from candle 0 up to index on every call, seeded with the first
     * close. The result counts as extended when the close lies more than 2 ATR from that EMA.
     */
    private boolean isExtendedFromEma9(
            MarketContext baseContext,
            List<MarketData> candles,
            int index
    ) {
        BigDecimal atr = baseContext.getAtrPoints();

        // A missing or non-positive ATR disables the test, so the confirmation passes.
        if (atr == null || atr.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }

        // alpha = 2 / (9 + 1) = 0.2; for example, an EMA of 100 and a close of 105 give 100 + 5 ×
        // 0.2 = 101.
        BigDecimal alpha = new BigDecimal("2.0")
                .divide(new BigDecimal("10"), 8, RoundingMode.HALF_UP);

        BigDecimal ema = candles.get(0).getClose();

        for (int i = 1; i <= index; i++) {
            ema = candles.get(i).getClose()
                    .subtract(ema)
                    .multiply(alpha)
                    .add(ema);
        }

        BigDecimal distance = candles.get(index).getClose().subtract(ema).abs();
        // The comparison is strict: with ATR 1.5 the limit is 3.0, so a distance of exactly 3.0
        // passes and 3.01 is extended.
        return distance.compareTo(atr.multiply(new BigDecimal("2.0"))) > 0;
    }

    /**
     * Strict comparison on the close only; wicks beyond the level do not count.
     */
    private boolean closesBeyond(SignalType side, MarketData candle, BigDecimal level) {
        return side == SignalType.BUY
                ? candle.getClose().compareTo(level) > 0
                : candle.getClose().compareTo(level) < 0;
    }

    /**
     * Approval carries entryIndex and confirmationMode with a null reason; rejection carries -1, a
     * null mode and the reason code.
     */
    public record Decision(
            boolean allowed,
            int entryIndex,
            String confirmationMode,
            String rejectionReason
    ) {
        static Decision allow(int entryIndex, String confirmationMode) {
            return new Decision(true, entryIndex, confirmationMode, null);
        }

        static Decision reject(String rejectionReason) {
            return new Decision(false, -1, null, rejectionReason);
        }
    }
}
