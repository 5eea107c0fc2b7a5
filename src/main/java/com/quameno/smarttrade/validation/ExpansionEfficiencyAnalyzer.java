/*
 * Measures how well a breakout, retest and follow-through sequence expands away from a defended
 * level, in two passes. analyzeCausal reads only candles up to the follow-through index. It
 * records velocity, retest reaction speed, impulse, persistence and net expansion after the
 * estimated round-trip cost, and leaves the outcome fields at zero or -1. auditOutcome takes that
 * causal result from a FastExpansionRetestDiagnostic and looks up to twelve candles past
 * follow-through, stopping at the first close back through EMA9. Both passes share the
 * directional, defended and ratio helpers, so BUY and the other side are mirrored the same way.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class ExpansionEfficiencyAnalyzer {

    private static final int SCALE = 8;
    /**
     * Number of candles after the follow-through candle that auditOutcome may inspect; it is
     * clipped to the last candle in the list.
     */
    private static final int OUTCOME_HORIZON_CANDLES = 12;
    /**
     * Provides totalPointCost, the round-trip cost in price points that every net figure here is
     * measured against.
     */
    private final EconomicConfirmationAnalyzer economicAnalyzer = new EconomicConfirmationAnalyzer();

    /**
     * The bar counts below are floored at 1, so equal or out-of-order breakout, retest and follow
     * indices give one-bar speeds instead of dividing by zero.
     */
    public ExpansionEfficiency analyzeCausal(List<MarketData> candles, int breakoutIndex, int retestIndex,
                                             int followIndex, SignalType side, BigDecimal defendedLevel,
                                             BigDecimal feeRate, BigDecimal slippageRate) {
        StructuralScalpContext followContext = StructuralScalpContext.from(candles, followIndex);
        // Without a structural context at the follow-through candle there is no ATR to scale by.
        // In that case an empty non-audit result is returned, marked cost-dominated and with no
        // reversion.
        if (followContext == null) {
            return ExpansionEfficiency.empty(false);
        }
        BigDecimal atr = followContext.atr().max(new BigDecimal("0.00000001"));
        MarketData breakout = candles.get(breakoutIndex);
        MarketData retest = candles.get(retestIndex);
        MarketData follow = candles.get(followIndex);
        int retestBars = Math.max(1, retestIndex - breakoutIndex);
        int followBars = Math.max(1, followIndex - retestIndex);
        // Impulse and reaction are the breakout and retest closes' distances beyond the defended
        // level in ATRs, clamped to zero on the wrong side. Reaction is also divided by the bars
        // from breakout to retest. Example: BUY, level 100, retest close 101, ATR 2 and a retest
        // two bars after the breakout give 0.5 / 2 = 0.25.
        BigDecimal impulse = ratio(directional(side, defendedLevel, breakout.getClose()).max(BigDecimal.ZERO), atr);
        BigDecimal reactionSpeed = ratio(directional(side, defendedLevel, retest.getClose()).max(BigDecimal.ZERO), atr)
                .divide(BigDecimal.valueOf(retestBars), SCALE, RoundingMode.HALF_UP);
        // Observed expansion stays in price points, not ATRs, so it can be set directly against
        // the point cost.
        BigDecimal observedExpansion = directional(side, retest.getClose(), follow.getClose()).max(BigDecimal.ZERO)
                .setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal velocity = ratio(observedExpansion, atr).divide(BigDecimal.valueOf(followBars), SCALE, RoundingMode.HALF_UP);
        BigDecimal cost = economicAnalyzer.totalPointCost(retest.getClose(), feeRate, slippageRate);
        // Net may be negative, and the result is flagged cost-dominated whenever net is zero or
        // less. Example: an expansion of 0.8 points against a cost of 1.0 gives net -0.2 and a
        // cost-to-expansion ratio of 1.25.
        BigDecimal net = observedExpansion.subtract(cost).setScale(SCALE, RoundingMode.HALF_UP);
        // The causal result holds zero for the move before mean reversion and -1 for the time to
        // reversion, because no candle after follow-through is examined.
        return new ExpansionEfficiency(false, velocity, followBars, zero(), ratioOrDominated(cost, observedExpansion),
                persistence(candles, retestIndex, followIndex, side, defendedLevel), reactionSpeed, impulse,
                observedExpansion, net, cost, net.compareTo(BigDecimal.ZERO) <= 0, -1);
    }

    /**
     * Keeps the causal velocity, timing, reaction speed, impulse and cost, and replaces only the
     * figures that depend on later candles.
     */
    public ExpansionEfficiency auditOutcome(FastExpansionRetestDiagnostic causal, List<MarketData> candles) {
        ExpansionEfficiency base = causal.causalEfficiency();
        int start = causal.retestCandleIndex();
        int follow = causal.followThroughCandleIndex();
        // The clip keeps the loop inside the list; if follow is the last candle, only the retest
        // through follow candles are scanned.
        int end = Math.min(candles.size() - 1, follow + OUTCOME_HORIZON_CANDLES);
        BigDecimal entry = candles.get(start).getClose();
        // Starting from the causal observed expansion means the audited move is never smaller than
        // what the causal pass already saw.
        BigDecimal best = base.observedExpansion();
        int persistedCandles = 0;
        int evaluatedCandles = 0;
        int meanReversionBar = -1;
        for (int i = start; i <= end; i++) {
            MarketData candle = candles.get(i);
            StructuralScalpContext context = StructuralScalpContext.from(candles, i);
            // Reversion is tested only after the follow-through candle, so the causal window is
            // always counted, and a candle without a context never counts as reverted. On the
            // first reverting candle the loop stops before counting that candle and records its
            // offset from follow-through.
            boolean meanReverted = i > follow && context != null && meanReverted(causal.side(), candle.getClose(), context.ema9());
            if (meanReverted) {
                meanReversionBar = i - follow;
                break;
            }
            evaluatedCandles++;
            if (defended(causal.side(), candle.getClose(), causal.defendedLevel())) {
                persistedCandles++;
            }
            // Favourable excursion is measured from the retest close on closes only and clamped at
            // zero, so highs and lows inside a bar are ignored.
            BigDecimal favorable = directional(causal.side(), entry, candle.getClose()).max(BigDecimal.ZERO)
                    .setScale(SCALE, RoundingMode.HALF_UP);
            best = best.max(favorable);
        }
        BigDecimal moveBeforeReversion = best;
        // Persistence here is defended closes divided by evaluated candles, so the reverting
        // candle is left out. Net and cost-dominated use the causal cost estimate. If no close
        // crossed EMA9 within the horizon, the reversion time stays -1.
        BigDecimal net = moveBeforeReversion.subtract(base.estimatedRoundTripCost()).setScale(SCALE, RoundingMode.HALF_UP);
        return new ExpansionEfficiency(true, base.expansionVelocity(), base.timeToFollowThroughCandles(),
                net,
                ratioOrDominated(base.estimatedRoundTripCost(), moveBeforeReversion),
                ratio(BigDecimal.valueOf(persistedCandles), BigDecimal.valueOf(evaluatedCandles)),
                base.retestReactionSpeed(), base.impulseDisplacement(), moveBeforeReversion,
                net, base.estimatedRoundTripCost(), net.compareTo(BigDecimal.ZERO) <= 0, meanReversionBar);
    }

    /**
     * Fraction of closes from startIndex to endIndex inclusive that stay on the defended side.
     * Example: for BUY, 3 of 4 closes at or above the level give 0.75.
     */
    private BigDecimal persistence(List<MarketData> candles, int startIndex, int endIndex, SignalType side, BigDecimal defendedLevel) {
        int persisted = 0;
        for (int i = startIndex; i <= endIndex; i++) {
            if (defended(side, candles.get(i).getClose(), defendedLevel)) {
                persisted++;
            }
        }
        return ratio(BigDecimal.valueOf(persisted), BigDecimal.valueOf(endIndex - startIndex + 1L));
    }

    /**
     * A close exactly equal to EMA9 counts as reverted for either side.
     */
    private boolean meanReverted(SignalType side, BigDecimal close, BigDecimal ema9) {
        return side == SignalType.BUY ? close.compareTo(ema9) <= 0 : close.compareTo(ema9) >= 0;
    }

    /**
     * A close equal to the level counts as defended.
     */
    private boolean defended(SignalType side, BigDecimal close, BigDecimal level) {
        return side == SignalType.BUY ? close.compareTo(level) >= 0 : close.compareTo(level) <= 0;
    }

    private BigDecimal directional(SignalType side, BigDecimal from, BigDecimal to) {
        return side == SignalType.BUY ? to.subtract(from) : from.subtract(to);
    }

    /**
     * With no positive expansion the cost ratio is pinned at 1 rather than zero, so a zero move
     * reads as fully consumed by cost.
     */
    private BigDecimal ratioOrDominated(BigDecimal numerator, BigDecimal denominator) {
        return denominator.compareTo(BigDecimal.ZERO) <= 0
                ? BigDecimal.ONE.setScale(SCALE, RoundingMode.HALF_UP)
                : ratio(numerator, denominator);
    }

    private BigDecimal ratio(BigDecimal numerator, BigDecimal denominator) {
        return denominator == null || denominator.compareTo(BigDecimal.ZERO) <= 0
                ? zero()
                : numerator.divide(denominator, SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    public record ExpansionEfficiency(
            boolean outcomeAudit,
            BigDecimal expansionVelocity,
            int timeToFollowThroughCandles,
            BigDecimal moveBeforeMeanReversion,
            BigDecimal costToExpansionRatio,
            BigDecimal expansionPersistence,
            BigDecimal retestReactionSpeed,
            BigDecimal impulseDisplacement,
            BigDecimal observedExpansion,
            BigDecimal netExpansionAvailable,
            BigDecimal estimatedRoundTripCost,
            boolean costDominated,
            int timeToMeanReversionCandles) {
        /**
         * Placeholder with every metric zero, costDominated true and reversion time -1, used when
         * the follow-through context is missing.
         */
        static ExpansionEfficiency empty(boolean audit) {
            BigDecimal zero = BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
            return new ExpansionEfficiency(audit, zero, 0, zero, zero, zero, zero, zero, zero, zero, zero, true, -1);
        }
    }
}
