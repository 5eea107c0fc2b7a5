/*
 * Replays the candles that follow a trading signal to measure how far price moved for and against
 * the candidate. It then packs those excursions, reward-risk ratios, cost coverage and an
 * estimator audit into one diagnostics record. The public overloads only fill defaults, and all of
 * them meet in analyzeInternal. The plan-aware entry also runs planMetrics, which walks the same
 * candles against a planned stop and take-profit, with a stop that may move for buys; its results
 * replace the plain excursions. The only state is one reward-risk estimator reused across calls.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.ai.AIPayoffAssessment;
import com.quameno.smarttrade.brain.ai.AITimingAssessment;
import com.quameno.smarttrade.brain.context.EntryTimingDiagnostics;
import com.quameno.smarttrade.brain.context.EntryTimingMode;
import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.EntryWindowState;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.brain.context.RewardRiskEstimate;
import com.quameno.smarttrade.brain.context.RewardRiskEstimator;
import com.quameno.smarttrade.brain.context.TrendStrengthClassification;
import com.quameno.smarttrade.brain.cost.TradingCostEstimate;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class CandidateOutcomeAnalyzer {
    private final RewardRiskEstimator rewardRiskEstimator = new RewardRiskEstimator();

    /**
     * Defaults the timeframe to UNKNOWN and leaves the AI assessments and confidence null; the
     * confidence later becomes zero.
     */
    public CandidateOutcomeDiagnostics analyze(String candidateId, int candleIndex, SignalType side, CandidateSource source, MarketContext marketContext, EntryTimingDiagnostics timingDiagnostics, List<MarketData> candles, int decisionIndex, int horizonCandles, BigDecimal estimatedCost, BigDecimal estimatedRewardRisk, ExecutionMode executionMode, String reasonCode) {
        return analyze(candidateId, candleIndex, side, source, marketContext, timingDiagnostics, candles, decisionIndex, horizonCandles, estimatedCost, estimatedRewardRisk, executionMode, reasonCode, "UNKNOWN", null, null, null);
    }

    public CandidateOutcomeDiagnostics analyze(String candidateId, int candleIndex, SignalType side, CandidateSource source, MarketContext marketContext, EntryTimingDiagnostics timingDiagnostics, List<MarketData> candles, int decisionIndex, int horizonCandles, BigDecimal estimatedCost, BigDecimal estimatedRewardRisk, ExecutionMode executionMode, String reasonCode, String timeframe) {
        return analyze(candidateId, candleIndex, side, source, marketContext, timingDiagnostics, candles, decisionIndex, horizonCandles, estimatedCost, estimatedRewardRisk, executionMode, reasonCode, timeframe, null, null, null);
    }

    /**
     * Runs the open-ended replay: there is no plan, and the entry candle is the one after the
     * decision candle.
     */
    public CandidateOutcomeDiagnostics analyze(String candidateId, int candleIndex, SignalType side, CandidateSource source, MarketContext marketContext, EntryTimingDiagnostics timingDiagnostics, List<MarketData> candles, int decisionIndex, int horizonCandles, BigDecimal estimatedCost, BigDecimal estimatedRewardRisk, ExecutionMode executionMode, String reasonCode, String timeframe, AITimingAssessment aiTimingAssessment, AIPayoffAssessment aiPayoffAssessment, BigDecimal aiConfidence) {
        return analyzeInternal(candidateId, candleIndex, side, source, marketContext, timingDiagnostics, candles, decisionIndex, horizonCandles, estimatedCost, estimatedRewardRisk, executionMode, reasonCode, timeframe, aiTimingAssessment, aiPayoffAssessment, aiConfidence, null, null);
    }

    /**
     * Takes an explicit entry index and a plan, so the entry price comes from the plan rather than
     * a candle open; the AI fields stay null.
     */
    public CandidateOutcomeDiagnostics analyzePlanAware(String candidateId,
                                                        int candleIndex,
                                                        SignalType side,
                                                        CandidateSource source,
                                                        MarketContext marketContext,
                                                        EntryTimingDiagnostics timingDiagnostics,
                                                        List<MarketData> candles,
                                                        int decisionIndex,
                                                        int entryIndex,
                                                        int horizonCandles,
                                                        BigDecimal estimatedCost,
                                                        BigDecimal estimatedRewardRisk,
                                                        ExecutionMode executionMode,
                                                        String reasonCode,
                                                        String timeframe,
                                                        ExecutableCandidatePlan plan) {
        return analyzeInternal(candidateId, candleIndex, side, source, marketContext, timingDiagnostics, candles,
                decisionIndex, horizonCandles, estimatedCost, estimatedRewardRisk, executionMode, reasonCode,
                timeframe, null, null, null, plan, entryIndex);
    }

    private CandidateOutcomeDiagnostics analyzeInternal(String candidateId, int candleIndex, SignalType side, CandidateSource source, MarketContext marketContext, EntryTimingDiagnostics timingDiagnostics, List<MarketData> candles, int decisionIndex, int horizonCandles, BigDecimal estimatedCost, BigDecimal estimatedRewardRisk, ExecutionMode executionMode, String reasonCode, String timeframe, AITimingAssessment aiTimingAssessment, AIPayoffAssessment aiPayoffAssessment, BigDecimal aiConfidence, ExecutableCandidatePlan plan, Integer forcedEntryIndex) {
        // Returns null when there are no candles, no later candle to enter on, or no direction.
        // decisionIndex must be at most size minus two: with five candles, 3 is accepted and 4 is
        // not.
        if (candles == null || decisionIndex >= candles.size() - 1 || side == null || side == SignalType.NONE) {
            return null;
        }
        // Without a forced index, entry is the next candle. A forced index is clamped into the
        // list, so -3 becomes 0, and 99 with ten candles becomes 9.
        int entryIndex = forcedEntryIndex == null
                ? Math.min(candles.size() - 1, decisionIndex + 1)
                : Math.max(0, Math.min(candles.size() - 1, forcedEntryIndex));
        // The window spans at least one candle past entry, even for a zero or negative horizon,
        // and is cut at the list end: entry 7, horizon 5 and ten candles gives candles 7 to 9.
        int lastIndex = Math.min(candles.size() - 1, entryIndex + Math.max(1, horizonCandles));
        BigDecimal entry = plan == null ? candles.get(entryIndex).getOpen() : plan.getEntryPrice();
        BigDecimal mfe = BigDecimal.ZERO;
        BigDecimal mae = BigDecimal.ZERO;
        int timeToMfe = 0;
        int timeToMae = 0;
        BigDecimal worstBeforeMfe = BigDecimal.ZERO;
        // Favourable and adverse moves run from the entry price to the candle extremes, the high
        // and low swapping roles between buys and sells. The favourable check runs before the
        // adverse one, so worstBeforeMfe holds the adverse extreme of earlier candles only, not
        // that of the candle that sets the new maximum.
        for (int i = entryIndex; i <= lastIndex; i++) {
            MarketData candle = candles.get(i);
            BigDecimal favorable = side == SignalType.BUY ? candle.getHigh().subtract(entry) : entry.subtract(candle.getLow());
            BigDecimal adverse = side == SignalType.BUY ? entry.subtract(candle.getLow()) : candle.getHigh().subtract(entry);
            if (favorable.compareTo(mfe) > 0) {
                mfe = favorable;
                timeToMfe = i - entryIndex;
                worstBeforeMfe = mae;
            }
            if (adverse.compareTo(mae) > 0) {
                mae = adverse;
                timeToMae = i - entryIndex;
            }
        }
        // Cost is a price distance. It is either the caller's estimate scaled to eight places, or
        // entry times the plan's total estimated cost value, e.g. 2000 × 0.0015 = 3.00000000.
        BigDecimal cost = plan == null
                ? value(estimatedCost)
                : entry.multiply(value(plan.getTotalEstimatedCostPct())).setScale(8, RoundingMode.HALF_UP);
        PlanMetrics planMetrics = null;
        // Stop first here means the largest adverse move peaked no later than the largest
        // favourable one, ties included, provided any adverse move happened at all.
        boolean didHitStopFirst = timeToMae <= timeToMfe && mae.compareTo(BigDecimal.ZERO) > 0;
        PlanAwareCandidateOutcome planAwareOutcome = null;
        // Plan results replace every excursion figure and the stop-first flag, so the plain loop
        // above only counts when no plan is given.
        if (plan != null) {
            planMetrics = planMetrics(side, marketContext, candles, entryIndex, lastIndex, entry, plan, cost);
            mfe = planMetrics.mfe();
            mae = planMetrics.mae();
            timeToMfe = planMetrics.timeToMfe();
            timeToMae = planMetrics.timeToMae();
            worstBeforeMfe = planMetrics.worstBeforeMfe();
            didHitStopFirst = planMetrics.outcome().stopFirst();
            planAwareOutcome = planMetrics.outcome();
        }
        mfe = mfe.max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
        mae = mae.max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
        // Without market context, expected move is zero and the realised MAE stands in as the ATR
        // input. Slippage is zero, and the whole cost goes in as total trading cost points.
        RewardRiskEstimate estimate = rewardRiskEstimator.estimate(
                entry,
                marketContext == null ? BigDecimal.ZERO : marketContext.getExpectedMovePoints(),
                TradingCostEstimate.builder()
                        .slippagePoints(BigDecimal.ZERO)
                        .totalTradingCostPoints(cost)
                        .build(),
                marketContext == null ? mae : marketContext.getAtrPoints(),
                null
        );
        // Realised RR is the plan's executable RR when a plan is present, otherwise MFE over MAE,
        // e.g. 6 / 4 = 1.50000000. No adverse move gives zero rather than a division by zero.
        BigDecimal rr = planAwareOutcome != null
                ? planAwareOutcome.executableRR()
                : (mae.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO.setScale(8) : mfe.divide(mae, 8, RoundingMode.HALF_UP));
        // Both ratios guard their divisor: zero cost gives zero coverage, and zero MFE gives a
        // zero adverse-before-MFE ratio.
        BigDecimal mfeCostCoverage = cost.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO.setScale(8) : mfe.divide(cost, 8, RoundingMode.HALF_UP);
        BigDecimal adverseBeforeMfeRatio = mfe.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO.setScale(8) : worstBeforeMfe.divide(mfe, 8, RoundingMode.HALF_UP);
        BigDecimal normalizedEstimatedRewardRisk = estimate.estimatedRewardRiskNormalized();
        // The audit and the diagnostics share the same error figure, estimate minus realised RR.
        // The two booleans mark an estimate below and above realised, and both are false on a tie.
        RewardRiskEstimatorAudit audit = new RewardRiskEstimatorAudit(
                candidateId,
                source,
                side,
                timeframe == null || timeframe.isBlank() ? "UNKNOWN" : timeframe,
                entry.setScale(8, RoundingMode.HALF_UP),
                estimate.estimatedTargetPoints(),
                estimate.estimatedStopPoints(),
                estimate.expectedMovePoints(),
                estimate.estimatedTradingCostPoints(),
                marketContext == null ? BigDecimal.ZERO.setScale(8) : value(marketContext.getCostCoverageRatio()),
                estimate.estimatedRewardRiskRaw(),
                normalizedEstimatedRewardRisk,
                rr,
                mfe,
                mae,
                mfe.subtract(cost).setScale(8, RoundingMode.HALF_UP),
                normalizedEstimatedRewardRisk.subtract(rr).setScale(8, RoundingMode.HALF_UP),
                normalizedEstimatedRewardRisk.compareTo(rr) < 0,
                normalizedEstimatedRewardRisk.compareTo(rr) > 0,
                estimate.warnings()
        );
        // After-cost figures subtract cost from MFE and add it to MAE. The best price is entry
        // plus MFE for buys and entry minus MFE for sells, and the RR thresholds 1, 1.5 and 2 are
        // inclusive. Missing context or timing falls back to fixed enum defaults, and a blank
        // reason code becomes UNKNOWN.
        return new CandidateOutcomeDiagnostics(
                candidateId,
                candleIndex,
                side,
                source,
                mfe,
                mae,
                mfe.subtract(cost).setScale(8, RoundingMode.HALF_UP),
                mae.add(cost).setScale(8, RoundingMode.HALF_UP),
                rr,
                entry.add(side == SignalType.BUY ? mfe : mfe.negate()).setScale(8, RoundingMode.HALF_UP),
                worstBeforeMfe.setScale(8, RoundingMode.HALF_UP),
                timeToMfe,
                timeToMae,
                rr.compareTo(BigDecimal.ONE) >= 0,
                rr.compareTo(new BigDecimal("1.5")) >= 0,
                rr.compareTo(new BigDecimal("2.0")) >= 0,
                didHitStopFirst,
                marketContext == null ? BigDecimal.ZERO.setScale(8) : value(marketContext.getCostCoverageRatio()),
                mfeCostCoverage,
                adverseBeforeMfeRatio,
                normalizedEstimatedRewardRisk,
                normalizedEstimatedRewardRisk.subtract(rr).setScale(8, RoundingMode.HALF_UP),
                executionMode,
                marketContext == null ? MarketRegime.UNKNOWN : marketContext.getMarketRegime(),
                marketContext == null ? TrendStrengthClassification.DEAD : marketContext.getTrendClassification(),
                marketContext == null ? EntryWindowState.NONE : marketContext.getEntryWindowState(),
                timingDiagnostics == null ? EntryTimingPhase.NO_SETUP : timingDiagnostics.getEntryTimingPhase(),
                timingDiagnostics == null ? EntryTimingMode.BREAKOUT_CLOSE_CONFIRMATION : timingDiagnostics.getEntryTimingMode(),
                reasonCode == null || reasonCode.isBlank() ? "UNKNOWN" : reasonCode,
                aiTimingAssessment,
                aiPayoffAssessment,
                value(aiConfidence),
                audit,
                planAwareOutcome,
                null,
                null);
    }

    /**
     * Unlike the report generator's helper, this one also rescales to eight places half-up, so the
     * values stored in the records share one scale.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO.setScale(8) : value.setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Walks the window candle by candle against the plan and stops at the first exit. Each candle
     * checks the stop before anything else. So when a candle spans both stop and take-profit it is
     * treated as stopped, and that candle's favourable move is never counted.
     */
    private PlanMetrics planMetrics(SignalType side,
                                    MarketContext marketContext,
                                    List<MarketData> candles,
                                    int entryIndex,
                                    int lastIndex,
                                    BigDecimal entry,
                                    ExecutableCandidatePlan plan,
                                    BigDecimal cost) {
        // Distances are absolute, so they hold for both sides whichever way stop and take sit from
        // entry.
        BigDecimal stopDistance = plan.getPlannedStopPrice().subtract(entry).abs();
        BigDecimal takeDistance = plan.getPlannedTakeProfitPrice().subtract(entry).abs();
        BigDecimal mfe = BigDecimal.ZERO;
        BigDecimal mae = BigDecimal.ZERO;
        BigDecimal worstBeforeMfe = BigDecimal.ZERO;
        int timeToMfe = 0;
        int timeToMae = 0;
        boolean stopFirst = false;
        boolean takeFirst = false;
        boolean bothTouched = false;
        // Starts at the planned stop and, for buys only, may be moved each candle by the profit
        // lock; the stop test always uses this moving value.
        BigDecimal effectiveStop = plan.getPlannedStopPrice();
        BigDecimal profitLockPrice = null;
        BigDecimal trailingStopPrice = null;
        boolean profitLockArmed = false;
        boolean trailingStopArmed = false;
        String protectedExitReason = null;
        String protectedOutcome = null;
        ProfitLockAfterCost profitLock = new ProfitLockAfterCost();
        for (int i = entryIndex; i <= lastIndex; i++) {
            MarketData candle = candles.get(i);
            boolean stopTouched = side == SignalType.BUY
                    ? candle.getLow().compareTo(effectiveStop) <= 0
                    : candle.getHigh().compareTo(effectiveStop) >= 0;
            boolean takeTouched = side == SignalType.BUY
                    ? candle.getHigh().compareTo(plan.getPlannedTakeProfitPrice()) >= 0
                    : candle.getLow().compareTo(plan.getPlannedTakeProfitPrice()) <= 0;
            // A stop hit before any protection arms counts as a loss of the full stop distance.
            // Once a protected exit reason exists, the hit records that reason as the outcome
            // instead, and stopFirst stays false.
            if (stopTouched) {
                if (protectedExitReason == null) {
                    mae = mae.max(stopDistance);
                    stopFirst = true;
                } else {
                    protectedOutcome = protectedExitReason;
                }
                timeToMae = i - entryIndex;
                // Records whether the same candle also reached the take-profit; this only selects
                // the conservative same-candle label.
                bothTouched = takeTouched;
                break;
            }
            BigDecimal favorable = side == SignalType.BUY ? candle.getHigh().subtract(entry) : entry.subtract(candle.getLow());
            BigDecimal adverse = side == SignalType.BUY ? entry.subtract(candle.getLow()) : candle.getHigh().subtract(entry);
            // On the take-profit candle, MFE is capped at the take distance, because the walk ends
            // on that candle.
            if (favorable.compareTo(mfe) > 0) {
                mfe = takeTouched ? takeDistance : favorable;
                timeToMfe = i - entryIndex;
                worstBeforeMfe = mae;
            }
            if (adverse.compareTo(mae) > 0) {
                mae = adverse;
                timeToMae = i - entryIndex;
            }
            if (takeTouched) {
                takeFirst = true;
                break;
            }
            // Protection runs only after a candle passes without an exit, and it sees the previous
            // candle (null on the first one), so a moved stop applies from the next candle on.
            // Sell candidates never get a profit lock or a trailing stop.
            if (side == SignalType.BUY) {
                ProfitLockAfterCost.Protection protection = profitLock.updateBuy(
                        entry,
                        effectiveStop,
                        favorable,
                        cost,
                        i > entryIndex ? candles.get(i - 1) : null,
                        marketContext
                );
                effectiveStop = protection.effectiveStop();
                // The armed flags latch true, while the prices and the exit reason keep the latest
                // value reported.
                if (protection.profitLockArmed()) {
                    profitLockPrice = protection.profitLockPrice();
                    profitLockArmed = true;
                    protectedExitReason = protection.exitReason();
                }
                if (protection.trailingStopArmed()) {
                    trailingStopPrice = protection.trailingStopPrice();
                    trailingStopArmed = true;
                }
            }
        }
        BigDecimal scaledMfe = mfe.max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
        BigDecimal scaledMae = mae.max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
        BigDecimal executableMfeAfterCost = scaledMfe.subtract(cost).setScale(8, RoundingMode.HALF_UP);
        // Executable RR divides after-cost MFE, floored at zero, by stop distance plus cost: stop
        // 10, cost 2 and MFE 26 give 24 / 12 = 2.00000000. A net risk that is not positive gives
        // zero.
        BigDecimal netRisk = stopDistance.add(cost);
        BigDecimal executableRr = netRisk.compareTo(BigDecimal.ZERO) <= 0
                ? BigDecimal.ZERO.setScale(8)
                : executableMfeAfterCost.max(BigDecimal.ZERO).divide(netRisk, 8, RoundingMode.HALF_UP);
        // Label priority is: protected exit reason, then stop first (the same-candle label when
        // the take was also touched), then take first, else still open at the horizon.
        String outcome = protectedOutcome != null
                ? protectedOutcome
                : (stopFirst
                ? (bothTouched ? "STOP_FIRST_SAME_CANDLE_CONSERVATIVE" : "STOP_FIRST")
                : (takeFirst ? "TAKE_FIRST" : "OPEN_WITHIN_PLAN_HORIZON"));
        PlanAwareCandidateOutcome result = new PlanAwareCandidateOutcome(
                plan.getPlannedStopPrice(),
                plan.getPlannedTakeProfitPrice(),
                stopFirst,
                takeFirst,
                bothTouched,
                scaledMfe,
                scaledMae,
                executableMfeAfterCost,
                executableRr,
                outcome,
                profitLockPrice,
                trailingStopPrice,
                profitLockArmed,
                trailingStopArmed,
                protectedOutcome
        );
        return new PlanMetrics(scaledMfe, scaledMae, worstBeforeMfe, timeToMfe, timeToMae, result);
    }

    /**
     * Carries the plan walk's figures back to analyzeInternal, which copies them over its own;
     * worstBeforeMfe is left unscaled here and is scaled later.
     */
    private record PlanMetrics(
            BigDecimal mfe,
            BigDecimal mae,
            BigDecimal worstBeforeMfe,
            int timeToMfe,
            int timeToMae,
            PlanAwareCandidateOutcome outcome
    ) {
    }
}
