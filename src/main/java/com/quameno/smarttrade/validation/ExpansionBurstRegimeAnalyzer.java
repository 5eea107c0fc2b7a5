/*
 * Scores one candle for a directional expansion burst by comparing it with the structural context
 * of the two candles before it. analyze builds StructuralScalpContext at index-2, index-1 and
 * index. It scales volume by the previous average volume, and scales range, body size and VWAP
 * slope change by the previous ATR. Each scaled value is checked against a fixed threshold, and
 * the number of passed checks picks the regime. The raw ratios and the per-check flags are
 * returned too, so a caller can see which check failed.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class ExpansionBurstRegimeAnalyzer {

    private static final int SCALE = 8;

    public ExpansionBurst analyze(List<MarketData> candles, int index, SignalType side) {
        StructuralScalpContext previous = StructuralScalpContext.from(candles, index - 1);
        StructuralScalpContext current = StructuralScalpContext.from(candles, index);
        StructuralScalpContext older = StructuralScalpContext.from(candles, index - 2);
        // All three contexts are needed for the slope and acceleration terms; if
        // StructuralScalpContext.from yields null for any of them, the all-zero DORMANT_EXPANSION
        // result is returned.
        if (previous == null || current == null || older == null) {
            return ExpansionBurst.empty();
        }
        // The previous candle's ATR is floored at 1e-8 because the VWAP slopes below divide by it
        // directly, without the zero guard that ratio() applies.
        BigDecimal atr = previous.atr().max(new BigDecimal("0.00000001"));
        MarketData candle = candles.get(index);
        BigDecimal volumeDelta = ratio(candle.getVolume(), previous.averageVolume());
        BigDecimal rangeExpansion = ratio(range(candle), atr);
        BigDecimal displacement = ratio(candle.getClose().subtract(candle.getOpen()).abs(), atr);
        // Both slopes are measured in the trade's direction, so rising VWAP counts positive for
        // BUY and falling VWAP counts positive for any other side. Example: BUY, ATR 2, VWAP 100
        // then 100.1 then 100.3 gives slopes 0.05 and 0.1 and an acceleration of 0.05, which
        // passes the 0.02 check.
        BigDecimal vwapSlope = directional(side, previous.vwap(), current.vwap()).divide(atr, SCALE, RoundingMode.HALF_UP);
        BigDecimal previousVwapSlope = directional(side, older.vwap(), previous.vwap()).divide(atr, SCALE, RoundingMode.HALF_UP);
        BigDecimal vwapAcceleration = vwapSlope.subtract(previousVwapSlope).setScale(SCALE, RoundingMode.HALF_UP);
        // Every threshold is inclusive: volume at least 1.35 times the previous average, range at
        // least 1.15 ATR, acceleration at least 0.02 ATR and body at least 0.45 ATR.
        boolean volume = volumeDelta.compareTo(new BigDecimal("1.35")) >= 0;
        boolean range = rangeExpansion.compareTo(new BigDecimal("1.15")) >= 0;
        boolean acceleration = vwapAcceleration.compareTo(new BigDecimal("0.02")) >= 0;
        boolean displacementCandle = displacement.compareTo(new BigDecimal("0.45")) >= 0;
        int passed = (volume ? 1 : 0) + (range ? 1 : 0) + (acceleration ? 1 : 0) + (displacementCandle ? 1 : 0);
        // Four passes give EXPANSION_BURST, two or three give PARTIAL_BURST, and zero or one give
        // DORMANT_EXPANSION. Example: if only volume and range pass, passed is 2 and the regime is
        // PARTIAL_BURST.
        Regime regime = passed == 4 ? Regime.EXPANSION_BURST : passed >= 2 ? Regime.PARTIAL_BURST : Regime.DORMANT_EXPANSION;
        return new ExpansionBurst(regime, volumeDelta, rangeExpansion, vwapAcceleration, displacement, volume, range, acceleration, displacementCandle, passed);
    }

    private BigDecimal directional(SignalType side, BigDecimal start, BigDecimal end) {
        return side == SignalType.BUY ? end.subtract(start) : start.subtract(end);
    }

    private BigDecimal range(MarketData candle) {
        return candle.getHigh().subtract(candle.getLow()).abs();
    }

    /**
     * Returns zero at scale 8 for a null, zero or negative denominator instead of throwing, so a
     * missing average volume simply fails the volume check.
     */
    private BigDecimal ratio(BigDecimal numerator, BigDecimal denominator) {
        return denominator == null || denominator.compareTo(BigDecimal.ZERO) <= 0
                ? zero()
                : numerator.divide(denominator, SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    public enum Regime { EXPANSION_BURST, PARTIAL_BURST, DORMANT_EXPANSION }

    public record ExpansionBurst(
            Regime regime,
            BigDecimal volumeDeltaRatio,
            BigDecimal rangeExpansionAtr,
            BigDecimal vwapSlopeAccelerationAtr,
            BigDecimal displacementBodyAtr,
            boolean volumeBurst,
            boolean rangeExpanded,
            boolean vwapSlopeAccelerating,
            boolean displacementCandle,
            int passedComponents) {
        /**
         * Neutral result with every metric zero at scale 8 and no component passed, used when the
         * context history is incomplete.
         */
        static ExpansionBurst empty() {
            BigDecimal zero = BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
            return new ExpansionBurst(Regime.DORMANT_EXPANSION, zero, zero, zero, zero, false, false, false, false, 0);
        }
    }
}
