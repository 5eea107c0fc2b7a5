/*
 * Looks for a retest whose fast follow-through failed and checks whether price expanded two to
 * five candles later instead. evaluate walks back from a candidate expansion candle and asks the
 * fast-expansion policy whether that retest failed. It hands the first match to evaluateCandidate,
 * which scores compression, VWAP side, counter-volume and reentry over the retest-to-expansion
 * window and nets the move against estimated cost. auditOutcome then looks up to twelve candles
 * past the expansion, for reporting only.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class DelayedExpansionRetestPolicy {

    private static final int SCALE = 8;
    /**
     * Floor for ATR, candle ranges and favorable volume, so no division ever sees zero.
     */
    private static final BigDecimal EPSILON = new BigDecimal("0.00000001");

    private final FastExpansionRetestPolicy fastPolicy = new FastExpansionRetestPolicy();
    private final EconomicConfirmationAnalyzer economicAnalyzer = new EconomicConfirmationAnalyzer();

    public DelayedExpansionRetestDiagnostic evaluate(
            List<MarketData> candles,
            int expansionIndex,
            BigDecimal feeRate,
            BigDecimal slippageRate
    ) {
        // Index 28 is the earliest expansion candle accepted; an earlier index, an index past the
        // list, or a null list yields no diagnostic.
        if (candles == null || expansionIndex < 28 || expansionIndex >= candles.size()) {
            return null;
        }
        StructuralScalpContext expansionContext = StructuralScalpContext.from(candles, expansionIndex);
        if (expansionContext == null) {
            return null;
        }
        // Tries the nearest retest first and returns on the first match. With expansion at 40, a
        // failed retest at 38 (fast check at 39) wins over one at 37, 36 or 35.
        for (int timeToExpansion = 2; timeToExpansion <= 5; timeToExpansion++) {
            int retestIndex = expansionIndex - timeToExpansion;
            int failedFastIndex = retestIndex + 1;
            // Only a fast-expansion setup that failed on this exact retest candle can turn into a delayed one.
            FastExpansionRetestDiagnostic failedFast = fastPolicy.evaluate(candles, failedFastIndex, feeRate, slippageRate);
            if (failedFast == null
                    || failedFast.shadowQualified()
                    || failedFast.retestCandleIndex() != retestIndex) {
                continue;
            }
            return evaluateCandidate(
                    candles,
                    expansionIndex,
                    expansionContext,
                    new Candidate(
                            failedFast.side(),
                            failedFast.defendedLevel(),
                            failedFast.breakoutCandleIndex(),
                            retestIndex,
                            failedFastIndex,
                            timeToExpansion,
                            failedFast.blockedReasons()
                    ),
                    feeRate,
                    slippageRate
            );
        }
        return null;
    }

    private DelayedExpansionRetestDiagnostic evaluateCandidate(
            List<MarketData> candles,
            int delayedExpansionIndex,
            StructuralScalpContext expansionContext,
            Candidate candidate,
            BigDecimal feeRate,
            BigDecimal slippageRate
    ) {
        List<String> blocked = new ArrayList<>();
        // Floored at EPSILON so the ATR-scaled thresholds and the compression division stay
        // defined when volatility is zero.
        BigDecimal atr = expansionContext.atr().max(EPSILON);
        BigDecimal compression = compressionQuality(candles, candidate.retestIndex(), delayedExpansionIndex, atr);
        BigDecimal vwapIntegrity = vwapIntegrity(candles, candidate.retestIndex(), delayedExpansionIndex, candidate.side());
        BigDecimal counterVolumeRatio = counterVolumeRatio(candles, candidate.retestIndex(), delayedExpansionIndex, candidate.side());
        // Counts touches only up to the candle before the expansion, so the expansion bar itself
        // never counts as a retest.
        int retestTouches = retestTouches(candles, candidate.retestIndex(), delayedExpansionIndex - 1,
                candidate.side(), candidate.level(), atr);

        if (cleanReentry(candles, candidate.retestIndex(), delayedExpansionIndex, candidate.side(), candidate.level(), atr)) {
            block(blocked, "CLEAN_REENTRY_IN_RANGE");
        }
        // More than one touch is tolerated only if the range tightened by at least 0.15 ATR
        // between the retest and the narrowest later candle.
        if (retestTouches > 1 && compression.compareTo(new BigDecimal("0.15")) < 0) {
            block(blocked, "MULTIPLE_RETESTS_NOT_COMPRESSIVE");
        }
        // compressionQuality is never negative, so this fires exactly when no candle after the
        // retest was narrower than the retest candle.
        if (compression.compareTo(BigDecimal.ZERO) <= 0) {
            block(blocked, "RANGE_NOT_COMPRESSING");
        }
        if (vwapIntegrity.compareTo(new BigDecimal("0.65")) < 0) {
            block(blocked, "VWAP_TURNED_AGAINST");
        }
        if (counterVolumeRatio.compareTo(new BigDecimal("1.15")) > 0) {
            block(blocked, "COUNTER_VOLUME_DOMINATES");
        }

        // Close-to-close move from retest to expansion in the trade's favor, floored at zero. With
        // ATR 2 it must reach 0.7, or the setup is blocked as too small.
        BigDecimal expansionMove = directional(
                candidate.side(),
                candles.get(candidate.retestIndex()).getClose(),
                candles.get(delayedExpansionIndex).getClose()
        ).max(BigDecimal.ZERO).setScale(SCALE, RoundingMode.HALF_UP);
        if (expansionMove.compareTo(atr.multiply(new BigDecimal("0.35"))) < 0) {
            block(blocked, "DELAYED_EXPANSION_TOO_SMALL");
        }

        // The retest close is treated as the entry price both here and in auditOutcome.
        BigDecimal cost = economicAnalyzer.totalPointCost(candles.get(candidate.retestIndex()).getClose(), feeRate, slippageRate);
        BigDecimal netExpansion = expansionMove.subtract(cost).setScale(SCALE, RoundingMode.HALF_UP);
        boolean economicPass = netExpansion.compareTo(BigDecimal.ZERO) > 0;
        // Taken before the cost reason is added, so operationalPass reflects the structural checks
        // only. The cost reason is appended only when the structure passed but the net move is not
        // positive, for example a move of 0.5 against a cost of 0.6.
        boolean operationalPass = blocked.isEmpty();
        if (operationalPass && !economicPass) {
            block(blocked, "DELAYED_EXPANSION_COST_DOMINATED");
        }

        DelayedOutcome outcome = auditOutcome(candles, candidate, delayedExpansionIndex, cost, expansionMove);
        // fastFailed is always true because only failed fast setups reach this point;
        // costDominated is the inverse of economicPass.
        return new DelayedExpansionRetestDiagnostic(
                StructuralScalpSetupType.DELAYED_EXPANSION_RETEST,
                candidate.side(),
                candidate.level(),
                candidate.breakoutIndex(),
                candidate.retestIndex(),
                candidate.failedFastIndex(),
                delayedExpansionIndex,
                candidate.timeToExpansion(),
                true,
                operationalPass,
                economicPass,
                operationalPass && economicPass,
                netExpansion.compareTo(BigDecimal.ZERO) <= 0,
                compression,
                vwapIntegrity,
                counterVolumeRatio,
                expansionMove,
                netExpansion,
                cost,
                ratioOrDominated(cost, expansionMove),
                outcome.moveBeforeMeanReversion(),
                outcome.captureEfficiency(),
                List.copyOf(blocked),
                List.copyOf(candidate.failedFastReasons())
        );
    }

    private DelayedOutcome auditOutcome(
            List<MarketData> candles,
            Candidate candidate,
            int delayedExpansionIndex,
            BigDecimal cost,
            BigDecimal causalExpansion
    ) {
        // The audit window covers the expansion candle plus up to twelve later candles, cut short
        // by the end of the list.
        int end = Math.min(candles.size() - 1, delayedExpansionIndex + 12);
        BigDecimal best = causalExpansion;
        BigDecimal entry = candles.get(candidate.retestIndex()).getClose();
        for (int index = delayedExpansionIndex; index <= end; index++) {
            MarketData candle = candles.get(index);
            StructuralScalpContext context = StructuralScalpContext.from(candles, index);
            // The expansion candle itself never stops the scan. A later close on or beyond EMA9
            // against the trade ends it, and that candle's move is not counted.
            if (index > delayedExpansionIndex
                    && context != null
                    && meanReverted(candidate.side(), candle.getClose(), context.ema9())) {
                break;
            }
            best = best.max(directional(candidate.side(), entry, candle.getClose())
                    .max(BigDecimal.ZERO)
                    .setScale(SCALE, RoundingMode.HALF_UP));
        }
        // The reported move is net of cost, and capture efficiency is net over best. A best move
        // of 1.0 with cost 0.3 gives 0.7, and the efficiency is zero when there was no favorable
        // move.
        BigDecimal net = best.subtract(cost).setScale(SCALE, RoundingMode.HALF_UP);
        return new DelayedOutcome(net, ratio(net, best));
    }

    private boolean cleanReentry(
            List<MarketData> candles,
            int retestIndex,
            int delayedExpansionIndex,
            SignalType side,
            BigDecimal level,
            BigDecimal atr
    ) {
        // A close more than 0.10 ATR through the defended level against the trade counts as
        // reentry. For a BUY at level 100 with ATR 2, any close below 99.8 triggers it.
        BigDecimal invalidationBuffer = atr.multiply(new BigDecimal("0.10"));
        for (int index = retestIndex; index <= delayedExpansionIndex; index++) {
            BigDecimal close = candles.get(index).getClose();
            boolean failed = side == SignalType.BUY
                    ? close.compareTo(level.subtract(invalidationBuffer)) < 0
                    : close.compareTo(level.add(invalidationBuffer)) > 0;
            if (failed) {
                return true;
            }
        }
        return false;
    }

    private int retestTouches(
            List<MarketData> candles,
            int retestIndex,
            int delayedExpansionIndex,
            SignalType side,
            BigDecimal level,
            BigDecimal atr
    ) {
        int touches = 0;
        for (int index = retestIndex; index <= delayedExpansionIndex; index++) {
            if (touchesRetestZone(candles.get(index), side, level, atr)) {
                touches++;
            }
        }
        return touches;
    }

    private BigDecimal compressionQuality(
            List<MarketData> candles,
            int retestIndex,
            int delayedExpansionIndex,
            BigDecimal atr
    ) {
        // Compares the retest candle's range with the narrowest candle strictly between retest and
        // expansion; there is always at least one such candle because timeToExpansion is at least
        // 2. A retest range of 3, a narrowest range of 1 and ATR 2 give 1.0.
        BigDecimal retestRange = range(candles.get(retestIndex)).max(EPSILON);
        BigDecimal minimumInner = retestRange;
        for (int index = retestIndex + 1; index < delayedExpansionIndex; index++) {
            minimumInner = minimumInner.min(range(candles.get(index)).max(EPSILON));
        }
        return retestRange.subtract(minimumInner).divide(atr, SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal vwapIntegrity(
            List<MarketData> candles,
            int retestIndex,
            int delayedExpansionIndex,
            SignalType side
    ) {
        int passed = 0;
        int observed = 0;
        // Candles without a usable context are skipped rather than counted as failures, and a
        // close exactly at VWAP counts as holding.
        for (int index = retestIndex; index <= delayedExpansionIndex; index++) {
            StructuralScalpContext context = StructuralScalpContext.from(candles, index);
            if (context == null) {
                continue;
            }
            observed++;
            int closeToVwap = candles.get(index).getClose().compareTo(context.vwap());
            if ((side == SignalType.BUY && closeToVwap >= 0)
                    || (side == SignalType.SELL && closeToVwap <= 0)) {
                passed++;
            }
        }
        // With no observable candle the score is zero, which then blocks the setup as
        // VWAP_TURNED_AGAINST.
        return observed == 0
                ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP)
                : BigDecimal.valueOf(passed).divide(BigDecimal.valueOf(observed), SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal counterVolumeRatio(
            List<MarketData> candles,
            int retestIndex,
            int delayedExpansionIndex,
            SignalType side
    ) {
        BigDecimal favorable = BigDecimal.ZERO;
        BigDecimal counter = BigDecimal.ZERO;
        for (int index = retestIndex; index <= delayedExpansionIndex; index++) {
            MarketData candle = candles.get(index);
            BigDecimal signedMove = candle.getClose().subtract(candle.getOpen());
            // Candles whose open equals their close count as favorable. Counter volume 120 over
            // favorable volume 100 gives 1.2, above the 1.15 limit.
            boolean counterCandle = side == SignalType.BUY ? signedMove.signum() < 0 : signedMove.signum() > 0;
            if (counterCandle) {
                counter = counter.add(candle.getVolume());
            } else {
                favorable = favorable.add(candle.getVolume());
            }
        }
        return counter.divide(favorable.max(EPSILON), SCALE, RoundingMode.HALF_UP);
    }

    private boolean touchesRetestZone(MarketData candle, SignalType side, BigDecimal level, BigDecimal atr) {
        // The zone reaches a quarter ATR from the level toward the trade side, so for a BUY at
        // level 100 with ATR 2 a low at or below 100.5 counts.
        BigDecimal retestZone = atr.multiply(new BigDecimal("0.25"));
        return side == SignalType.BUY
                ? candle.getLow().compareTo(level.add(retestZone)) <= 0
                : candle.getHigh().compareTo(level.subtract(retestZone)) >= 0;
    }

    private boolean meanReverted(SignalType side, BigDecimal close, BigDecimal ema9) {
        return side == SignalType.BUY ? close.compareTo(ema9) <= 0 : close.compareTo(ema9) >= 0;
    }

    private BigDecimal directional(SignalType side, BigDecimal entry, BigDecimal exit) {
        return side == SignalType.BUY ? exit.subtract(entry) : entry.subtract(exit);
    }

    private BigDecimal range(MarketData candle) {
        return candle.getHigh().subtract(candle.getLow()).abs();
    }

    private BigDecimal ratioOrDominated(BigDecimal cost, BigDecimal expansion) {
        // A non-positive expansion reports a ratio of one instead of dividing.
        return expansion.compareTo(BigDecimal.ZERO) <= 0
                ? BigDecimal.ONE.setScale(SCALE, RoundingMode.HALF_UP)
                : ratio(cost, expansion);
    }

    private BigDecimal ratio(BigDecimal numerator, BigDecimal denominator) {
        // A null, zero or negative denominator gives zero instead of an arithmetic error.
        if (denominator == null || denominator.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        return numerator.divide(denominator, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Keeps each reason once, in the order it was first raised.
     */
    private void block(List<String> blocked, String reason) {
        if (!blocked.contains(reason)) {
            blocked.add(reason);
        }
    }

    /**
     * Fields copied from the failed fast diagnostic, plus the indices derived in evaluate.
     */
    private record Candidate(
            SignalType side,
            BigDecimal level,
            int breakoutIndex,
            int retestIndex,
            int failedFastIndex,
            int timeToExpansion,
            List<String> failedFastReasons
    ) {
    }

    /**
     * Result of auditOutcome: the best move net of cost and that net's share of the best move.
     */
    private record DelayedOutcome(BigDecimal moveBeforeMeanReversion, BigDecimal captureEfficiency) {
    }
}
