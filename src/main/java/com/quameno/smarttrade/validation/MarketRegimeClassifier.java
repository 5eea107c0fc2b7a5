/*
 * Labels the market regime around a fast-expansion retest diagnostic, using only candles up to its
 * follow-through index. classify builds structural contexts at that index and up to five candles
 * earlier, derives ATR and VWAP slopes, range compression and a liquidity-sweep tag, and takes
 * displacement, retest, cost and persistence measures from the diagnostic's causal efficiency.
 * label then tries ordered thresholds and records one reason. Missing input or context yields the
 * fixed UNKNOWN result from unknown().
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class MarketRegimeClassifier {

    private static final int SCALE = 8;
    /**
     * Floor for divisors, so a zero ATR never causes a division by zero.
     */
    private static final BigDecimal EPSILON = new BigDecimal("0.00000001");

    public MarketRegimeClassification classify(List<MarketData> candles,
                                                FastExpansionRetestDiagnostic diagnostic) {
        // The follow-through index must be at least 24 and inside the candle list; for example,
        // index 24 gives a previous context at max(21, 19) = 21.
        if (candles == null || diagnostic == null
                || diagnostic.followThroughCandleIndex() < 24
                || diagnostic.followThroughCandleIndex() >= candles.size()) {
            return unknown();
        }
        int index = diagnostic.followThroughCandleIndex();
        StructuralScalpContext current = StructuralScalpContext.from(candles, index);
        StructuralScalpContext previous = StructuralScalpContext.from(candles, Math.max(21, index - 5));
        if (current == null || previous == null) {
            return unknown();
        }
        BigDecimal atr = current.atr().max(EPSILON);
        // Relative ATR change; e.g. a previous ATR of 2.0 and a current one of 1.7 give -0.15,
        // which passes the -0.12 collapse threshold in label.
        BigDecimal atrSlope = ratio(current.atr().subtract(previous.atr()), previous.atr().max(EPSILON));
        // Signed so that a positive value means VWAP moved with the trade side, in ATR units; e.g.
        // a SELL with VWAP going from 100 to 99.9 and ATR 2 gives 0.05, which counts as
        // directional (above 0.03).
        BigDecimal vwapSlope = directional(diagnostic.side(), previous.vwap(), current.vwap())
                .divide(atr, SCALE, RoundingMode.HALF_UP);
        BigDecimal volumeAcceleration = current.volumeRatio();
        BigDecimal rangeCompression = rangeCompression(candles, index, atr);
        BigDecimal candleDisplacement = diagnostic.causalEfficiency().expansionVelocity();
        BigDecimal retestVelocity = diagnostic.causalEfficiency().retestReactionSpeed();
        BigDecimal costToExpansion = diagnostic.causalEfficiency().costToExpansionRatio();
        BigDecimal persistence = diagnostic.causalEfficiency().expansionPersistence();
        // retestCandleIndex must be a valid index into candles, since only the follow-through
        // index is bounds-checked above.
        String sweep = liquiditySweep(candles.get(diagnostic.retestCandleIndex()), diagnostic.side(), diagnostic.defendedLevel());
        // Filled by label with exactly one reason, then copied into the result as an unmodifiable
        // list.
        List<String> reasons = new ArrayList<>();
        MarketRegimeLabel label = label(diagnostic, current, atrSlope, vwapSlope, volumeAcceleration,
                rangeCompression, candleDisplacement, retestVelocity, persistence, reasons);
        return new MarketRegimeClassification(
                label,
                atrSlope,
                vwapSlope,
                volumeAcceleration,
                rangeCompression,
                candleDisplacement,
                sweep,
                retestVelocity,
                costToExpansion,
                persistence,
                List.copyOf(reasons),
                "Classification uses only candles closed through followThroughCandleIndex="
                        + diagnostic.followThroughCandleIndex()
                        + "; realized outcome fields are excluded from regime selection.");
    }

    /**
     * The first matching rule wins, so order matters: collapse is tested before dead market, and
     * choppy or range structure hides every later label unless strongExpansion holds. Mean
     * reversion is checked before expansion burst, so an extended move with VWAP against the side
     * never becomes a burst.
     */
    private MarketRegimeLabel label(FastExpansionRetestDiagnostic diagnostic,
                                    StructuralScalpContext context,
                                    BigDecimal atrSlope,
                                    BigDecimal vwapSlope,
                                    BigDecimal volumeAcceleration,
                                    BigDecimal rangeCompression,
                                    BigDecimal candleDisplacement,
                                    BigDecimal retestVelocity,
                                    BigDecimal persistence,
                                    List<String> reasons) {
        boolean weakVolume = volumeAcceleration.compareTo(new BigDecimal("0.80")) < 0;
        boolean lowDisplacement = candleDisplacement.compareTo(new BigDecimal("0.20")) < 0;
        boolean collapsedAtr = atrSlope.compareTo(new BigDecimal("-0.12")) <= 0;
        boolean flatAtr = atrSlope.abs().compareTo(new BigDecimal("0.05")) <= 0;
        boolean compressed = rangeCompression.compareTo(new BigDecimal("0.80")) <= 0;
        boolean directionalVwap = vwapSlope.compareTo(new BigDecimal("0.03")) > 0;
        // Needs all three at once; e.g. displacement 0.5, retest velocity 0.2 and volume 1.1
        // qualify, and with a VWAP slope of 0.04 they give EXPANSION_BURST unless an earlier rule
        // matched.
        boolean strongExpansion = candleDisplacement.compareTo(new BigDecimal("0.45")) >= 0
                && retestVelocity.compareTo(new BigDecimal("0.18")) >= 0
                && volumeAcceleration.compareTo(new BigDecimal("1.05")) >= 0;
        // Aligned only when a BUY meets an UPTREND or a SELL meets a DOWNTREND; every other regime
        // counts as not aligned.
        boolean trendAligned = diagnostic.side() == SignalType.BUY && context.regime() == StructuralScalpRegime.UPTREND
                || diagnostic.side() == SignalType.SELL && context.regime() == StructuralScalpRegime.DOWNTREND;

        if (collapsedAtr && weakVolume && lowDisplacement) {
            reasons.add("ATR_COLLAPSE_WITH_LOW_VOLUME_AND_WEAK_DISPLACEMENT");
            return MarketRegimeLabel.VOLATILITY_COLLAPSE;
        }
        if (flatAtr && weakVolume && lowDisplacement) {
            reasons.add("FLAT_ATR_LOW_VOLUME_LOW_DISPLACEMENT");
            return MarketRegimeLabel.DEAD_MARKET;
        }
        if ((context.regime() == StructuralScalpRegime.CHOPPY || context.regime() == StructuralScalpRegime.RANGE)
                && !strongExpansion) {
            reasons.add("STRUCTURAL_CHOP_OR_RANGE_WITHOUT_EXPANSION");
            return MarketRegimeLabel.CHOPPY;
        }
        // Price more than 1.80 ATR from the mean, with VWAP moving against the trade side.
        if (context.distanceFromMeanAtr().compareTo(new BigDecimal("1.80")) > 0
                && vwapSlope.compareTo(BigDecimal.ZERO) < 0) {
            reasons.add("EXTENDED_FROM_MEAN_WITH_VWAP_AGAINST_BREAKOUT");
            return MarketRegimeLabel.MEAN_REVERSION;
        }
        if (strongExpansion && directionalVwap) {
            reasons.add("HIGH_DISPLACEMENT_VOLUME_AND_DIRECTIONAL_VWAP");
            return MarketRegimeLabel.EXPANSION_BURST;
        }
        if (trendAligned && directionalVwap && persistence.compareTo(new BigDecimal("0.66")) >= 0
                && candleDisplacement.compareTo(new BigDecimal("0.25")) >= 0) {
            reasons.add("TREND_ALIGNED_EXPANSION_WITH_PERSISTENCE");
            return MarketRegimeLabel.TREND_EXPANSION;
        }
        if (compressed) {
            reasons.add("RANGE_COMPRESSION_WITHOUT_CONFIRMED_EXPANSION");
            return MarketRegimeLabel.COMPRESSED;
        }
        reasons.add("NO_DIAGNOSTIC_REGIME_THRESHOLD_MATCHED");
        return MarketRegimeLabel.UNKNOWN;
    }

    /**
     * Averages the high-low range of up to six candles ending at index and divides by ATR; e.g. an
     * average range of 1.5 with ATR 2 gives 0.75, which label treats as compressed (at most 0.80).
     * Because start never exceeds index, count is at least 1.
     */
    private BigDecimal rangeCompression(List<MarketData> candles, int index, BigDecimal atr) {
        int start = Math.max(0, index - 5);
        BigDecimal sum = BigDecimal.ZERO;
        int count = 0;
        for (int i = start; i <= index; i++) {
            sum = sum.add(candles.get(i).getHigh().subtract(candles.get(i).getLow()).abs());
            count++;
        }
        return count == 0 ? zero() : sum.divide(BigDecimal.valueOf(count), SCALE, RoundingMode.HALF_UP)
                .divide(atr.max(EPSILON), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * For a BUY the retest sweeps when its low is below the level and defends when it closes at or
     * above it; a SELL mirrors this. An undefended close returns FAILED_DEFENSE whether or not it
     * swept, and a defended close without a sweep returns NO_SWEEP.
     */
    private String liquiditySweep(MarketData retest, SignalType side, BigDecimal level) {
        boolean swept = side == SignalType.BUY
                ? retest.getLow().compareTo(level) < 0
                : retest.getHigh().compareTo(level) > 0;
        boolean defended = side == SignalType.BUY
                ? retest.getClose().compareTo(level) >= 0
                : retest.getClose().compareTo(level) <= 0;
        if (swept && defended) {
            return "DEFENDED_SWEEP";
        }
        if (!defended) {
            return "FAILED_DEFENSE";
        }
        return "NO_SWEEP";
    }

    private BigDecimal directional(SignalType side, BigDecimal start, BigDecimal end) {
        return side == SignalType.BUY ? end.subtract(start) : start.subtract(end);
    }

    /**
     * A null, zero or negative denominator returns zero instead of dividing.
     */
    private BigDecimal ratio(BigDecimal numerator, BigDecimal denominator) {
        return denominator == null || denominator.compareTo(BigDecimal.ZERO) <= 0
                ? zero() : numerator.divide(denominator, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Zeros and the UNKNOWN label mark a candidate whose context could not be built.
     */
    private MarketRegimeClassification unknown() {
        return new MarketRegimeClassification(MarketRegimeLabel.UNKNOWN, zero(), zero(), zero(), zero(), zero(),
                "UNKNOWN", zero(), zero(), zero(), List.of("INSUFFICIENT_CAUSAL_CONTEXT"),
                "Classification unavailable because closed-candle context was incomplete.");
    }

    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }
}
