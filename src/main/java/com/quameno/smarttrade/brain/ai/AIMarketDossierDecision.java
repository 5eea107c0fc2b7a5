/*
 * Immutable value that holds an AI market assessment: opinion, timing and payoff verdicts, risk
 * flags, confidence, a reason and suggested price levels, along with the raw response text. Lombok
 * generates the getters and a builder, and Jackson builds instances from JSON through that
 * builder. safeFallback gives a conservative no-trade instance to use when a response cannot be
 * used.
 */
package com.quameno.smarttrade.brain.ai;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = AIMarketDossierDecision.AIMarketDossierDecisionBuilder.class)
public class AIMarketDossierDecision {
    AIMarketOpinion marketOpinion;
    AITimingAssessment timingAssessment;
    AIPayoffAssessment payoffAssessment;
    List<String> riskFlags;
    BigDecimal confidence;
    String reason;
    boolean wouldOverrideTechnicalBlock;
    BigDecimal expectedMovePoints;
    BigDecimal estimatedRewardRisk;
    BigDecimal suggestedEntryZoneLow;
    BigDecimal suggestedEntryZoneHigh;
    BigDecimal suggestedStopLoss;
    BigDecimal suggestedTakeProfit;
    String rawResponse;

    /**
     * Returns a NO_TRADE, UNCLEAR, POOR instance whose only risk flag is SAFE_FALLBACK, in an
     * immutable List.of. A null or blank reason is replaced by a default message. rawResponse is
     * stored as given, even if null. Every number is zero at scale 4, and this matters for
     * BigDecimal.equals, where 0.0000 does not equal 0.
     */
    public static AIMarketDossierDecision safeFallback(String reason, String rawResponse) {
        return AIMarketDossierDecision.builder()
                .marketOpinion(AIMarketOpinion.NO_TRADE)
                .timingAssessment(AITimingAssessment.UNCLEAR)
                .payoffAssessment(AIPayoffAssessment.POOR)
                .riskFlags(List.of("SAFE_FALLBACK"))
                .confidence(BigDecimal.ZERO.setScale(4))
                .reason(reason == null || reason.isBlank() ? "Invalid or unavailable AI market dossier response" : reason)
                .wouldOverrideTechnicalBlock(false)
                .expectedMovePoints(BigDecimal.ZERO.setScale(4))
                .estimatedRewardRisk(BigDecimal.ZERO.setScale(4))
                .suggestedEntryZoneLow(BigDecimal.ZERO.setScale(4))
                .suggestedEntryZoneHigh(BigDecimal.ZERO.setScale(4))
                .suggestedStopLoss(BigDecimal.ZERO.setScale(4))
                .suggestedTakeProfit(BigDecimal.ZERO.setScale(4))
                .rawResponse(rawResponse)
                .build();
    }

    /**
     * The body is empty because Lombok generates its contents. The annotation lets Jackson call
     * the builder's unprefixed, field-named methods and then build.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class AIMarketDossierDecisionBuilder {
    }
}
