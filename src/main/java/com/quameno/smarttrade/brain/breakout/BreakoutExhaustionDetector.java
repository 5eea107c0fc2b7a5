/*
 * Adds fixed points for each piece of late-breakout evidence and maps the total to a state. The
 * evidence comes from the entry-timing diagnostics, the VWAP and ATR of the market context, and
 * the candle and order-book snapshot. Scores of 45 or more mean LAST_BREATH and set the exhausted
 * flag, 25 to 44 mean CAUTION, and lower is HEALTHY. The result record clamps the score to 100 and
 * keeps the reason codes in the order they were added.
 */
package com.quameno.smarttrade.brain.breakout;

import com.quameno.smarttrade.brain.context.EntryTimingDiagnostics;
import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.MarketContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Detects "last-breath" conditions where a breakout has already travelled away
 * from useful value and large opposing candle pressure begins to appear.
 *
 * <p>This detector is not a price-location filter. It does not
 * reject merely because price is above a range. Instead it scores
 * late-breakout failure evidence: late entry timing, wicks, rejection, small
 * directional body, extension from VWAP, climax volume, range expansion on
 * fading volume and opposing book pressure.</p>
 */
public class BreakoutExhaustionDetector {

    /**
     * Thresholds are inclusive: an opposite wick (30) plus opposing book pressure (15) gives
     * exactly 45 and so LAST_BREATH, while the wick alone is CAUTION.
     */
    private static final int LAST_BREATH_THRESHOLD = 45;
    private static final int CAUTION_THRESHOLD = 25;

    public BreakoutExhaustionResult detect(BreakoutDirection direction,
                                           MarketContext context,
                                           MarketMicrostructureSnapshot microstructure) {
        // Missing inputs or a NONE direction give the clear result rather than a partial score.
        if (direction == null || direction == BreakoutDirection.NONE || context == null || microstructure == null) {
            return BreakoutExhaustionResult.clear();
        }

        int score = 0;
        List<String> reasons = new ArrayList<>();
        EntryTimingDiagnostics diagnostics = context.getEntryTimingDiagnostics();
        // The timing phases are exclusive. EXHAUSTION alone scores 60 and already reaches
        // LAST_BREATH, while LATE_EXPANSION alone scores 25 and reaches CAUTION.
        if (diagnostics != null && diagnostics.getEntryTimingPhase() == EntryTimingPhase.EXHAUSTION) {
            score += 60;
            reasons.add("ENTRY_TIMING_ALREADY_EXHAUSTED");
        } else if (diagnostics != null && diagnostics.getEntryTimingPhase() == EntryTimingPhase.LATE_EXPANSION) {
            score += 25;
            reasons.add("LATE_EXPANSION");
        }

        // nonNegative turns null or negative ATR and VWAP into zero. The guard below skips the
        // extension test unless all three values are positive, which also keeps the division off a
        // zero ATR.
        BigDecimal atr = BreakoutMath.nonNegative(context.getAtrPoints());
        BigDecimal vwap = BreakoutMath.nonNegative(context.getVwap());
        BigDecimal referenceClose = microstructure.signalPrice();
        if (atr.compareTo(BigDecimal.ZERO) > 0 && vwap.compareTo(BigDecimal.ZERO) > 0 && referenceClose.compareTo(BigDecimal.ZERO) > 0) {
            // Measures distance from VWAP in ATRs, e.g. close 106, VWAP 100 and ATR 2 give 3.0,
            // which meets the limit.
            BigDecimal extensionAtr = BreakoutMath.divide(referenceClose.subtract(vwap).abs(), atr);
            if (extensionAtr.compareTo(new BigDecimal("3.0")) >= 0) {
                score += 25;
                reasons.add("EXTENDED_FROM_VWAP");
            }
        }

        if (microstructure.directionalWickRatio().compareTo(new BigDecimal("0.75")) >= 0) {
            score += 30;
            reasons.add("LARGE_OPPOSITE_WICK");
        }
        // The climax rule needs a volume ratio of at least 2.20 plus either a wick ratio of 0.55
        // or a close location below 0.55. It can stack with the 0.75 wick rule, so a large wick on
        // climax volume adds 70.
        if (microstructure.volumeRatio().compareTo(new BigDecimal("2.20")) >= 0
                && (microstructure.directionalWickRatio().compareTo(new BigDecimal("0.55")) >= 0
                || microstructure.directionalCloseLocation().compareTo(new BigDecimal("0.55")) < 0)) {
            score += 40;
            reasons.add("VOLUME_CLIMAX_REJECTION");
        }
        if (microstructure.directionalCloseLocation().compareTo(new BigDecimal("0.50")) < 0
                && microstructure.directionalBodyRatio().compareTo(new BigDecimal("0.30")) < 0) {
            score += 20;
            reasons.add("REJECTION_PRESSURE_HIGH");
        }
        // The climax rule needs a volume ratio of 2.20 or more and this one needs below 1, so the
        // two never fire together.
        if (microstructure.rangeExpansionRatio().compareTo(new BigDecimal("2.50")) >= 0
                && microstructure.volumeRatio().compareTo(BigDecimal.ONE) < 0) {
            score += 20;
            reasons.add("RANGE_EXPANDED_WITH_FADING_VOLUME");
        }
        // The book imbalance is only read when the snapshot reports the book as available.
        if (microstructure.orderBookAvailable() && opposedImbalance(direction, microstructure.orderBookImbalance())) {
            score += 15;
            reasons.add("ORDER_BOOK_OPPOSES_BREAKOUT");
        }

        BreakoutExhaustionState state = score >= LAST_BREATH_THRESHOLD
                ? BreakoutExhaustionState.LAST_BREATH
                : score >= CAUTION_THRESHOLD
                ? BreakoutExhaustionState.CAUTION
                : BreakoutExhaustionState.HEALTHY;
        return new BreakoutExhaustionResult(state == BreakoutExhaustionState.LAST_BREATH, score, state, reasons);
    }

    /**
     * A bullish breakout is opposed by an imbalance below -0.25; any other direction reaching
     * here, in practice BEARISH, is opposed by one above 0.25.
     */
    private boolean opposedImbalance(BreakoutDirection direction, BigDecimal imbalance) {
        return direction == BreakoutDirection.BULLISH
                ? imbalance.compareTo(new BigDecimal("-0.25")) < 0
                : imbalance.compareTo(new BigDecimal("0.25")) > 0;
    }
}
