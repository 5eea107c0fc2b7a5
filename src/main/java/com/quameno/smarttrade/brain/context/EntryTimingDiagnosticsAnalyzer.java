/*
 * Works out how far along a breakout the latest closed candle sits and packs the results into an
 * EntryTimingDiagnostics. analyze first rejects short input. It then derives a breakout age from
 * closes that leave a short micro range, and compression and expansion ages by comparing each
 * candle's range percentage with a median. Pullback and continuation come from the breakout candle
 * and the candles after it, and EMA and volume acceleration from the last four candles. Three
 * separate first-match ladders turn these flags and ages into a mode, a phase, a reason and a
 * window label. Entry-window state, age and late-entry risk pass through from the partial
 * MarketContext, with defaults when absent.
 */
package com.quameno.smarttrade.brain.context;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class EntryTimingDiagnosticsAnalyzer {

    /**
     * Scales fractional ratios to percentages in rangePct and emaAcceleration.
     */
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    public EntryTimingDiagnostics analyze(
            List<MarketData> closedCandles,
            IndicatorResult indicators,
            AgentConfig config,
            MarketContext partialContext
    ) {
        // Eight closed candles is the minimum, and indicators must be present; otherwise a
        // no-setup result returns before the config is read.
        if (closedCandles == null || closedCandles.size() < 8 || indicators == null) {
            return EntryTimingDiagnostics.noSetup("PRE_BREAKOUT_NOT_READY insufficient candles");
        }

        AgentConfig effectiveConfig = config == null ? AgentConfig.defaultConfig() : config;
        int latestIndex = closedCandles.size() - 1;
        MarketData latest = closedCandles.get(latestIndex);
        // The micro range is floored at two candles, so a breakout always has to clear at least
        // two prior highs or lows.
        int microLookback = Math.max(2, effectiveConfig.getExpansionEdgeMicroRangeLookback());
        int breakoutAge = findBreakoutAge(closedCandles, microLookback);
        boolean breakoutDetected = breakoutAge >= 0;
        // The flag needs at least two consecutive compressed candles ending at the latest one.
        boolean compressionDetected = compressionAge(closedCandles, effectiveConfig) >= 2;
        int compressionAge = compressionAge(closedCandles, effectiveConfig);
        int expansionAge = expansionAge(closedCandles, effectiveConfig);
        // The pullback check runs only after a breakout; pullbackAfterBreakout also rejects ages 0
        // and above 8, so a same-candle breakout never has a pullback.
        boolean pullbackDetected = breakoutDetected && pullbackAfterBreakout(closedCandles, breakoutAge);
        // continuationAfterPullback repeats the pullback check itself before looking at the last
        // two candles.
        boolean continuationDetected = pullbackDetected && continuationAfterPullback(closedCandles, breakoutAge);
        BigDecimal emaAcceleration = emaAcceleration(closedCandles, indicators);
        BigDecimal volumeAcceleration = volumeAcceleration(closedCandles);
        // The range expands when the latest candle's range percentage is at least the median of
        // the earlier candles, meaning a ratio of 1.0000 or more.
        boolean rangeExpanding = rangeExpansionRatio(closedCandles, effectiveConfig).compareTo(BigDecimal.ONE) >= 0;
        // Volume must strictly exceed the earlier two-candle average, so a ratio of exactly 1.0000
        // counts as not accelerating.
        boolean volumeAccelerating = volumeAcceleration.compareTo(BigDecimal.ONE) > 0;
        boolean emaAccelerating = emaAcceleration.compareTo(BigDecimal.ZERO) > 0;
        // Falls back to NONE when there is no context or it carries no window state.
        EntryWindowState entryWindowState = partialContext == null || partialContext.getEntryWindowState() == null
                ? EntryWindowState.NONE
                : partialContext.getEntryWindowState();
        // -1 marks a missing context; otherwise the context's own age passes through unchanged.
        int entryWindowAge = partialContext == null ? -1 : partialContext.getEntryWindowAge();
        // A missing risk defaults to 1.0000.
        BigDecimal lateEntryRisk = partialContext == null || partialContext.getLateEntryRisk() == null
                ? BigDecimal.ONE.setScale(4)
                : partialContext.getLateEntryRisk();
        EntryTimingMode mode = timingMode(breakoutDetected, pullbackDetected, continuationDetected);
        EntryTimingPhase phase = timingPhase(breakoutAge, expansionAge, latest, closedCandles, effectiveConfig);
        String reason = timingReason(breakoutDetected, rangeExpanding, volumeAccelerating, emaAccelerating, pullbackDetected, continuationDetected, phase);
        EntryWindowDiagnostic entryWindowDiagnostic = entryWindowDiagnostic(
                breakoutDetected,
                rangeExpanding,
                volumeAccelerating,
                emaAccelerating,
                pullbackDetected,
                continuationDetected,
                phase
        );
        // Without a breakout the latest candle stands in for the breakout candle.
        int breakCandleIndex = breakoutAge < 0 ? latestIndex : latestIndex - breakoutAge;
        // The index is clamped into the list. With 10 candles and breakoutAge 3 it is 6; with no
        // breakout it is 9.
        MarketData breakoutCandle = closedCandles.get(Math.max(0, Math.min(latestIndex, breakCandleIndex)));

        // microRangeBreakAge and candlesSinceBreakout both carry the same breakoutAge value,
        // including -1 when there was no breakout.
        return EntryTimingDiagnostics.builder()
                .entryWindowState(entryWindowState)
                .entryWindowAge(entryWindowAge)
                .breakoutAge(breakoutAge)
                .compressionAge(compressionAge)
                .expansionAge(expansionAge)
                .lateEntryRisk(lateEntryRisk)
                .entryTimingPhase(phase)
                .entryTimingMode(mode)
                .timingReason(reason)
                .microRangeBreakAge(breakoutAge)
                .candlesSinceBreakout(breakoutAge)
                .breakoutCandleBodyPct(bodyPct(breakoutCandle))
                .breakoutClosePositionPct(closePositionPct(breakoutCandle))
                .pullbackOccurredAfterBreakout(pullbackDetected)
                .emaAcceleration(emaAcceleration)
                .volumeAcceleration(volumeAcceleration)
                .compressionDetected(compressionDetected)
                .breakoutDetected(breakoutDetected)
                .pullbackDetected(pullbackDetected)
                .continuationDetected(continuationDetected)
                .entryWindowDiagnostic(entryWindowDiagnostic)
                .build();
    }

    /**
     * The rules are checked in order and the first match wins, so exhaustion overrides
     * continuation and pullback. Every structural label needs rangeExpanding. A breakout with
     * volume acceleration but no range expansion therefore ends as UNCLASSIFIED_BUT_STRUCTURAL. A
     * breakout with no expansion or acceleration of any kind ends as NO_SETUP_TRUE.
     */
    private EntryWindowDiagnostic entryWindowDiagnostic(
            boolean breakoutDetected,
            boolean rangeExpanding,
            boolean volumeAccelerating,
            boolean emaAccelerating,
            boolean pullbackDetected,
            boolean continuationDetected,
            EntryTimingPhase phase
    ) {
        if (!breakoutDetected) {
            return EntryWindowDiagnostic.NO_SETUP_TRUE;
        }
        if (phase == EntryTimingPhase.EXHAUSTION) {
            return EntryWindowDiagnostic.EXHAUSTION_RISK;
        }
        if (continuationDetected && rangeExpanding && (volumeAccelerating || emaAccelerating)) {
            return EntryWindowDiagnostic.STRUCTURAL_CONTINUATION;
        }
        if (pullbackDetected && rangeExpanding) {
            return EntryWindowDiagnostic.STRUCTURAL_PULLBACK;
        }
        if (phase == EntryTimingPhase.BREAKOUT_CONFIRMATION && rangeExpanding) {
            return EntryWindowDiagnostic.STRUCTURAL_BREAKOUT;
        }
        if (!rangeExpanding && !volumeAccelerating && !emaAccelerating) {
            return EntryWindowDiagnostic.NO_SETUP_TRUE;
        }
        return EntryWindowDiagnostic.UNCLASSIFIED_BUT_STRUCTURAL;
    }

    /**
     * Continuation outranks pullback, which outranks a plain breakout. BREAKOUT_IMMEDIATE is
     * returned only when no breakout was detected.
     */
    private EntryTimingMode timingMode(boolean breakoutDetected, boolean pullbackDetected, boolean continuationDetected) {
        if (continuationDetected) {
            return EntryTimingMode.CONTINUATION_AFTER_PULLBACK;
        }
        if (pullbackDetected) {
            return EntryTimingMode.FIRST_PULLBACK_AFTER_BREAKOUT;
        }
        return breakoutDetected ? EntryTimingMode.BREAKOUT_CLOSE_CONFIRMATION : EntryTimingMode.BREAKOUT_IMMEDIATE;
    }

    /**
     * With no breakout, the latest close decides between PRE_BREAKOUT and NO_SETUP. Exhaustion is
     * tested before age, so an exhaustion-shaped latest candle overrides every age bucket. Age 0
     * is confirmation and ages 1 to 3 are early expansion. Late expansion needs both ages above 6:
     * breakoutAge 9 with expansionAge 2 gives MID_EXPANSION.
     */
    private EntryTimingPhase timingPhase(
            int breakoutAge,
            int expansionAge,
            MarketData latest,
            List<MarketData> candles,
            AgentConfig config
    ) {
        if (breakoutAge < 0) {
            return nearMicroRange(candles, config) ? EntryTimingPhase.PRE_BREAKOUT : EntryTimingPhase.NO_SETUP;
        }
        if (isExhaustion(latest)) {
            return EntryTimingPhase.EXHAUSTION;
        }
        if (breakoutAge == 0) {
            return EntryTimingPhase.BREAKOUT_CONFIRMATION;
        }
        if (breakoutAge <= 3) {
            return EntryTimingPhase.EARLY_EXPANSION;
        }
        if (breakoutAge > 6 && expansionAge > 6) {
            return EntryTimingPhase.LATE_EXPANSION;
        }
        return EntryTimingPhase.MID_EXPANSION;
    }

    /**
     * Returns the first gate that fails, in the order breakout, range, volume, EMA. An exhausted
     * or late setup that also lacks volume acceleration therefore reports VOLUME_NOT_ACCELERATING,
     * not its phase.
     */
    private String timingReason(
            boolean breakoutDetected,
            boolean rangeExpanding,
            boolean volumeAccelerating,
            boolean emaAccelerating,
            boolean pullbackDetected,
            boolean continuationDetected,
            EntryTimingPhase phase
    ) {
        if (!breakoutDetected) {
            return "PRE_BREAKOUT_NOT_READY MICRO_RANGE_NOT_BROKEN";
        }
        if (!rangeExpanding) {
            return "RANGE_NOT_EXPANDING";
        }
        if (!volumeAccelerating) {
            return "VOLUME_NOT_ACCELERATING";
        }
        if (!emaAccelerating) {
            return "EMA_NOT_ACCELERATING";
        }
        if (phase == EntryTimingPhase.EXHAUSTION) {
            return "ENTERED_ON_EXHAUSTION_CANDLE";
        }
        if (phase == EntryTimingPhase.LATE_EXPANSION) {
            return "LATE_BREAKOUT_ENTRY ENTRY_AFTER_MFE_ALREADY_SPENT";
        }
        if (continuationDetected) {
            return "CONTINUATION_CONFIRMED";
        }
        if (pullbackDetected) {
            return "FIRST_PULLBACK_CONFIRMED";
        }
        return "BREAKOUT_CONFIRMED";
    }

    /**
     * Number of candles back to the most recent close outside the preceding micro range, or -1 if none.
     */
    private int findBreakoutAge(List<MarketData> candles, int microLookback) {
        // The cap is the smaller of 12 and the number of candles that have a full micro window
        // behind them. For 10 candles with lookback 3 it is min(12, 6) = 6, so the oldest candle
        // checked is at index 3, with window 0 to 2.
        int maxAge = Math.min(12, candles.size() - microLookback - 1);
        for (int age = 0; age <= maxAge; age++) {
            int index = candles.size() - 1 - age;
            if (index - microLookback < 0) {
                break;
            }
            MarketData candle = candles.get(index);
            // subList excludes the candle being tested, so the window is the lookback candles just
            // before it.
            List<MarketData> micro = candles.subList(index - microLookback, index);
            BigDecimal high = micro.stream().map(MarketData::getHigh).max(BigDecimal::compareTo).orElse(candle.getHigh());
            BigDecimal low = micro.stream().map(MarketData::getLow).min(BigDecimal::compareTo).orElse(candle.getLow());
            // A close strictly beyond the window's high or low counts in either direction.
            // Scanning from age 0 upward returns the most recent such candle.
            if (candle.getClose().compareTo(high) > 0 || candle.getClose().compareTo(low) < 0) {
                return age;
            }
        }
        return -1;
    }

    // True when the latest close sits within a quarter of the micro range from either edge.
    private boolean nearMicroRange(List<MarketData> candles, AgentConfig config) {
        int latestIndex = candles.size() - 1;
        int lookback = Math.max(2, config.getExpansionEdgeMicroRangeLookback());
        if (latestIndex - lookback < 0) {
            return false;
        }
        MarketData latest = candles.get(latestIndex);
        List<MarketData> micro = candles.subList(latestIndex - lookback, latestIndex);
        BigDecimal high = micro.stream().map(MarketData::getHigh).max(BigDecimal::compareTo).orElse(latest.getHigh());
        BigDecimal low = micro.stream().map(MarketData::getLow).min(BigDecimal::compareTo).orElse(latest.getLow());
        BigDecimal distanceToHigh = high.subtract(latest.getClose()).abs();
        BigDecimal distanceToLow = latest.getClose().subtract(low).abs();
        // The range is floored at 1e-8 so a flat window does not divide by zero.
        BigDecimal range = high.subtract(low).abs().max(new BigDecimal("0.00000001"));
        // The test is the nearer edge distance over the range, at most 0.25. For high 110, low 100
        // and close 102, that is min(8, 2) / 10 = 0.2, so it is true.
        return distanceToHigh.min(distanceToLow).divide(range, 4, RoundingMode.HALF_UP)
                .compareTo(new BigDecimal("0.25")) <= 0;
    }

    /**
     * Counts consecutive candles, from the latest backward, whose range percentage is at most 80%
     * of the median. The latest candle is counted, although the median excludes it. The median
     * lookback is floored at 5. A zero median lets only zero-range candles count.
     */
    private int compressionAge(List<MarketData> candles, AgentConfig config) {
        BigDecimal median = medianRangePct(candles, Math.max(5, config.getExpansionEdgeRangeMedianLookback()));
        int age = 0;
        for (int i = candles.size() - 1; i >= 0; i--) {
            BigDecimal range = rangePct(candles.get(i));
            if (range.compareTo(median.multiply(new BigDecimal("0.80"))) > 0) {
                break;
            }
            age++;
        }
        return age;
    }

    /**
     * Counts consecutive candles, from the latest backward, whose range percentage is at least the
     * median. It returns -1 instead of 0 when the latest candle is below the median.
     */
    private int expansionAge(List<MarketData> candles, AgentConfig config) {
        BigDecimal median = medianRangePct(candles, Math.max(5, config.getExpansionEdgeRangeMedianLookback()));
        int age = 0;
        for (int i = candles.size() - 1; i >= 0; i--) {
            if (rangePct(candles.get(i)).compareTo(median) < 0) {
                break;
            }
            age++;
        }
        return age == 0 ? -1 : age;
    }

    private boolean pullbackAfterBreakout(List<MarketData> candles, int breakoutAge) {
        // Only breakouts 1 to 8 candles old are considered; age 0 has no later candle to pull
        // back.
        if (breakoutAge <= 0 || breakoutAge > 8) {
            return false;
        }
        int breakoutIndex = candles.size() - 1 - breakoutAge;
        MarketData breakout = candles.get(breakoutIndex);
        // Direction comes from the breakout candle's body, not from which edge it broke; a candle
        // with close equal to open counts as bullish.
        boolean bullish = breakout.getClose().compareTo(breakout.getOpen()) >= 0;
        for (int i = breakoutIndex + 1; i < candles.size(); i++) {
            MarketData candle = candles.get(i);
            // A bullish pullback is a later candle dipping below the breakout close while still
            // closing above the breakout low. The bearish case mirrors it with high and close.
            if (bullish && candle.getLow().compareTo(breakout.getClose()) < 0 && candle.getClose().compareTo(breakout.getLow()) > 0) {
                return true;
            }
            if (!bullish && candle.getHigh().compareTo(breakout.getClose()) > 0 && candle.getClose().compareTo(breakout.getHigh()) < 0) {
                return true;
            }
        }
        return false;
    }

    private boolean continuationAfterPullback(List<MarketData> candles, int breakoutAge) {
        if (!pullbackAfterBreakout(candles, breakoutAge)) {
            return false;
        }
        MarketData latest = candles.get(candles.size() - 1);
        MarketData previous = candles.get(candles.size() - 2);
        // Continuation means the latest close breaks past the previous candle's high or low, in
        // either direction, whatever the breakout's direction.
        return latest.getClose().compareTo(previous.getHigh()) > 0 || latest.getClose().compareTo(previous.getLow()) < 0;
    }

    // Large-bodied candle closing at an extreme of its range.
    private boolean isExhaustion(MarketData candle) {
        // Both measures are fractions from 0 to 1. For open 100, close 109.5, high 110 and low
        // 100, body is 0.95 and close position is 0.95, so the candle counts as exhaustion; a
        // close at 109 gives 0.90 and does not.
        return bodyPct(candle).compareTo(new BigDecimal("0.75")) >= 0
                && (closePositionPct(candle).compareTo(new BigDecimal("0.92")) >= 0
                || closePositionPct(candle).compareTo(new BigDecimal("0.08")) <= 0);
    }

    private BigDecimal emaAcceleration(List<MarketData> candles, IndicatorResult indicators) {
        // The EMA value only gates the calculation; the result uses closes alone.
        if (candles.size() < 4 || indicators.getEmaFast() == null) {
            return BigDecimal.ZERO.setScale(4);
        }
        // Each slope is a two-candle close change. For closes 100, 101, 102 and 105, previous = 2
        // and current = 4, so the result is (4 − 2) / 105 × 100 = 1.9048.
        BigDecimal previousSlope = candles.get(candles.size() - 2).getClose().subtract(candles.get(candles.size() - 4).getClose());
        BigDecimal currentSlope = candles.get(candles.size() - 1).getClose().subtract(candles.get(candles.size() - 3).getClose());
        return currentSlope.subtract(previousSlope)
                .divide(candles.get(candles.size() - 1).getClose().abs().max(BigDecimal.ONE), 8, RoundingMode.HALF_UP)
                .multiply(HUNDRED)
                .setScale(4, RoundingMode.HALF_UP);
    }

    // Average volume of the last two candles relative to the two before them.
    private BigDecimal volumeAcceleration(List<MarketData> candles) {
        // Returns a neutral 1.0000 when there are not four candles to compare.
        if (candles.size() < 4) {
            return BigDecimal.ONE.setScale(4);
        }
        BigDecimal recent = candles.subList(candles.size() - 2, candles.size()).stream()
                .map(MarketData::getVolume)
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(new BigDecimal("2"), 8, RoundingMode.HALF_UP);
        BigDecimal previous = candles.subList(candles.size() - 4, candles.size() - 2).stream()
                .map(MarketData::getVolume)
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(new BigDecimal("2"), 8, RoundingMode.HALF_UP);
        // The divisor is floored at 1e-8, so zero earlier volume gives a very large ratio. Recent
        // average 150 against earlier 100 gives 1.5000.
        return recent.divide(previous.abs().max(new BigDecimal("0.00000001")), 4, RoundingMode.HALF_UP);
    }

    /**
     * Latest range percentage over the median, with the divisor floored at 1e-8. A zero median
     * makes any nonzero latest range a huge ratio.
     */
    private BigDecimal rangeExpansionRatio(List<MarketData> candles, AgentConfig config) {
        return rangePct(candles.get(candles.size() - 1))
                .divide(medianRangePct(candles, Math.max(5, config.getExpansionEdgeRangeMedianLookback())).abs().max(new BigDecimal("0.00000001")), 4, RoundingMode.HALF_UP);
    }

    // Median range percentage over the candles before the latest one.
    private BigDecimal medianRangePct(List<MarketData> candles, int lookback) {
        // The window excludes the latest candle. With 10 candles and lookback 5, it uses indices 4
        // to 8. An even count averages the two middle values.
        int endExclusive = Math.max(0, candles.size() - 1);
        int start = Math.max(0, endExclusive - lookback);
        List<BigDecimal> ranges = new ArrayList<>();
        for (int i = start; i < endExclusive; i++) {
            ranges.add(rangePct(candles.get(i)));
        }
        if (ranges.isEmpty()) {
            return BigDecimal.ZERO.setScale(4);
        }
        ranges.sort(BigDecimal::compareTo);
        int middle = ranges.size() / 2;
        BigDecimal median = ranges.size() % 2 == 0
                ? ranges.get(middle - 1).add(ranges.get(middle)).divide(new BigDecimal("2"), 8, RoundingMode.HALF_UP)
                : ranges.get(middle);
        return median.setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * High minus low over the absolute close, floored at 1, times 100. For high 102, low 100 and
     * close 101, that is 1.9802. Closes below 1 divide by 1, giving points times 100.
     */
    private BigDecimal rangePct(MarketData candle) {
        return candle.getHigh().subtract(candle.getLow()).abs()
                .divide(candle.getClose().abs().max(BigDecimal.ONE), 8, RoundingMode.HALF_UP)
                .multiply(HUNDRED)
                .setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Body as a fraction of the candle's range; a zero-range candle gives 0.
     */
    private BigDecimal bodyPct(MarketData candle) {
        BigDecimal range = candle.getHigh().subtract(candle.getLow()).abs();
        if (range.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(4);
        }
        return candle.getClose().subtract(candle.getOpen()).abs().divide(range, 4, RoundingMode.HALF_UP);
    }

    /**
     * Close position as a fraction: 0 at the low, 1 at the high. A zero-range candle is placed at
     * the middle, 0.5000.
     */
    private BigDecimal closePositionPct(MarketData candle) {
        BigDecimal range = candle.getHigh().subtract(candle.getLow()).abs();
        if (range.compareTo(BigDecimal.ZERO) <= 0) {
            return new BigDecimal("0.5000");
        }
        return candle.getClose().subtract(candle.getLow()).divide(range, 4, RoundingMode.HALF_UP);
    }
}
