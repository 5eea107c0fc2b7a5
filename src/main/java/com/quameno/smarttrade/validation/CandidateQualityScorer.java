/*
 * Scores one strategy candidate by summing fixed-weight rewards and penalties drawn from its
 * regime, entry timing, cost coverage, reward-risk estimates, confirmation flags and history
 * fields. Economic-recovery eligibility is decided by EconomicRecoveryPromotionPolicy. Every rule
 * writes its points into an ordered breakdown map even when they are zero, so the breakdown always
 * lists all rules in a fixed order. Missing numeric fields count as zero, and a candidate is
 * marked promotable only when the sum is above zero.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.EntryWindowState;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CandidateQualityScorer {
    private final EconomicRecoveryPromotionPolicy economicRecoveryPolicy = new EconomicRecoveryPromotionPolicy();

    public CandidateQualityScore score(StrategyCandidate candidate, AgentConfig config) {
        // A null candidate yields a zero score with an empty breakdown and reason
        // MISSING_CANDIDATE instead of throwing.
        if (candidate == null) {
            return new CandidateQualityScore(0, Map.of(), false, "MISSING_CANDIDATE");
        }
        // LinkedHashMap keeps the rules in insertion order. Each key is written exactly once, so
        // the total equals the sum of the listed entries.
        Map<String, Integer> breakdown = new LinkedHashMap<>();
        add(breakdown, "SCORE_REWARD_EXPANDING", candidate.getMarketRegime() == MarketRegime.EXPANDING ? 25 : 0);
        add(breakdown, "SCORE_REWARD_EARLY_EXPANSION", candidate.getEntryTimingPhase() == EntryTimingPhase.EARLY_EXPANSION ? 20 : 0);
        add(breakdown, "SCORE_REWARD_EARLY_VALID", candidate.getEntryWindowState() == EntryWindowState.EARLY_VALID ? 15 : 0);
        // Proportional rewards go through scaled. For example, a cost coverage ratio of 1.5
        // against a full scale of 2.0 gives 0.75 × 20 = 15 points, and any ratio of 2.0 or more
        // caps at 20.
        add(breakdown, "SCORE_REWARD_COST_COVERAGE", scaled(value(candidate.getCostCoverageRatio()), new BigDecimal("2.0"), 20));
        add(breakdown, "SCORE_REWARD_CALIBRATED_RR", scaled(value(candidate.getEstimatedRewardRisk()), new BigDecimal("2.0"), 18));
        add(breakdown, "SCORE_REWARD_EXPECTED_MOVE", value(candidate.getExpectedMovePoints()).compareTo(value(candidate.getEstimatedTradingCost())) > 0 ? 10 : 0);
        add(breakdown, "SCORE_REWARD_PULLBACK", Boolean.TRUE.equals(candidate.getPullbackConfirmed()) ? 8 : 0);
        add(breakdown, "SCORE_REWARD_CONTINUATION", Boolean.TRUE.equals(candidate.getContinuationConfirmed()) ? 8 : 0);
        add(breakdown, "SCORE_REWARD_VWAP_ALIGNMENT", Boolean.TRUE.equals(candidate.getVwapAlignment()) ? 8 : 0);
        add(breakdown, "SCORE_REWARD_EMA_ACCELERATION", positive(candidate.getEmaAcceleration()) ? 8 : 0);
        add(breakdown, "SCORE_REWARD_VOLUME_ACCELERATION", positive(candidate.getVolumeAcceleration()) ? 8 : 0);
        add(breakdown, "SCORE_REWARD_MICRO_RANGE_BREAKOUT", Boolean.TRUE.equals(candidate.getMicroRangeBreakout()) ? 8 : 0);
        add(breakdown, "SCORE_REWARD_MFE_MAE_HISTORY", scaled(value(candidate.getMfeMaeHistoricalQualityScore()), BigDecimal.ONE, 12));
        add(breakdown, "SCORE_REWARD_REALIZED_RR_HISTORY", scaled(value(candidate.getRealizedOrPotentialRR()), new BigDecimal("3.0"), 5));
        add(breakdown, "SCORE_REWARD_RR_ECONOMIC_RECOVERY", economicRecoveryPolicy.isEligible(candidate) ? 15 : 0);
        add(breakdown, "SCORE_REWARD_NET_CAPTURE_OBJECTIVE", netCaptureObjective(candidate) ? 8 : 0);
        // Each regime penalty compares against a different regime value, so at most one of these
        // three fires, and never together with the EXPANDING reward.
        add(breakdown, "SCORE_PENALTY_UNKNOWN", candidate.getMarketRegime() == MarketRegime.UNKNOWN ? -30 : 0);
        add(breakdown, "SCORE_PENALTY_CHOPPY", candidate.getMarketRegime() == MarketRegime.CHOPPY ? -20 : 0);
        add(breakdown, "SCORE_PENALTY_REVERSING", candidate.getMarketRegime() == MarketRegime.REVERSING ? -15 : 0);
        add(breakdown, "SCORE_PENALTY_ENTRY_WINDOW_NONE", candidate.getEntryWindowState() == EntryWindowState.NONE ? -20 : 0);
        add(breakdown, "SCORE_PENALTY_EXHAUSTION", candidate.getEntryTimingPhase() == EntryTimingPhase.EXHAUSTION ? -25 : 0);
        add(breakdown, "SCORE_PENALTY_LATE_EXPANSION", candidate.getEntryTimingPhase() == EntryTimingPhase.LATE_EXPANSION ? -18 : 0);
        // A null coverage ratio counts as zero, so a candidate with no ratio gets this -20 and no
        // coverage reward.
        add(breakdown, "SCORE_PENALTY_LOW_COST_COVERAGE", value(candidate.getCostCoverageRatio()).compareTo(BigDecimal.ONE) < 0 ? -20 : 0);
        add(breakdown, "SCORE_PENALTY_FALSE_BREAKOUT", scaled(value(candidate.getFalseBreakoutRisk()), BigDecimal.ONE, -20));
        // Scales MAE against MFE. MAE 3 with MFE 6 gives 0.5 × -10 = -5. With no MFE the divisor
        // is 1, so any MAE of 1 or more takes the full -10.
        add(breakdown, "SCORE_PENALTY_EXPECTED_MAE", scaled(value(candidate.getMaePoints()), value(candidate.getMfePoints()).signum() > 0 ? value(candidate.getMfePoints()) : BigDecimal.ONE, -10));
        add(breakdown, "SCORE_PENALTY_SELL_SPOT_MARGIN", sellSpotMargin(candidate, config) ? -20 : 0);
        add(breakdown, "SCORE_PENALTY_RR_MISMATCH", rrMismatchPenalty(candidate));
        // Promotable here means only a positive total. CandidateSelectionEngine applies its own
        // hard gates and minimum score on top of this.
        int total = breakdown.values().stream().mapToInt(Integer::intValue).sum();
        return new CandidateQualityScore(total, breakdown, total > 0, total > 0 ? "QUALITY_SCORE_POSITIVE" : "QUALITY_SCORE_NOT_POSITIVE");
    }

    /**
     * Penalizes only sells when the trading mode is SPOT_MARGIN; a null config never triggers it.
     */
    private boolean sellSpotMargin(StrategyCandidate candidate, AgentConfig config) {
        return candidate.getSide() == SignalType.SELL
                && config != null
                && config.getTradingMode() == TradingMode.SPOT_MARGIN;
    }

    private boolean positive(BigDecimal value) {
        return value(value).compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Returns -8 when the estimated and realized RR differ by more than a factor of 10 in either
     * direction. For example, estimated 0.2 against realized 2.5 gives a ratio of 12.5. If either
     * value is zero, negative or missing, no penalty applies, which also keeps the division below
     * off a zero divisor.
     */
    private int rrMismatchPenalty(StrategyCandidate candidate) {
        BigDecimal estimated = value(candidate.getEstimatedRewardRisk());
        BigDecimal realized = value(candidate.getRealizedOrPotentialRR());
        if (estimated.compareTo(BigDecimal.ZERO) <= 0 || realized.compareTo(BigDecimal.ZERO) <= 0) {
            return 0;
        }
        BigDecimal ratio = estimated.max(realized).divide(estimated.min(realized), 4, RoundingMode.HALF_UP);
        return ratio.compareTo(new BigDecimal("10")) > 0 ? -8 : 0;
    }

    /**
     * True when the expected move covers the trading cost at least twice, since move minus cost
     * must be at least cost. Move 10 with cost 5 passes; move 9 with cost 5 fails. A zero or
     * missing cost never qualifies.
     */
    private boolean netCaptureObjective(StrategyCandidate candidate) {
        BigDecimal cost = value(candidate.getEstimatedTradingCost());
        if (cost.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        return value(candidate.getExpectedMovePoints()).subtract(cost).compareTo(cost) >= 0;
    }

    private void add(Map<String, Integer> breakdown, String key, int value) {
        breakdown.put(key, value);
    }

    /**
     * Maps value/fullScale onto 0..maxPoints. Negative values clamp to 0, the ratio is rounded to
     * 4 places and capped at 1, then the product is rounded half-up to an int. A missing or
     * non-positive full scale gives 0, and a negative maxPoints makes this a proportional penalty.
     */
    private int scaled(BigDecimal value, BigDecimal fullScale, int maxPoints) {
        if (value == null || fullScale == null || fullScale.compareTo(BigDecimal.ZERO) <= 0) {
            return 0;
        }
        BigDecimal ratio = value.max(BigDecimal.ZERO).divide(fullScale, 4, RoundingMode.HALF_UP).min(BigDecimal.ONE);
        return ratio.multiply(BigDecimal.valueOf(maxPoints)).setScale(0, RoundingMode.HALF_UP).intValue();
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
