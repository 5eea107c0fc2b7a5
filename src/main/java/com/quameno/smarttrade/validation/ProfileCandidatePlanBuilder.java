/*
 * Turns a proposed entry into a priced plan. It fills in profile defaults, converts configured
 * basis-point costs into fractions of the entry price, and derives stop and take-profit prices. It
 * then computes net reward, net risk and cost coverage, and runs an ordered chain of profile gates
 * that yields the first rejection reason, or null when every gate passes. The plan is always
 * built, even when rejected: the reason travels in invalidationReason and both approval flags
 * start false. Percentages are fractions, so 0.0015 means 0.15%.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.EntryTimingDiagnostics;
import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.EntryWindowState;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.brain.context.TrendStrengthClassification;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.StrategyProfile;
import com.quameno.smarttrade.config.StrategyProfileSettings;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ProfileCandidatePlanBuilder {
    /**
     * Scale for every fractional intermediate value, always rounded HALF_UP; prices are rounded to
     * four places only when the plan is assembled.
     */
    private static final int SCALE = 8;

    /**
     * A null config falls back to AgentConfig defaults and a null profile to SCALP_5M. A null
     * entry price becomes zero, so both planned prices are zero too. Each override replaces its
     * profile setting only when it is non-null.
     */
    public ExecutableCandidatePlan build(String candidateId,
                                         AgentConfig config,
                                         StrategyProfile profile,
                                         SignalType side,
                                         MarketContext context,
                                         BigDecimal entryPrice,
                                         BigDecimal stopDistancePctOverride,
                                         BigDecimal targetDistancePctOverride,
                                         BigDecimal minCostCoverageOverride,
                                         boolean allowSell,
                                         int availableCandles,
                                         int minimumSwingSample) {
        AgentConfig effectiveConfig = config == null ? AgentConfig.defaultConfig() : config;
        StrategyProfile resolvedProfile = profile == null ? StrategyProfile.SCALP_5M : profile;
        StrategyProfileSettings settings = StrategyProfileSettings.forProfile(resolvedProfile);
        BigDecimal entry = value(entryPrice);
        BigDecimal stopPct = stopDistancePctOverride == null ? settings.getMaxStopPct() : stopDistancePctOverride;
        BigDecimal targetPct = targetDistancePctOverride == null ? settings.getMinTargetMovePct() : targetDistancePctOverride;
        BigDecimal minCoverage = minCostCoverageOverride == null ? settings.getMinCostCoverage() : minCostCoverageOverride;
        // The taker fee is charged once for the entry and once for the exit; with 10 bps each
        // becomes 0.00100000.
        BigDecimal entryFee = bps(effectiveConfig.getEstimatedTakerFeeBps());
        BigDecimal exitFee = bps(effectiveConfig.getEstimatedTakerFeeBps());
        // Slippage is doubled to cover both fills, while the spread is counted once.
        BigDecimal slippage = bps(effectiveConfig.getFallbackSlippageBps()).multiply(new BigDecimal("2"));
        BigDecimal spread = bps(effectiveConfig.getFallbackSpreadBps());
        BigDecimal borrow = borrowCostPct(effectiveConfig);
        // Costs are summed as one fraction of the entry price. Example: fees 0.001 + 0.001,
        // slippage 2 × 0.0005, spread 0.0002 and no borrow give 0.0032.
        BigDecimal totalCost = entryFee.add(exitFee).add(slippage).add(spread).add(borrow).setScale(SCALE, RoundingMode.HALF_UP);
        // Negative distances are clamped to zero here, but invalidationReason still receives the
        // unclamped stopPct and targetPct.
        BigDecimal grossReward = targetPct.max(BigDecimal.ZERO).setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal grossRisk = stopPct.max(BigDecimal.ZERO).setScale(SCALE, RoundingMode.HALF_UP);
        // Cost is taken off the reward and added to the risk. Continuing the example with target
        // 0.006 and stop 0.0015: netReward 0.0028 and netRisk 0.0047.
        BigDecimal netReward = grossReward.subtract(totalCost).setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal netRisk = grossRisk.add(totalCost).setScale(SCALE, RoundingMode.HALF_UP);
        // A negative net reward counts as zero, and divide returns zero when netRisk is not
        // positive. In the example 0.0028 / 0.0047 = 0.59574468.
        BigDecimal rr = divide(netReward.max(BigDecimal.ZERO), netRisk);
        // Gross target over total cost, giving 1.875 in the example. The result is zero when every
        // cost is configured at zero, and that fails any positive minimum coverage.
        BigDecimal plannedCoverage = divide(grossReward, totalCost);
        // Coverage as measured by the market context at signal time; it is zero when the context
        // or its ratio is missing.
        BigDecimal contextualCoverage = context == null ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP)
                : value(context.getCostCoverageRatio()).setScale(SCALE, RoundingMode.HALF_UP);
        // SELL puts the stop above the entry and the target below it. Every other side, including
        // null and NONE, is priced as a buy. Entry 100 with risk 0.0015 gives a BUY stop of 99.85.
        BigDecimal stop = side == SignalType.SELL
                ? entry.multiply(BigDecimal.ONE.add(grossRisk))
                : entry.multiply(BigDecimal.ONE.subtract(grossRisk));
        BigDecimal take = side == SignalType.SELL
                ? entry.multiply(BigDecimal.ONE.subtract(grossReward))
                : entry.multiply(BigDecimal.ONE.add(grossReward));
        String invalidation = invalidationReason(resolvedProfile, side, context, stopPct, targetPct, plannedCoverage, contextualCoverage,
                minCoverage, allowSell, availableCandles, minimumSwingSample);
        // Both coverage-at-signal fields receive the contextual value, while the plan-derived
        // ratio goes only to plannedCoverageRatio.
        return ExecutableCandidatePlan.builder()
                .candidateId(candidateId)
                .strategyProfile(resolvedProfile)
                .side(side)
                .entryPrice(entry.setScale(4, RoundingMode.HALF_UP))
                .plannedStopPrice(stop.setScale(4, RoundingMode.HALF_UP))
                .plannedTakeProfitPrice(take.setScale(4, RoundingMode.HALF_UP))
                .stopDistancePct(grossRisk)
                .targetDistancePct(grossReward)
                .estimatedEntryFee(entryFee)
                .estimatedExitFee(exitFee)
                .estimatedSlippage(slippage)
                .estimatedSpread(spread)
                .estimatedBorrowCost(borrow)
                .totalEstimatedCostPct(totalCost)
                .plannedGrossRewardPct(grossReward)
                .plannedNetRewardPct(netReward)
                .plannedGrossRiskPct(grossRisk)
                .plannedNetRiskPct(netRisk)
                .executableRewardRisk(rr)
                .plannedCostCoverageRatio(plannedCoverage)
                .costCoverageRatioAtSignal(contextualCoverage)
                .costCoverageRatio(contextualCoverage)
                .riskManagerApproved(false)
                .feeAwareApproved(false)
                .invalidationReason(invalidation)
                .build();
    }

    /**
     * The gates run in a fixed order and the first match wins, so order decides which reason is
     * reported. For example, a SWING_4H candidate with too few candles and no side reports the
     * sample problem. Each reason starts with a token, and some append their measured values.
     */
    private String invalidationReason(StrategyProfile profile,
                                      SignalType side,
                                      MarketContext context,
                                      BigDecimal stopPct,
                                      BigDecimal targetPct,
                                      BigDecimal plannedCoverage,
                                      BigDecimal contextualCoverage,
                                      BigDecimal minCoverage,
                                      boolean allowSell,
                                      int availableCandles,
                                      int minimumSwingSample) {
        // The candle-count minimum applies only to SWING_4H.
        if (profile == StrategyProfile.SWING_4H && availableCandles < minimumSwingSample) {
            return "PROFILE_REJECT_SWING_SAMPLE_INSUFFICIENT sample=" + availableCandles
                    + " min=" + minimumSwingSample;
        }
        if (side == null || side == SignalType.NONE) {
            return "PROFILE_REJECT_NO_SIDE";
        }
        // SCALP_5M sells are rejected unless the caller passes allowSell.
        if (profile == StrategyProfile.SCALP_5M && side == SignalType.SELL && !allowSell) {
            return "PROFILE_REJECT_SCALP_SELL_SHADOW_ONLY";
        }
        // This gate comes before any context getter is called below, so later checks can read the
        // context without a null test.
        if (context == null || context.getMarketRegime() == null) {
            return "PROFILE_REJECT_CONTEXT_MISSING";
        }
        if (!allowedRegime(profile, context.getMarketRegime())) {
            return "PROFILE_REJECT_REGIME regime=" + context.getMarketRegime();
        }
        // SCALP_5M needs a STRONG or EXPLOSIVE trend; a null classification also rejects.
        if (profile == StrategyProfile.SCALP_5M
                && context.getTrendClassification() != TrendStrengthClassification.STRONG
                && context.getTrendClassification() != TrendStrengthClassification.EXPLOSIVE) {
            return "PROFILE_REJECT_SCALP_TREND trendClassification=" + context.getTrendClassification();
        }
        if (profile == StrategyProfile.SCALP_5M
                && context.getEntryWindowState() != EntryWindowState.EARLY_VALID) {
            return "PROFILE_REJECT_SCALP_ENTRY_WINDOW window=" + context.getEntryWindowState();
        }
        // A missing timing diagnostic becomes NO_SETUP, and no profile accepts that phase.
        EntryTimingPhase phase = timingPhase(context);
        if (!allowedTiming(profile, phase)) {
            return "PROFILE_REJECT_TIMING phase=" + phase;
        }
        // Both coverages face the same minimum, and the contextual ratio is checked first.
        if (contextualCoverage.compareTo(minCoverage) < 0) {
            return "PROFILE_REJECT_COST_COVERAGE coverage=" + contextualCoverage + " min=" + minCoverage;
        }
        if (plannedCoverage.compareTo(minCoverage) < 0) {
            return "PROFILE_REJECT_PLANNED_COST_COVERAGE coverage=" + plannedCoverage + " min=" + minCoverage;
        }
        // The SCALP_5M stop ceiling is inclusive, so exactly 0.0015 passes.
        if (profile == StrategyProfile.SCALP_5M && stopPct.compareTo(new BigDecimal("0.0015")) > 0) {
            return "PROFILE_REJECT_STOP_TOO_WIDE stopPct=" + stopPct + " max=0.0015";
        }
        // DAYTRADE_1H stops must lie within 0.0040 to 0.0070 inclusive; other profiles have no
        // stop bound here.
        if (profile == StrategyProfile.DAYTRADE_1H
                && (stopPct.compareTo(new BigDecimal("0.0040")) < 0 || stopPct.compareTo(new BigDecimal("0.0070")) > 0)) {
            return "PROFILE_REJECT_DAYTRADE_STOP_OUT_OF_RANGE stopPct=" + stopPct;
        }
        // This is the last gate, so a non-positive target is reported only when everything else
        // passes.
        if (targetPct.compareTo(BigDecimal.ZERO) <= 0) {
            return "PROFILE_REJECT_TARGET_MISSING";
        }
        return null;
    }

    /**
     * Every profile, including ones not named, accepts only EXPANDING or TRENDING; both branches
     * give the same answer.
     */
    private boolean allowedRegime(StrategyProfile profile, MarketRegime regime) {
        if (profile == StrategyProfile.SCALP_5M || profile == StrategyProfile.DAYTRADE_1H) {
            return regime == MarketRegime.EXPANDING || regime == MarketRegime.TRENDING;
        }
        return regime == MarketRegime.EXPANDING || regime == MarketRegime.TRENDING;
    }

    /**
     * SCALP_5M excludes MID_EXPANSION; every other profile accepts all three listed phases.
     */
    private boolean allowedTiming(StrategyProfile profile, EntryTimingPhase phase) {
        if (profile == StrategyProfile.SCALP_5M) {
            return phase == EntryTimingPhase.BREAKOUT_CONFIRMATION || phase == EntryTimingPhase.EARLY_EXPANSION;
        }
        if (profile == StrategyProfile.DAYTRADE_1H) {
            return phase == EntryTimingPhase.BREAKOUT_CONFIRMATION
                    || phase == EntryTimingPhase.EARLY_EXPANSION
                    || phase == EntryTimingPhase.MID_EXPANSION;
        }
        return phase == EntryTimingPhase.BREAKOUT_CONFIRMATION
                || phase == EntryTimingPhase.EARLY_EXPANSION
                || phase == EntryTimingPhase.MID_EXPANSION;
    }

    private EntryTimingPhase timingPhase(MarketContext context) {
        EntryTimingDiagnostics diagnostics = context == null ? null : context.getEntryTimingDiagnostics();
        return diagnostics == null || diagnostics.getEntryTimingPhase() == null
                ? EntryTimingPhase.NO_SETUP
                : diagnostics.getEntryTimingPhase();
    }

    /**
     * Negative inputs are clamped to zero before dividing by 10000; for example, 7.5 bps becomes
     * 0.00075000.
     */
    private BigDecimal bps(double bps) {
        return BigDecimal.valueOf(Math.max(0.0, bps)).divide(new BigDecimal("10000"), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * The hourly borrow rate is prorated over the lookahead minutes and added for every side, not
     * only SELL. Example: 1 bps hourly over 30 minutes gives 0.0001 × 30 / 60 = 0.00005000.
     * Negative minutes count as zero.
     */
    private BigDecimal borrowCostPct(AgentConfig config) {
        BigDecimal hourly = bps(config.getEstimatedBorrowHourlyBps());
        BigDecimal minutes = BigDecimal.valueOf(Math.max(0L, config.getBorrowCostLookaheadMinutes()));
        return hourly.multiply(minutes).divide(new BigDecimal("60"), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Returns zero for a null or non-positive denominator and treats a null numerator as zero.
     */
    private BigDecimal divide(BigDecimal numerator, BigDecimal denominator) {
        if (denominator == null || denominator.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        return value(numerator).divide(denominator, SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP) : value;
    }
}
