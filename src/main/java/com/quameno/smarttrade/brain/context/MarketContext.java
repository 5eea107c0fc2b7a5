/*
 * Holds one immutable snapshot of market analysis: regime and bias, quality and entry scores,
 * trend, consensus and entry-window timing, the fee-aware cost check, VWAP and range metrics, and
 * expansion-edge approvals per side. Callers create it through the Lombok builder, and toBuilder
 * lets them copy a snapshot with some fields changed. Jackson rebuilds it from JSON through the
 * same builder. unknown returns a fully populated neutral fallback for when no context can be
 * computed.
 */
package com.quameno.smarttrade.brain.context;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * Lombok makes every field private and final with a getter, makes the class final, and derives
 * equals and hashCode from all fields.
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = MarketContext.MarketContextBuilder.class)
public class MarketContext {
    MarketRegime marketRegime;
    DirectionBias directionBias;
    BigDecimal volumeRatio;
    BigDecimal emaSpreadPct;
    BigDecimal rangePct;
    BigDecimal recentMomentumPct;
    BigDecimal candleCompression;
    boolean breakoutCandidate;
    boolean reversalCandidate;
    int buyQuality;
    int sellQuality;
    int buyEntryScore;
    int sellEntryScore;
    int antiChopPenalty;
    int spreadPenalty;
    /**
     * The builder stores the map reference it is given without copying it; unknown supplies an
     * immutable empty map.
     */
    Map<String, Integer> scoreBreakdown;
    List<String> warnings;
    TrendStrength trendStrength;
    TrendStrengthClassification trendClassification;
    BigDecimal momentumStrength;
    BigDecimal expansionStrength;
    BigDecimal directionalAgreement;
    DirectionalConsensus directionalConsensus;
    /**
     * unknown pairs -1 with EntryWindowState.NONE, so a negative age marks that no entry window
     * exists.
     */
    int entryWindowAge;
    EntryWindowState entryWindowState;
    /**
     * Unlike the other decimals, unknown defaults this to one (1.0000) rather than zero.
     */
    BigDecimal lateEntryRisk;
    BigDecimal expectedMovePoints;
    BigDecimal estimatedTradingCost;
    BigDecimal costCoverageRatio;
    boolean feeAwareApproved;
    String feeAwareRejectionReason;
    BigDecimal vwap;
    BigDecimal atrPoints;
    BigDecimal latestRangePct;
    BigDecimal medianRangePct;
    BigDecimal rangeExpansionRatio;
    BigDecimal microRangeHigh;
    BigDecimal microRangeLow;
    boolean closeAboveVwap;
    boolean closeBelowVwap;
    boolean bullishMicroBreakout;
    boolean bearishMicroBreakout;
    BigDecimal expansionEdgeRewardRisk;
    boolean expansionEdgeLongPreCostCandidate;
    boolean expansionEdgeShortPreCostCandidate;
    boolean expansionEdgeLongApproved;
    boolean expansionEdgeShortApproved;
    String expansionEdgeLongReason;
    String expansionEdgeShortReason;
    EntryTimingDiagnostics entryTimingDiagnostics;

    /**
     * Every BigDecimal is zero at scale 4 (0.0000) except lateEntryRisk, and every flag and score
     * is false or 0. The warning enters the warnings list only when it is non-null and non-blank.
     * For example, null or "  " gives an empty list, while "no candles" gives a one-item list. The
     * raw warning is still passed to TrendStrength.unavailable, DirectionalConsensus.neutral and
     * EntryTimingDiagnostics.noSetup, even when it is null or blank. Both sides' approvals stay
     * false with the reason "market context unavailable".
     */
    public static MarketContext unknown(String warning) {
        return MarketContext.builder()
                .marketRegime(MarketRegime.UNKNOWN)
                .directionBias(DirectionBias.NEUTRAL)
                .volumeRatio(BigDecimal.ZERO.setScale(4))
                .emaSpreadPct(BigDecimal.ZERO.setScale(4))
                .rangePct(BigDecimal.ZERO.setScale(4))
                .recentMomentumPct(BigDecimal.ZERO.setScale(4))
                .candleCompression(BigDecimal.ZERO.setScale(4))
                .breakoutCandidate(false)
                .reversalCandidate(false)
                .buyQuality(0)
                .sellQuality(0)
                .buyEntryScore(0)
                .sellEntryScore(0)
                .antiChopPenalty(0)
                .spreadPenalty(0)
                .scoreBreakdown(Map.of())
                .warnings(warning == null || warning.isBlank() ? List.of() : List.of(warning))
                .trendStrength(TrendStrength.unavailable(warning))
                .trendClassification(TrendStrengthClassification.DEAD)
                .momentumStrength(BigDecimal.ZERO.setScale(4))
                .expansionStrength(BigDecimal.ZERO.setScale(4))
                .directionalAgreement(BigDecimal.ZERO.setScale(4))
                .directionalConsensus(DirectionalConsensus.neutral(warning))
                .entryWindowAge(-1)
                .entryWindowState(EntryWindowState.NONE)
                .lateEntryRisk(BigDecimal.ONE.setScale(4))
                .expectedMovePoints(BigDecimal.ZERO.setScale(4))
                .estimatedTradingCost(BigDecimal.ZERO.setScale(4))
                .costCoverageRatio(BigDecimal.ZERO.setScale(4))
                .feeAwareApproved(false)
                .feeAwareRejectionReason("market context unavailable")
                .vwap(BigDecimal.ZERO.setScale(4))
                .atrPoints(BigDecimal.ZERO.setScale(4))
                .latestRangePct(BigDecimal.ZERO.setScale(4))
                .medianRangePct(BigDecimal.ZERO.setScale(4))
                .rangeExpansionRatio(BigDecimal.ZERO.setScale(4))
                .microRangeHigh(BigDecimal.ZERO.setScale(4))
                .microRangeLow(BigDecimal.ZERO.setScale(4))
                .closeAboveVwap(false)
                .closeBelowVwap(false)
                .bullishMicroBreakout(false)
                .bearishMicroBreakout(false)
                .expansionEdgeRewardRisk(BigDecimal.ZERO.setScale(4))
                .expansionEdgeLongPreCostCandidate(false)
                .expansionEdgeShortPreCostCandidate(false)
                .expansionEdgeLongApproved(false)
                .expansionEdgeShortApproved(false)
                .expansionEdgeLongReason("market context unavailable")
                .expansionEdgeShortReason("market context unavailable")
                .entryTimingDiagnostics(EntryTimingDiagnostics.noSetup(warning))
                .build();
    }

    /**
     * An empty prefix lets Jackson match JSON property names to the builder's field-named methods.
     * Lombok fills this empty class with those methods and build.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class MarketContextBuilder {
    }
}
