/*
 * Combines a breakout detector's entry plans with a soft candle confirmation to decide whether a
 * starter position opens, at what exposure, and whether two later add-ons may follow. evaluate
 * first computes the soft outcome, then resolves the starter by a fixed precedence. It derives
 * ADD-1 from the starter and ADD-2 from ADD-1, and returns everything with reason codes as a
 * HybridBreakoutDecision. The signal-time plan governs the starter, while the observed plan and
 * assessment govern the adds.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.breakout.BreakoutExhaustionState;
import com.quameno.smarttrade.brain.breakout.BreakoutQualityResult;
import com.quameno.smarttrade.brain.breakout.ProbabilisticEntryPlan;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Dual-factor controller.
 *
 * <p>Starter requires the detector's probabilistic plan. When the soft gate applies and
 * <code>SoftConfirmationEvaluator</code> rejects, SAFE blocks the starter and other modes reduce it
 * to a micro probe. ADD-1 and ADD-2 always require both factors plus healthy detector exhaustion.
 * Soft confirmation never creates a trade by itself.</p>
 */
public class HybridBreakoutGate {

    /**
     * Starter exposure used when a non-SAFE mode keeps a starter that soft confirmation rejected.
     */
    private static final BigDecimal MICRO_PROBE_FRACTION = new BigDecimal("0.05");

    private final SoftConfirmationEvaluator softConfirmationEvaluator = new SoftConfirmationEvaluator();

    public HybridBreakoutDecision evaluate(
            PaperTestScenario scenario,
            ExecutionMode executionMode,
            SignalType side,
            MarketContext context,
            List<MarketData> candles,
            int decisionIndex,
            BreakoutQualityResult signalAssessment,
            ProbabilisticEntryPlan signalPlan,
            BreakoutQualityResult observedAssessment,
            ProbabilisticEntryPlan observedPlan
    ) {
        // Soft evaluation runs even when the detector blocks, so the comparison label can record
        // the disagreement.
        SoftDecision soft = softDecision(
                scenario,
                side,
                context,
                candles,
                decisionIndex,
                signalPlan.probeEntryAllowed()
        );

        List<String> reasons = new ArrayList<>();
        boolean starterAllowed = false;
        boolean microProbeOnly = false;
        BigDecimal starterExposure = BigDecimal.ZERO;
        String starterDecision;

        // Precedence: a detector block wins, then an inapplicable soft gate, then soft approval,
        // then the SAFE block, and otherwise a micro probe.
        if (!signalPlan.probeEntryAllowed()) {
            // The block code tells detector exhaustion apart from any other detector refusal.
            starterDecision = signalAssessment.exhaustion().exhausted()
                    ? "HYBRID_BLOCK_LAST_BREATH"
                    : "HYBRID_BLOCK_DETECTOR_STARTER";
            reasons.add(signalPlan.reasonCode());
        } else if (!soft.applicable()) {
            starterAllowed = true;
            starterExposure = signalPlan.initialExposureFraction();
            starterDecision = "HYBRID_DETECTOR_ONLY_STARTER";
            reasons.add("SOFT_CONFIRMATION_NOT_APPLICABLE");
        } else if (soft.approved()) {
            starterAllowed = true;
            starterExposure = signalPlan.initialExposureFraction();
            starterDecision = "HYBRID_STARTER_CONSENSUS";
            reasons.add("SOFT_AND_DETECTOR_APPROVE_STARTER");
        } else if (executionMode == ExecutionMode.SAFE) {
            starterDecision = "HYBRID_SAFE_BLOCK_SOFT_REJECTED";
            reasons.add(soft.reasonCode());
        } else {
            starterAllowed = true;
            microProbeOnly = true;
            starterExposure = MICRO_PROBE_FRACTION;
            starterDecision = "HYBRID_MICRO_PROBE_SOFT_REJECTED";
            reasons.add(soft.reasonCode());
            reasons.add("STARTER_REDUCED_TO_MICRO_PROBE");
        }

        // An inapplicable or rejecting soft gate leaves approved false, so a detector-only starter
        // or a micro probe can never add.
        boolean add1Allowed = starterAllowed
                && soft.approved()
                && observedPlan.add1Allowed()
                && observedAssessment.exhaustion().state() == BreakoutExhaustionState.HEALTHY;
        // ADD-2 inherits every ADD-1 condition and further needs a strong soft result and the
        // observed plan's own add2 flag.
        boolean add2Allowed = add1Allowed
                && soft.strong()
                && observedPlan.add2Allowed()
                && observedAssessment.exhaustion().state() == BreakoutExhaustionState.HEALTHY;

        String scaleInDecision;
        if (add2Allowed) {
            scaleInDecision = "HYBRID_ADD_2_CONSENSUS_STRONG";
            reasons.add("ADD_2_REQUIRES_STRONG_SOFT_AND_DETECTOR");
        } else if (add1Allowed) {
            scaleInDecision = "HYBRID_ADD_1_CONSENSUS_VALID";
            reasons.add("ADD_1_REQUIRES_SOFT_AND_DETECTOR");
        } else {
            // When no add is allowed, the observed assessment's blocking signals explain why.
            scaleInDecision = "HYBRID_SCALE_IN_BLOCKED_NO_CONSENSUS";
            reasons.addAll(observedAssessment.followThrough().blockingSignals());
        }

        return new HybridBreakoutDecision(
                soft.applicable(),
                soft.approved(),
                soft.strong(),
                soft.score(),
                soft.reasonCode(),
                soft.entryIndex(),
                soft.comparison(),
                starterAllowed,
                microProbeOnly,
                starterExposure,
                add1Allowed,
                add2Allowed,
                starterDecision,
                scaleInDecision,
                reasons
        );
    }

    /**
     * Applies only to scenarios named for the soft BUY or SELL modes or the sizing replay. Any
     * other or null scenario gets a NOT_APPLICABLE result with score 0 and entry index -1.
     */
    private SoftDecision softDecision(
            PaperTestScenario scenario,
            SignalType side,
            MarketContext context,
            List<MarketData> candles,
            int decisionIndex,
            boolean detectorProbeApproved
    ) {
        String name = scenario == null ? null : scenario.name();
        boolean applicable = name != null
                && (name.contains("buy_soft_follow_through")
                || name.contains("sell_soft_retest_confirmation")
                || name.equals("hybrid_breakout_sizing_replay"));
        if (!applicable) {
            return new SoftDecision(
                    false,
                    false,
                    false,
                    0,
                    "NOT_APPLICABLE",
                    -1,
                    "NOT_APPLICABLE"
            );
        }

        // A scenario name containing score_4 raises the minimum from 3 to 4.
        int minimum = name.contains("score_4") ? 4 : 3;
        // Any side other than BUY, NONE included, is evaluated as a SELL.
        SoftConfirmationEvaluator.Decision decision = side == SignalType.BUY
                ? softConfirmationEvaluator.evaluateBuy(context, candles, decisionIndex, minimum)
                : softConfirmationEvaluator.evaluateSell(context, candles, decisionIndex, minimum);
        // Crosses the soft verdict with the detector's probe flag to produce one of four labels.
        String comparison = decision.allowed()
                ? detectorProbeApproved ? "BOTH_APPROVE_STARTER" : "SOFT_APPROVES_DETECTOR_BLOCKS_STARTER"
                : detectorProbeApproved ? "SOFT_REJECTS_DETECTOR_PROBES" : "BOTH_BLOCK_STARTER";

        // strong needs both approval and a score of at least 4; the reason code is the
        // confirmation mode on approval and the rejection reason otherwise.
        return new SoftDecision(
                true,
                decision.allowed(),
                decision.allowed() && decision.score() >= 4,
                decision.score(),
                decision.allowed() ? decision.confirmationMode() : decision.rejectionReason(),
                decision.entryIndex(),
                comparison
        );
    }

    private record SoftDecision(
            boolean applicable,
            boolean approved,
            boolean strong,
            int score,
            String reasonCode,
            int entryIndex,
            String comparison
    ) {
    }
}
