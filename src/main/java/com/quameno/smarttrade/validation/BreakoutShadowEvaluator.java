/*
 * Replays one candidate through the breakout detector and hybrid gate so they can be compared with
 * the legacy decision. evaluate analyses breakout quality at the decision candle and plans a probe
 * entry. It then re-analyses with follow-through up to an index from evaluationIndexBeforeStop and
 * plans again. Both results go to the hybrid gate, and everything is packed into a
 * BreakoutShadowComparison together with a shadowDecision label. It returns null when a required
 * input is missing or the side is neither BUY nor SELL.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.breakout.BreakoutDirection;
import com.quameno.smarttrade.brain.breakout.BreakoutQualityAnalyzer;
import com.quameno.smarttrade.brain.breakout.BreakoutQualityResult;
import com.quameno.smarttrade.brain.breakout.ProbabilisticEntryPlan;
import com.quameno.smarttrade.brain.breakout.ProbabilisticEntryPlanner;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.util.List;

public class BreakoutShadowEvaluator {

    private final BreakoutQualityAnalyzer qualityAnalyzer = new BreakoutQualityAnalyzer();
    private final ProbabilisticEntryPlanner entryPlanner = new ProbabilisticEntryPlanner();

    private final HybridBreakoutGate hybridGate = new HybridBreakoutGate();

    public BreakoutShadowComparison evaluate(
            CandidateOutcomeDiagnostics outcome,
            MarketContext context,
            List<MarketData> candles,
            int decisionIndex,
            int entryIndex,
            int horizonCandles,
            ExecutableCandidatePlan plan,
            PaperTestScenario scenario
    ) {
        // scenario is not checked here and is passed to the hybrid gate unchanged.
        if (outcome == null || context == null || candles == null || plan == null) return null;
        BreakoutDirection direction = direction(plan.getSide());
        if (direction == BreakoutDirection.NONE) return null;

        BreakoutQualityResult signalAssessment = qualityAnalyzer.analyzeAtSignal(context, candles, decisionIndex, direction);
        // The context ATR feeds both the signal plan and the follow-through plan, so both are
        // sized on the same volatility.
        ProbabilisticEntryPlan signalPlan = entryPlanner.plan(signalAssessment, context.getAtrPoints());

        // Limiting follow-through to candles before the stop touch keeps the observed assessment
        // from seeing the stop-out itself.
        int evaluationIndex = evaluationIndexBeforeStop(plan.getSide(), plan, candles, decisionIndex, entryIndex, horizonCandles);
        BreakoutQualityResult observedAssessment = qualityAnalyzer.analyzeWithFollowThrough(context, candles, decisionIndex, evaluationIndex, direction);
        ProbabilisticEntryPlan observedPlan = entryPlanner.plan(observedAssessment, context.getAtrPoints());

        // Only the exact reason code EXECUTABLE_PLAN_APPROVED counts as legacy approval.
        boolean legacyApproved = "EXECUTABLE_PLAN_APPROVED".equals(outcome.reasonCode());
        // A failure needs both an invalidated follow-through and a stop-first plan-aware outcome;
        // a null plan-aware outcome gives false.
        boolean failedBeforeStop = observedAssessment.followThrough().invalidated()
                && outcome.planAwareOutcome() != null
                && outcome.planAwareOutcome().stopFirst();
        HybridBreakoutDecision hybrid = hybridGate.evaluate(scenario, outcome.executionMode(), plan.getSide(), context, candles, decisionIndex, signalAssessment, signalPlan, observedAssessment, observedPlan);

        return new BreakoutShadowComparison(
                outcome.candidateId(),
                legacyApproved,
                signalPlan.probeEntryAllowed(),
                observedPlan.scaleInAllowed(),
                observedPlan.add1Allowed(),
                observedPlan.add2Allowed(),
                signalAssessment.qualityScore().totalScore(),
                signalAssessment.qualityScore().estimatedProbability(),
                qualityBand(signalAssessment.qualityScore().totalScore()),
                signalAssessment.phase(),
                signalAssessment.exhaustion().exhausted(),
                signalAssessment.exhaustion().exhaustionScore(),
                signalAssessment.exhaustion().state().name(),
                observedAssessment.followThrough().evaluated(),
                observedAssessment.followThrough().accepted(),
                observedAssessment.followThrough().strong(),
                failedBeforeStop,
                observedAssessment.followThrough().candlesObserved(),
                observedAssessment.followThrough().closesAccepted(),
                observedAssessment.followThrough().retainedMovePct(),
                observedAssessment.followThrough().retestHeld(),
                observedAssessment.followThrough().blockingSignals(),
                observedAssessment.followThrough().reasonCode(),
                hybrid.softConfirmationApplicable(),
                hybrid.softConfirmationApproved(),
                hybrid.softConfirmationStrong(),
                hybrid.softConfirmationScore(),
                hybrid.softConfirmationReasonCode(),
                hybrid.softConfirmationEntryIndex(),
                hybrid.detectorVsSoftConfirmation(),
                hybrid.starterAllowed(),
                hybrid.microProbeOnly(),
                hybrid.starterExposureFraction(),
                hybrid.add1Allowed(),
                hybrid.add2Allowed(),
                hybrid.starterDecision(),
                hybrid.scaleInDecision(),
                hybrid.reasons(),
                shadowDecision(signalPlan, observedPlan, signalAssessment),
                signalAssessment.qualityScore().components(),
                observedAssessment.auditTrail()
        );
    }

    private int evaluationIndexBeforeStop(
            SignalType side,
            ExecutableCandidatePlan plan,
            List<MarketData> candles,
            int decisionIndex,
            int entryIndex,
            int horizonCandles
    ) {
        // The horizon is at least 1 and the window is capped at the last candle; with 100 candles,
        // entry 40 and horizon 10, lastIndex is 50.
        int lastIndex = Math.min(candles.size() - 1, entryIndex + Math.max(1, horizonCandles));
        // Follow-through is observed at most three candles after the decision and never on or after
        // the candle that touches the planned stop.
        int evaluationIndex = Math.min(lastIndex, decisionIndex + 3);
        // The scan starts at the later of the candle after the decision and the entry candle, and
        // a touch counts even when the price only equals the stop. With decision 20, entry 21 and
        // a first touch at candle 22, the result is 21 instead of 23. A touch at 21 gives 20, the
        // decision candle itself.
        for (int i = Math.max(decisionIndex + 1, entryIndex); i <= lastIndex; i++) {
            MarketData candle = candles.get(i);
            boolean stopTouched = side == SignalType.BUY
                    ? candle.getLow().compareTo(plan.getPlannedStopPrice()) <= 0
                    : candle.getHigh().compareTo(plan.getPlannedStopPrice()) >= 0;
            if (stopTouched) {
                return Math.min(evaluationIndex, i - 1);
            }
        }
        return evaluationIndex;
    }

    /**
     * The label follows a fixed order. A blocked probe at the signal is labelled by whether
     * exhaustion caused it. After that, scale-in beats probe-only, and anything else means the
     * probe was invalidated.
     */
    private String shadowDecision(
            ProbabilisticEntryPlan signalPlan,
            ProbabilisticEntryPlan observedPlan,
            BreakoutQualityResult signalAssessment
    ) {
        if (!signalPlan.probeEntryAllowed()) {
            return signalAssessment.exhaustion().exhausted()
                    ? "SHADOW_BLOCK_EXHAUSTION"
                    : "SHADOW_BLOCK_SIGNAL_QUALITY";
        }
        if (observedPlan.scaleInAllowed()) return "SHADOW_PROBE_THEN_SCALE_IN";
        if (observedPlan.eligible()) return "SHADOW_PROBE_ONLY";
        return "SHADOW_PROBE_THEN_INVALIDATE";
    }

    private String qualityBand(int score) {
        // The thresholds are inclusive: 70 is HIGH, 69 and 55 are MEDIUM, and 54 is LOW.
        return score >= 70 ? "HIGH" : score >= 55 ? "MEDIUM" : "LOW";
    }

    private BreakoutDirection direction(SignalType side) {
        return side == SignalType.BUY
                ? BreakoutDirection.BULLISH
                : side == SignalType.SELL ? BreakoutDirection.BEARISH : BreakoutDirection.NONE;
    }
}
