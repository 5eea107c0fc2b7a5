/*
 * Holds one trade candidate as an immutable Lombok value with a builder: side, market regime,
 * entry timing, economic and risk metrics, flags, rejection reasons and free-form diagnostics.
 * fromOutcome fills it from a CandidateOutcomeDiagnostics. Missing reward-risk numbers become
 * zero, and the reason code is parsed into a list of rejection reasons. The nested builder class
 * lets Jackson build instances from JSON through that same builder.
 */
package com.quameno.smarttrade.validation;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.quameno.smarttrade.brain.context.DirectionalConsensus;
import com.quameno.smarttrade.brain.context.EntryTimingMode;
import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.EntryWindowState;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.brain.context.TrendStrengthClassification;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * 统一策略候选对象。
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = StrategyCandidate.StrategyCandidateBuilder.class)
public class StrategyCandidate {
    String candidateId;
    int candleIndex;
    Instant timestamp;
    SignalType side;
    CandidateSource source;
    MarketRegime marketRegime;
    TrendStrengthClassification trendClassification;
    EntryWindowState entryWindowState;
    EntryTimingPhase entryTimingPhase;
    EntryTimingMode entryTimingMode;
    SignalStrength signalStrength;
    int entryScore;
    DirectionalConsensus directionalConsensus;
    BigDecimal confidence;
    BigDecimal expectedMovePoints;
    BigDecimal estimatedTradingCost;
    BigDecimal costCoverageRatio;
    BigDecimal estimatedRewardRisk;
    BigDecimal realizedOrPotentialRR;
    BigDecimal mfePoints;
    BigDecimal maePoints;
    BigDecimal mfeAfterCost;
    BigDecimal mfeCostCoverageRatio;
    BigDecimal adverseBeforeMfeRatio;
    BigDecimal mfeMaeHistoricalQualityScore;
    Boolean hitStopBeforeMfe;
    Boolean rewardRiskBlocked;
    Boolean rrUnderestimated;
    String economicCalibrationProfile;
    BigDecimal lateEntryRisk;
    BigDecimal exhaustionRisk;
    BigDecimal falseBreakoutRisk;
    BigDecimal volumeAcceleration;
    BigDecimal emaAcceleration;
    Boolean vwapAlignment;
    Boolean microRangeBreakout;
    Boolean pullbackConfirmed;
    Boolean continuationConfirmed;
    List<String> rejectionReasons;
    Map<String, Object> diagnostics;

    /**
     * Returns null for null input. Fields not mapped here, such as timestamp, signalStrength,
     * entryScore, confidence and the risk and confirmation fields, stay null, or 0 for ints. A new
     * EconomicCalibrationProfileResolver is created on each call, and its result is stored by enum
     * name.
     */
    public static StrategyCandidate fromOutcome(CandidateOutcomeDiagnostics outcome) {
        if (outcome == null) {
            return null;
        }
        // When rewardRiskAudit is absent, expectedMovePoints and estimatedTradingCost fall back to
        // zero and rrUnderestimated to false. Map.of rejects null values, so reasonCode is
        // replaced with an empty string and rrEstimationError with zero, while auditWarnings is
        // passed through unchanged.
        return StrategyCandidate.builder()
            .candidateId(outcome.candidateId())
            .candleIndex(outcome.candleIndex())
            .side(outcome.side())
            .source(outcome.candidateSource())
            .marketRegime(outcome.marketRegime())
            .trendClassification(outcome.trendClassification())
            .entryWindowState(outcome.entryWindowState())
            .entryTimingPhase(outcome.entryTimingPhase())
            .entryTimingMode(outcome.entryTimingMode())
            .expectedMovePoints(outcome.rewardRiskAudit() == null ? BigDecimal.ZERO : value(outcome.rewardRiskAudit().expectedMovePoints()))
            .estimatedTradingCost(outcome.rewardRiskAudit() == null ? BigDecimal.ZERO : value(outcome.rewardRiskAudit().estimatedTradingCost()))
            .estimatedRewardRisk(value(outcome.estimatedRewardRiskAtSignal()))
            .realizedOrPotentialRR(value(outcome.realizedOrPotentialRR()))
            .mfePoints(value(outcome.mfePoints()))
            .maePoints(value(outcome.maePoints()))
            .mfeAfterCost(value(outcome.mfeAfterCost()))
            .costCoverageRatio(value(outcome.costCoverageRatioAtSignal()))
            .mfeCostCoverageRatio(value(outcome.mfeCostCoverageRatio()))
            .adverseBeforeMfeRatio(value(outcome.adverseBeforeMfeRatio()))
            .mfeMaeHistoricalQualityScore(value(outcome.mfeCostCoverageRatio()).min(new BigDecimal("3.0")))
            .hitStopBeforeMfe(outcome.didHitStopFirst())
            .rewardRiskBlocked(contains(outcome.reasonCode(), "REWARD_RISK_BELOW_MIN"))
            .rrUnderestimated(outcome.rewardRiskAudit() != null && outcome.rewardRiskAudit().rrUnderestimated())
            .economicCalibrationProfile(new EconomicCalibrationProfileResolver().resolve(outcome).name())
            .rejectionReasons(splitReasons(outcome.reasonCode()))
            .diagnostics(Map.of(
                "reasonCode", outcome.reasonCode() == null ? "" : outcome.reasonCode(),
                "rrEstimationError", value(outcome.rrEstimationError()),
                "auditWarnings", outcome.auditWarnings()
            ))
            .build();
    }

    /**
     * Maps null to BigDecimal.ZERO so every numeric field set by fromOutcome is non-null. For
     * example, a null mfeCostCoverageRatio gives a quality score of min(0, 3.0) = 0, while 4.2 is
     * capped to 3.0.
     */
    private static BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    // Reason codes look like "PREFIX a,b,c"; the part after the first space lists the reasons.
    private static List<String> splitReasons(String reasonCode) {
        // Null or blank codes yield an empty list, and every returned list is unmodifiable.
        if (reasonCode == null || reasonCode.isBlank()) {
            return List.of();
        }
        // "REJECT A, B,,C" splits after the first space and trims, keeping ["A","B","C"]. "A,B"
        // has no space, so the whole string is split into ["A","B"].
        int space = reasonCode.indexOf(' ');
        String details = space < 0 ? reasonCode : reasonCode.substring(space + 1);
        // "PREFIX " leaves nothing after the space, so the untrimmed original string comes back as
        // the single reason.
        if (details.isBlank()) {
            return List.of(reasonCode);
        }
        return Arrays.stream(details.split(","))
            .map(String::trim)
            .filter(reason -> !reason.isBlank())
            .toList();
    }

    /**
     * A plain substring test, so the token counts when it appears anywhere in the code, even
     * inside a longer word.
     */
    private static boolean contains(String value, String token) {
        return value != null && value.contains(token);
    }

    /**
     * withPrefix "" matches the unprefixed setter methods Lombok generates, such as
     * candidateId(...). Lombok fills in this empty class body, so Jackson calls the same builder
     * as the Java code.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class StrategyCandidateBuilder {
    }
}
