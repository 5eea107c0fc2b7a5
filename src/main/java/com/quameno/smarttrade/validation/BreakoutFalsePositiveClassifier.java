/*
 * Screens a momentum breakout before entry and returns the first failing reason. The checks run in
 * a fixed order: missing input, exhaustion phase, EMA acceleration against the side, fading
 * volume, weak confirmation body, rejection wick, and extension from VWAP. Null numbers become
 * zero through value, which switches off the checks that need a positive volume, ATR or VWAP.
 * Decision carries either allow with no reason or a reject reason code.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.EntryTimingDiagnostics;
import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Deterministic pre-entry classifier for momentum breakouts that often become false breaks.
 * The checks use only fields already available in MarketContext and the breakout and
 * confirmation candles passed in.
 */
public class BreakoutFalsePositiveClassifier {

    /**
     * The confirmation volume must be at least 55% of the breakout volume; with a breakout volume
     * of 1000, a confirmation below 550 is rejected.
     */
    private static final BigDecimal MIN_VOLUME_PERSISTENCE = new BigDecimal("0.55");
    /**
     * The minimum body-to-range share of the confirmation candle.
     */
    private static final BigDecimal MIN_BODY_SHARE = new BigDecimal("0.20");
    /**
     * The maximum rejection-wick-to-body ratio.
     */
    private static final BigDecimal MAX_REJECTION_WICK_TO_BODY = new BigDecimal("1.20");
    /**
     * The maximum distance of the close from VWAP, in ATR multiples.
     */
    private static final BigDecimal MAX_DISTANCE_FROM_VWAP_ATR = new BigDecimal("3.0");

    public Decision evaluate(SignalType side,
                             MarketContext context,
                             MarketData breakout,
                             MarketData confirmation) {
        if (side == null || context == null || breakout == null || confirmation == null) {
            return Decision.reject("PROFILE_REJECT_FALSE_BREAKOUT_MISSING_CONTEXT");
        }
        EntryTimingDiagnostics timing = context.getEntryTimingDiagnostics();
        if (timing != null && timing.getEntryTimingPhase() == EntryTimingPhase.EXHAUSTION) {
            return Decision.reject("PROFILE_REJECT_FALSE_BREAKOUT_EXHAUSTION");
        }

        // Without timing diagnostics the EMA check is skipped. With them, zero acceleration fails
        // both sides, and any side other than BUY is judged as a sell.
        BigDecimal emaAcceleration = timing == null ? BigDecimal.ZERO : value(timing.getEmaAcceleration());
        boolean emaAcceleratesWithTrade = side == SignalType.BUY
                ? emaAcceleration.compareTo(BigDecimal.ZERO) > 0
                : emaAcceleration.compareTo(BigDecimal.ZERO) < 0;
        if (timing != null && !emaAcceleratesWithTrade) {
            return Decision.reject("PROFILE_REJECT_FALSE_BREAKOUT_EMA_NOT_ACCELERATING");
        }

        BigDecimal breakoutVolume = value(breakout.getVolume());
        BigDecimal confirmationVolume = value(confirmation.getVolume());
        // A zero or missing breakout volume skips this check, because there is no base to compare
        // against.
        if (breakoutVolume.compareTo(BigDecimal.ZERO) > 0
                && confirmationVolume.compareTo(breakoutVolume.multiply(MIN_VOLUME_PERSISTENCE)) < 0) {
            return Decision.reject("PROFILE_REJECT_FALSE_BREAKOUT_VOLUME_FADED");
        }

        BigDecimal range = confirmation.getHigh().subtract(confirmation.getLow()).abs();
        BigDecimal body = confirmation.getClose().subtract(confirmation.getOpen()).abs();
        // A flat candle fails here, which also guards the division. For example, high 105, low
        // 100, open 101 and close 101.5 give body 0.5 over range 5, which is 0.1 and is rejected.
        if (range.compareTo(BigDecimal.ZERO) <= 0
                || body.divide(range, 8, RoundingMode.HALF_UP).compareTo(MIN_BODY_SHARE) < 0) {
            return Decision.reject("PROFILE_REJECT_FALSE_BREAKOUT_WEAK_CONFIRMATION_BODY");
        }

        // For a buy, the wick above the body top counts; for a sell, the wick below the body
        // bottom. Clamping at zero absorbs inconsistent candles. For example, open 100, close 104
        // and high 106 give wick 2 over body 4, which is 0.5 and passes.
        BigDecimal rejectionWick = side == SignalType.BUY
                ? confirmation.getHigh().subtract(confirmation.getOpen().max(confirmation.getClose())).max(BigDecimal.ZERO)
                : confirmation.getOpen().min(confirmation.getClose()).subtract(confirmation.getLow()).max(BigDecimal.ZERO);
        if (body.compareTo(BigDecimal.ZERO) > 0
                && rejectionWick.divide(body, 8, RoundingMode.HALF_UP).compareTo(MAX_REJECTION_WICK_TO_BODY) > 0) {
            return Decision.reject("PROFILE_REJECT_FALSE_BREAKOUT_REJECTION_WICK");
        }

        BigDecimal atr = value(context.getAtrPoints());
        BigDecimal vwap = value(context.getVwap());
        // Runs only when ATR and VWAP are both positive. With ATR 2 and VWAP 100, a close above
        // 106 or below 94 is rejected.
        if (atr.compareTo(BigDecimal.ZERO) > 0
                && vwap.compareTo(BigDecimal.ZERO) > 0
                && confirmation.getClose().subtract(vwap).abs().compareTo(atr.multiply(MAX_DISTANCE_FROM_VWAP_ATR)) > 0) {
            return Decision.reject("PROFILE_REJECT_FALSE_BREAKOUT_EXTENDED_FROM_VWAP");
        }
        return Decision.allow();
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    public record Decision(boolean allowed, String rejectionReason) {
        static Decision allow() { return new Decision(true, null); }
        static Decision reject(String reason) { return new Decision(false, reason); }
    }
}
