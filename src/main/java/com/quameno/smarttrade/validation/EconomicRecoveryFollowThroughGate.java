/*
 * Decides whether price follows through after an entry by scanning candles from the entry index
 * forward, up to a lookahead limit. For each candle it measures favorable and adverse excursion
 * from the entry price, the close move, cost coverage and volume against the previous candle. From
 * these it builds a score capped at 100 from six weighted parts, plus a list of hard vetoes. The
 * scan returns the first candle that is vetoed or reaches the minimum score; otherwise it returns
 * the best candle seen. Parameters supply the thresholds, with DEFAULT and STRICT presets.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class EconomicRecoveryFollowThroughGate {

    /**
     * Values in Parameters order: cost coverage 1.10, relative volume 0.75, MAE/MFE ratio 0.65,
     * extreme ratio 1.25, minimum score 75, lookahead of two candles.
     */
    public static final Parameters DEFAULT_PARAMETERS = new Parameters(
            new BigDecimal("1.10"),
            new BigDecimal("0.75"),
            new BigDecimal("0.65"),
            new BigDecimal("1.25"),
            new BigDecimal("75"),
            2);

    /**
     * Needs more cost coverage and volume than the default, tolerates less adverse move and
     * demands a score of 85; the lookahead is the same two candles.
     */
    public static final Parameters STRICT_PARAMETERS = new Parameters(
            new BigDecimal("1.50"),
            BigDecimal.ONE,
            new BigDecimal("0.35"),
            new BigDecimal("0.90"),
            new BigDecimal("85"),
            2);

    public EconomicRecoveryFollowThroughDiagnostic evaluate(
            StrategyCandidate candidate,
            SignalType side,
            BigDecimal immediateEntryPrice,
            MarketContext context,
            List<MarketData> candles,
            int entryIndex,
            BigDecimal estimatedCost,
            Parameters parameters) {
        // A null parameter set falls back to the defaults rather than failing.
        Parameters params = parameters == null ? DEFAULT_PARAMETERS : parameters;
        // Missing inputs, or side NONE, return an immediate rejection with candle index -1.
        if (candidate == null || candles == null || candles.isEmpty() || side == null || side == SignalType.NONE) {
            return rejected(-1, 0, "FOLLOW_THROUGH_UNAVAILABLE");
        }
        // Covers the entry candle plus lookaheadCandles more, at least one, capped at the list
        // end. For example, 10 candles, entry 8 and lookahead 2 give last = min(9, 10) = 9.
        int last = Math.min(candles.size() - 1, entryIndex + Math.max(1, params.lookaheadCandles()));
        // Both start as a zero-score rejection at entryIndex; if the entry index lies past the
        // list end the loop never runs and this rejection is returned.
        EconomicRecoveryFollowThroughDiagnostic lastDiagnostic =
                rejected(entryIndex, 0, "FOLLOW_THROUGH_NOT_OBSERVED");
        EconomicRecoveryFollowThroughDiagnostic bestDiagnostic = lastDiagnostic;
        // Stops at the first hard veto or confirmation; otherwise reports the best-scoring candle.
        for (int i = Math.max(0, entryIndex); i <= last; i++) {
            MarketData candle = candles.get(i);
            // A null entry price or cost is read as zero, and both are rounded to eight places
            // before use.
            BigDecimal entry = value(immediateEntryPrice);
            BigDecimal cost = value(estimatedCost);
            BigDecimal initialMfe = favorable(side, entry, candle);
            BigDecimal initialMae = adverse(side, entry, candle);
            BigDecimal closeMove = directional(side, entry, candle.getClose());
            BigDecimal netMoveAfterCost = closeMove.subtract(cost).setScale(8, RoundingMode.HALF_UP);
            // With zero or negative cost, coverage is reported as zero instead of dividing.
            BigDecimal coverage = cost.compareTo(BigDecimal.ZERO) <= 0
                    ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP)
                    : initialMfe.divide(cost, 8, RoundingMode.HALF_UP);
            BigDecimal relativeVolume = relativeVolume(candles, i);
            boolean closedInFavor = closeMove.compareTo(BigDecimal.ZERO) > 0;
            boolean retainedMicroRange = retainedMicroRange(side, candle, context);
            // For example, MAE 0.3 and MFE 0.5 give 0.6, which is within the default 0.65. maeOk
            // only feeds the diagnostic and reason; score computes its own ratio.
            boolean maeOk = initialMfe.compareTo(BigDecimal.ZERO) > 0
                    && initialMae.divide(initialMfe, 8, RoundingMode.HALF_UP)
                    .compareTo(params.maxMaeBeforeMfeRatio()) <= 0;
            FollowThroughScore score = score(
                    side,
                    entry,
                    candle,
                    context,
                    cost,
                    initialMfe,
                    initialMae,
                    closeMove,
                    netMoveAfterCost,
                    coverage,
                    relativeVolume,
                    params);
            // For example, a total of 76 confirms under the defaults (75) but not under STRICT
            // (85).
            boolean confirmed = !score.hasHardVeto()
                    && score.totalScore().compareTo(params.minFollowThroughScore()) >= 0;
            String reason = confirmed
                    ? "FOLLOW_THROUGH_CONFIRMED_BY_SCORE"
                    : "FOLLOW_THROUGH_SCORED closedInFavor=" + closedInFavor
                    + " retainedMicroRange=" + retainedMicroRange
                    + " maeOk=" + maeOk
                    + " totalScore=" + score.totalScore()
                    + " hardVetoes=" + score.failedHardVetoes();
            lastDiagnostic = new EconomicRecoveryFollowThroughDiagnostic(
                    confirmed,
                    i,
                    Math.max(0, i - entryIndex),
                    score,
                    initialMfe,
                    initialMae,
                    coverage,
                    netMoveAfterCost,
                    relativeVolume,
                    closedInFavor,
                    retainedMicroRange,
                    maeOk,
                    reason);
            // The best candle is tracked before the early exits, but it is only returned when the
            // loop ends with no veto and no confirmation.
            if (better(lastDiagnostic, bestDiagnostic)) {
                bestDiagnostic = lastDiagnostic;
            }
            // A hard veto ends the scan at once, so a later candle cannot rescue it; the vetoed
            // candle is returned even if an earlier candle scored higher.
            if (score.hasHardVeto()) {
                return lastDiagnostic;
            }
            if (confirmed) {
                return lastDiagnostic;
            }
        }
        // Reached only when no candle confirmed or was vetoed; ties keep the earlier candle, and
        // the initial rejection stays if no candle beat it.
        return bestDiagnostic;
    }

    /**
     * Builds an unconfirmed diagnostic with every measure at zero, scale eight, and uses the
     * reason both inside the zero score and as the diagnostic reason.
     */
    private EconomicRecoveryFollowThroughDiagnostic rejected(int candleIndex, int waited, String reason) {
        return new EconomicRecoveryFollowThroughDiagnostic(
                false,
                candleIndex,
                waited,
                FollowThroughScore.zero(reason),
                BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP),
                BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP),
                false,
                false,
                false,
                reason);
    }

    private FollowThroughScore score(
            SignalType side,
            BigDecimal entry,
            MarketData candle,
            MarketContext context,
            BigDecimal cost,
            BigDecimal initialMfe,
            BigDecimal initialMae,
            BigDecimal closeMove,
            BigDecimal netMoveAfterCost,
            BigDecimal coverage,
            BigDecimal relativeVolume,
            Parameters params) {
        List<String> reasons = new ArrayList<>();
        List<String> hardVetoes = new ArrayList<>();
        boolean rangeHeld = retainedMicroRange(side, candle, context);
        // With no favorable move the ratio is set to 999, which earns zero in maeControlScore. It
        // cannot trigger the extreme veto, because that check needs a positive MFE.
        BigDecimal maeRatio = initialMfe.compareTo(BigDecimal.ZERO) <= 0
                ? new BigDecimal("999.00000000")
                : initialMae.divide(initialMfe, 8, RoundingMode.HALF_UP);
        // Vetoes are collected independently, so one candle can report several.
        if (!rangeHeld) {
            hardVetoes.add("PRICE_RETURNED_FULLY_INSIDE_RETEST_ZONE");
        }
        if (initialMfe.compareTo(BigDecimal.ZERO) > 0
                && maeRatio.compareTo(params.extremeMaeBeforeMfeRatio()) > 0) {
            hardVetoes.add("MAE_BEFORE_MFE_EXTREME");
        }
        // The limit is -1.5 times the cost. For example, cost 0.20 gives -0.30, so a close move of
        // -0.11 (net -0.31) is vetoed.
        BigDecimal strongNegative = cost.compareTo(BigDecimal.ZERO) <= 0
                ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP)
                : cost.multiply(new BigDecimal("-1.50")).setScale(8, RoundingMode.HALF_UP);
        if (cost.compareTo(BigDecimal.ZERO) > 0
                && netMoveAfterCost.compareTo(strongNegative) < 0) {
            hardVetoes.add("NET_MOVE_AFTER_COST_STRONGLY_NEGATIVE");
        }
        if (clearInvalidationCandle(side, entry, candle, cost)) {
            hardVetoes.add("CLEAR_INVALIDATION_CANDLE_AGAINST_SIDE");
        }
        // The parts top out at close 20, range 15, MFE coverage 25, volume 15, MAE control 15 and
        // body 10, which add up to exactly 100.
        BigDecimal closeScore = closeDirectionScore(closeMove, cost);
        BigDecimal rangeScore = rangeHeld ? new BigDecimal("15") : BigDecimal.ZERO;
        BigDecimal mfeAfterCostScore = initialMfeAfterCostScore(initialMfe, cost, params);
        BigDecimal volumeScore = volumeRelativeScore(relativeVolume, params);
        BigDecimal maeScore = maeControlScore(maeRatio, params);
        BigDecimal bodyScore = candleBodyScore(side, candle);
        reasons.add("closeDirectionScore=" + closeScore);
        reasons.add("rangeHoldScore=" + rangeScore);
        reasons.add("initialMfeAfterCostScore=" + mfeAfterCostScore);
        reasons.add("volumeRelativeScore=" + volumeScore);
        reasons.add("maeControlScore=" + maeScore);
        reasons.add("candleBodyScore=" + bodyScore);
        BigDecimal total = closeScore.add(rangeScore)
                .add(mfeAfterCostScore)
                .add(volumeScore)
                .add(maeScore)
                .add(bodyScore)
                .min(new BigDecimal("100"))
                .setScale(8, RoundingMode.HALF_UP);
        return new FollowThroughScore(
                total,
                closeScore,
                rangeScore,
                mfeAfterCostScore,
                volumeScore,
                maeScore,
                bodyScore,
                reasons,
                hardVetoes);
    }

    /**
     * A diagnostic without a hard veto beats one with a veto; otherwise the higher total score wins.
     */
    private boolean better(
            EconomicRecoveryFollowThroughDiagnostic candidate,
            EconomicRecoveryFollowThroughDiagnostic current) {
        // A null diagnostic or score counts as a zero total without a veto. Equal totals return
        // false, so the earlier candle keeps the lead.
        FollowThroughScore candidateScore = candidate == null ? null : candidate.score();
        FollowThroughScore currentScore = current == null ? null : current.score();
        BigDecimal candidateTotal = candidateScore == null ? BigDecimal.ZERO : value(candidateScore.totalScore());
        BigDecimal currentTotal = currentScore == null ? BigDecimal.ZERO : value(currentScore.totalScore());
        boolean candidateHardVeto = candidateScore != null && candidateScore.hasHardVeto();
        boolean currentHardVeto = currentScore != null && currentScore.hasHardVeto();
        if (candidateHardVeto != currentHardVeto) {
            return !candidateHardVeto;
        }
        return candidateTotal.compareTo(currentTotal) > 0;
    }

    /**
     * Scores the close move in cost units: 20 above the cost, 15 for any gain, 8 for a loss within
     * a quarter of the cost, else 0. For example, cost 0.20 and close move -0.04 give 8.
     */
    private BigDecimal closeDirectionScore(BigDecimal closeMove, BigDecimal cost) {
        BigDecimal safeCost = value(cost);
        // With no cost, any positive close earns the full 20.
        if (safeCost.compareTo(BigDecimal.ZERO) <= 0) {
            return closeMove.compareTo(BigDecimal.ZERO) > 0
                    ? new BigDecimal("20")
                    : BigDecimal.ZERO;
        }
        if (closeMove.compareTo(safeCost) > 0) {
            return new BigDecimal("20");
        }
        if (closeMove.compareTo(BigDecimal.ZERO) > 0) {
            return new BigDecimal("15");
        }
        if (closeMove.compareTo(safeCost.multiply(new BigDecimal("-0.25"))) >= 0) {
            return new BigDecimal("8");
        }
        return BigDecimal.ZERO;
    }

    /**
     * Scores MFE divided by cost: 25 at or above the coverage minimum, 18 from 1x, 10 from 0.5x,
     * else 0. A coverage of 1.2 earns 25 under the defaults (1.10) but 18 under STRICT (1.50).
     */
    private BigDecimal initialMfeAfterCostScore(
            BigDecimal initialMfe,
            BigDecimal cost,
            Parameters params) {
        BigDecimal safeCost = value(cost);
        if (safeCost.compareTo(BigDecimal.ZERO) <= 0) {
            return value(initialMfe).compareTo(BigDecimal.ZERO) > 0
                    ? new BigDecimal("25")
                    : BigDecimal.ZERO;
        }
        BigDecimal coverage = value(initialMfe).divide(safeCost, 8, RoundingMode.HALF_UP);
        if (coverage.compareTo(params.minInitialMfeCostCoverageRatio()) >= 0) {
            return new BigDecimal("25");
        }
        if (coverage.compareTo(BigDecimal.ONE) >= 0) {
            return new BigDecimal("18");
        }
        if (coverage.compareTo(new BigDecimal("0.50")) >= 0) {
            return new BigDecimal("10");
        }
        return BigDecimal.ZERO;
    }

    /**
     * Gives 15 at the minimum relative volume, 10 at three quarters of it, and 5 from 0.5. With
     * the default 0.75, a volume of 0.60 clears 0.5625 and earns 10.
     */
    private BigDecimal volumeRelativeScore(BigDecimal relativeVolume, Parameters params) {
        BigDecimal volume = value(relativeVolume);
        if (volume.compareTo(params.minRelativeVolume()) >= 0) {
            return new BigDecimal("15");
        }
        if (volume.compareTo(params.minRelativeVolume().multiply(new BigDecimal("0.75"))) >= 0) {
            return new BigDecimal("10");
        }
        if (volume.compareTo(new BigDecimal("0.50")) >= 0) {
            return new BigDecimal("5");
        }
        return BigDecimal.ZERO;
    }

    /**
     * The tiers reuse the veto limits, so a ratio between the max and the extreme ratio loses
     * points without being vetoed.
     */
    private BigDecimal maeControlScore(BigDecimal maeRatio, Parameters params) {
        if (maeRatio.compareTo(params.maxMaeBeforeMfeRatio()) <= 0) {
            return new BigDecimal("15");
        }
        if (maeRatio.compareTo(params.extremeMaeBeforeMfeRatio()) <= 0) {
            return new BigDecimal("7");
        }
        return BigDecimal.ZERO;
    }

    /**
     * Body is close minus open, signed by side, so a SELL favors a falling candle. It scores 10
     * for a favorable body of at least 55% of the range, 6 for any favorable body, and 3 for a
     * zero or adverse body of at most 20%. For example, a BUY with range 1.0, open 10 and close
     * 10.4 earns 6.
     */
    private BigDecimal candleBodyScore(SignalType side, MarketData candle) {
        BigDecimal range = value(candle.getHigh()).subtract(value(candle.getLow())).abs();
        if (range.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal body = value(candle.getClose()).subtract(value(candle.getOpen()));
        BigDecimal direction = side == SignalType.SELL ? body.negate() : body;
        BigDecimal bodyRatio = direction.abs().divide(range, 8, RoundingMode.HALF_UP);
        if (direction.compareTo(BigDecimal.ZERO) > 0
                && bodyRatio.compareTo(new BigDecimal("0.55")) >= 0) {
            return new BigDecimal("10");
        }
        if (direction.compareTo(BigDecimal.ZERO) > 0) {
            return new BigDecimal("6");
        }
        if (bodyRatio.compareTo(new BigDecimal("0.20")) <= 0) {
            return new BigDecimal("3");
        }
        return BigDecimal.ZERO;
    }

    /**
     * Vetoes when the body runs against the side by at least 60% of the range and the close sits
     * more than one cost against the entry. For example, BUY entry 100, cost 0.2, open 100.1,
     * close 99.5 and range 0.8 give a body ratio of 0.75 and a close move of -0.5, so the veto
     * triggers.
     */
    private boolean clearInvalidationCandle(
            SignalType side,
            BigDecimal entry,
            MarketData candle,
            BigDecimal cost) {
        BigDecimal range = value(candle.getHigh()).subtract(value(candle.getLow())).abs();
        if (range.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        BigDecimal body = value(candle.getClose()).subtract(value(candle.getOpen()));
        BigDecimal adverseBody = side == SignalType.SELL ? body : body.negate();
        BigDecimal bodyRatio = adverseBody.divide(range, 8, RoundingMode.HALF_UP);
        BigDecimal closeMove = directional(side, entry, candle.getClose());
        return adverseBody.compareTo(BigDecimal.ZERO) > 0
                && bodyRatio.compareTo(new BigDecimal("0.60")) >= 0
                && closeMove.compareTo(value(cost).negate()) < 0;
    }

    /**
     * A missing context, candle, close or bound counts as held. A BUY fails only by closing below
     * the micro-range low, and a SELL only by closing above the micro-range high.
     */
    private boolean retainedMicroRange(SignalType side, MarketData candle, MarketContext context) {
        if (context == null || candle == null || candle.getClose() == null) {
            return true;
        }
        if (side == SignalType.SELL) {
            return context.getMicroRangeHigh() == null
                    || candle.getClose().compareTo(context.getMicroRangeHigh()) <= 0;
        }
        return context.getMicroRangeLow() == null
                || candle.getClose().compareTo(context.getMicroRangeLow()) >= 0;
    }

    /**
     * The first candle, an out-of-range index or a non-positive previous volume gives a neutral 1.
     * For example, 150 after 100 gives 1.5.
     */
    private BigDecimal relativeVolume(List<MarketData> candles, int index) {
        if (index <= 0 || index >= candles.size()) {
            return BigDecimal.ONE.setScale(8, RoundingMode.HALF_UP);
        }
        BigDecimal previous = value(candles.get(index - 1).getVolume());
        if (previous.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ONE.setScale(8, RoundingMode.HALF_UP);
        }
        return value(candles.get(index).getVolume()).divide(previous, 8, RoundingMode.HALF_UP);
    }

    /**
     * Each excursion is the candle's extreme beyond the entry in one direction, floored at zero.
     * For example, a BUY at 100 with high 100.4 and low 99.8 gives MFE 0.4 and MAE 0.2.
     */
    private BigDecimal favorable(SignalType side, BigDecimal entry, MarketData candle) {
        return side == SignalType.SELL
                ? entry.subtract(value(candle.getLow())).max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP)
                : value(candle.getHigh()).subtract(entry).max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
    }

    private BigDecimal adverse(SignalType side, BigDecimal entry, MarketData candle) {
        return side == SignalType.SELL
                ? value(candle.getHigh()).subtract(entry).max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP)
                : entry.subtract(value(candle.getLow())).max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * The result is positive when price moved in the side's favor; any side other than SELL is
     * treated as BUY.
     */
    private BigDecimal directional(SignalType side, BigDecimal entry, BigDecimal price) {
        return side == SignalType.SELL ? entry.subtract(value(price)) : value(price).subtract(entry);
    }

    /**
     * Null becomes zero, and every value is forced to eight decimal places with half-up rounding.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP) : value.setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Coverage ratios compare MFE to cost, MAE ratios compare MAE to MFE, and a lookaheadCandles
     * value below one is treated as one.
     */
    public record Parameters(
            BigDecimal minInitialMfeCostCoverageRatio,
            BigDecimal minRelativeVolume,
            BigDecimal maxMaeBeforeMfeRatio,
            BigDecimal extremeMaeBeforeMfeRatio,
            BigDecimal minFollowThroughScore,
            int lookaheadCandles) {
    }
}
