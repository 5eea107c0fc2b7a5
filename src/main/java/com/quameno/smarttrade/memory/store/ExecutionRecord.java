/*
 * Holds one unchangeable snapshot of a trade event: the core order fields, per-candle replay
 * fields recording why a decision was made, and full copies of the market, indicator, signal, AI,
 * risk and position objects. Lombok generates getters, value-based equals and hashCode, toString,
 * and a builder, and toBuilder lets callers derive an altered copy instead of mutating one.
 * Jackson deserializes through that same builder, matching JSON keys to builder methods without a
 * prefix, so renaming a field also renames the JSON key it reads.
 */
package com.quameno.smarttrade.memory.store;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Immutable trade execution record stored in the memory/ audit trail.
 *
 * <p>All fields are final — instances cannot be mutated after construction.
 */
@Getter
@EqualsAndHashCode
@ToString
@Builder(toBuilder = true)
@JsonDeserialize(builder = ExecutionRecord.ExecutionRecordBuilder.class)
public final class ExecutionRecord {

    // ------------------------------------------------------------------
    // Core trade data
    // ------------------------------------------------------------------

    private final String traceId;
    /**
     * Primitive long, so a JSON record without a timestamp still builds, with the value 0.
     */
    private final long timestamp;
    private final String event;
    private final String source;
    private final String symbol;
    private final String side;
    /**
     * Lombok's equals uses BigDecimal.equals, which compares scale too, so records with price 1.0
     * and 1.00 are unequal.
     */
    private final BigDecimal price;
    private final BigDecimal qty;
    private final String status;
    private final String exchangeOrderId;
    private final String note;
    private final String bybitCategory;

    // ------------------------------------------------------------------
    // Per-candle replay fields
    // ------------------------------------------------------------------

    private final String marketRegime;
    /**
     * Boxed Integer scores stay null when unset, which keeps a missing score apart from a score of
     * 0.
     */
    private final Integer buyEntryScore;
    private final Integer sellEntryScore;
    private final String signalReason;
    private final String aiReason;
    private final String riskReason;
    private final String lifecycleAction;
    private final String executorResult;

    // AI prompt audit trail (prompt sent to model + raw model response)
    private final String aiPrompt;
    private final String aiRawResponse;

    /**
     * Final fixes only the reference; the builder stores the map it is given, so later changes to
     * that map also change this record's equals and hashCode.
     */
    private final Map<String, Object> auditContext;
    private final MarketContext marketContext;

    // ------------------------------------------------------------------
    // Full snapshots
    // ------------------------------------------------------------------

    private final MarketData marketData;
    /**
     * Snapshots are held by reference and take part in equals, hashCode and toString through their
     * own implementations.
     */
    private final IndicatorResult indicatorResult;
    private final Signal signal;
    private final AIDecision aiDecision;
    private final RiskDecision riskDecision;
    private final PositionAction positionAction;
    private final Position position;

    // ------------------------------------------------------------------
    // Builder
    // ------------------------------------------------------------------

    /**
     * Builder used by Jackson for deserialization; setters carry no prefix.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ExecutionRecordBuilder {
    }
}
