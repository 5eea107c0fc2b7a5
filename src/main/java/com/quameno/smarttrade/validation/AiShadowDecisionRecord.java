/*
 * Flattens one candidate's outcome into a shadow decision record for later grouping. from copies
 * the AI assessments and market context from a CandidateOutcomeDiagnostics and replaces null
 * numbers with zero. It also derives an MFE/MAE ratio and a confidence bucket. groupKey joins
 * side, timing, payoff, regime, phase and bucket into the string that names the record's group.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.ai.AIPayoffAssessment;
import com.quameno.smarttrade.brain.ai.AITimingAssessment;
import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;

public record AiShadowDecisionRecord(
        String candidateId,
        int candleIndex,
        SignalType side,
        AITimingAssessment timingAssessment,
        AIPayoffAssessment payoffAssessment,
        MarketRegime marketRegime,
        EntryTimingPhase entryTimingPhase,
        String confidenceBucket,
        BigDecimal confidence,
        BigDecimal mfePoints,
        BigDecimal maePoints,
        BigDecimal mfeMaeRatio,
        boolean reachedRR1,
        boolean reachedRR15,
        boolean reachedRR2,
        boolean hitStopFirst,
        BigDecimal estimatedRewardRisk,
        BigDecimal realizedRewardRisk,
        BigDecimal costCoverageRatio,
        String reasonCode
) {
    /**
     * mfe and mae are read once, so the ratio uses the same zero-substituted values stored in the
     * record. Example: MFE 30 and MAE 20 give a ratio of 1.50000000, while a null or zero MAE
     * gives 0.00000000.
     */
    public static AiShadowDecisionRecord from(CandidateOutcomeDiagnostics outcome) {
        BigDecimal mfe = value(outcome.mfePoints());
        BigDecimal mae = value(outcome.maePoints());
        return new AiShadowDecisionRecord(
                outcome.candidateId(),
                outcome.candleIndex(),
                outcome.side(),
                outcome.aiTimingAssessment(),
                outcome.aiPayoffAssessment(),
                outcome.marketRegime(),
                outcome.entryTimingPhase(),
                confidenceBucket(outcome.aiConfidence()),
                value(outcome.aiConfidence()),
                mfe,
                mae,
                divide(mfe, mae),
                outcome.didReachRR1(),
                outcome.didReachRR15(),
                outcome.didReachRR2(),
                outcome.didHitStopFirst(),
                value(outcome.estimatedRewardRiskAtSignal()),
                value(outcome.realizedOrPotentialRR()),
                value(outcome.costCoverageRatioAtSignal()),
                outcome.reasonCode()
        );
    }

    /**
     * A null timing or payoff prints as UNKNOWN. A null side, regime or phase prints as null
     * through string concatenation, so those cases form their own key values.
     */
    public String groupKey() {
        return "side=" + side
                + "|timing=" + nullSafe(timingAssessment)
                + "|payoff=" + nullSafe(payoffAssessment)
                + "|regime=" + marketRegime
                + "|phase=" + entryTimingPhase
                + "|confidence=" + confidenceBucket;
    }

    /**
     * Thresholds are tested from the highest down, and compareTo ignores scale, so 0.9 lands in
     * 0.90-1.00 and 0.899 in 0.80-0.89. A null confidence counts as 0, and values above 1 still
     * land in the top bucket.
     */
    static String confidenceBucket(BigDecimal confidence) {
        BigDecimal value = value(confidence);
        if (value.compareTo(new BigDecimal("0.90")) >= 0) {
            return "0.90-1.00";
        }
        if (value.compareTo(new BigDecimal("0.80")) >= 0) {
            return "0.80-0.89";
        }
        if (value.compareTo(new BigDecimal("0.70")) >= 0) {
            return "0.70-0.79";
        }
        if (value.compareTo(new BigDecimal("0.60")) >= 0) {
            return "0.60-0.69";
        }
        return "0.00-0.59";
    }

    private static String nullSafe(Object value) {
        return value == null ? "UNKNOWN" : value.toString();
    }

    private static BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * A zero or null divisor returns zero at scale 8 instead of throwing ArithmeticException;
     * otherwise the result is rounded half up to 8 places.
     */
    private static BigDecimal divide(BigDecimal left, BigDecimal right) {
        if (right == null || right.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO.setScale(8);
        }
        return value(left).divide(right, 8, RoundingMode.HALF_UP);
    }
}
