/*
 * Holds an immutable record of an AI trade decision, joining technical, risk and operational
 * verdicts with price levels and position sizing; the reject factory builds a fully populated
 * refusal.
 */
package com.quameno.smarttrade.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Lombok makes every field private and final with getters; toBuilder lets callers copy a decision
 * and change a few fields, and Jacksonized lets JSON be read through the builder.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class AIDecision {
    String traceId;
    AIDecisionStatus decision;
    String aiAction;
    SignalType signalType;
    SignalType side;
    String technicalDecision;
    BigDecimal technicalConfidence;
    String technicalReason;
    String riskReason;
    String operationalDecision;
    Boolean executionAllowed;
    Boolean borrowingAvailable;
    String operationalReason;
    String executionReason;
    String invalidationCondition;
    String recommendedAction;
    BigDecimal entryPrice;
    BigDecimal stopLoss;
    BigDecimal takeProfit;
    BigDecimal riskReward;
    BigDecimal confidence;
    BigDecimal positionFraction;
    String positionFractionSource;
    String reason;

    /**
     * A null decision also yields false, so only an explicit APPROVE counts.
     */
    @JsonIgnore
    public boolean isApproved() {
        return decision == AIDecisionStatus.APPROVE;
    }

    /**
     * Sets side equal to signalType, zero confidence and position fraction and a HOLD action, and
     * leaves entryPrice, stopLoss, takeProfit and riskReward null.
     */
    public static AIDecision reject(String traceId, SignalType signalType, String reason) {
        return AIDecision.builder()
                .traceId(traceId)
                .decision(AIDecisionStatus.REJECT)
                .aiAction(AIDecisionStatus.REJECT.name())
                .signalType(signalType)
                .side(signalType)
                .technicalDecision("REJECT")
                .technicalConfidence(BigDecimal.ZERO)
                .technicalReason(reason)
                .riskReason(reason)
                .operationalDecision("UNKNOWN")
                .executionAllowed(false)
                .borrowingAvailable(false)
                .operationalReason(reason)
                .executionReason(reason)
                .invalidationCondition("AI response invalid or unavailable")
                .recommendedAction("HOLD")
                .confidence(BigDecimal.ZERO)
                .positionFraction(BigDecimal.ZERO)
                .positionFractionSource("REJECTED")
                .reason(reason)
                .build();
    }
}
