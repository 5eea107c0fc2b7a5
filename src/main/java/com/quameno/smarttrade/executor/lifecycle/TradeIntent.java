/*
 * Immutable value describing one requested trade action for a symbol, together with the technical,
 * AI, risk and market inputs gathered when the request was made. Lombok generates the getters,
 * constructor and builder, and Jackson reads JSON through that same builder. The helper methods
 * sort the intent type into close or open groups and supply a creation time.
 */
package com.quameno.smarttrade.executor.lifecycle;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.model.PositionClosePolicy;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.risk.RiskContext;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = TradeIntent.TradeIntentBuilder.class)
public class TradeIntent {

    String traceId;

    /** Instrument for this intent. */
    String symbol;

    /** Which subsystem produced this intent. */
    IntentOrigin origin;

    /** High-level action requested by the pipeline. */
    IntentType type;

    /**
     * Desired position side (for open/reverse).
     */
    SignalType requestedSide;

    /**
     * Requested quantity in instrument base units.
     */
    BigDecimal requestedSize;

    /**
     * Fraction of the position to close or reduce.
     */
    BigDecimal requestedFraction;

    /** Reference price at intent creation. */
    BigDecimal referencePrice;

    /** Optional market snapshot. */
    MarketData marketSnapshot;

    /** Recent candles. */
    List<MarketData> recentCandles;

    /** Technical analysis snapshot at decision time. */
    IndicatorResult indicatorResult;

    /** Technical signal at decision time. */
    Signal technicalSignal;

    /** Market context at decision time. */
    MarketContext marketContext;

    /** AI decision, if any. */
    AIDecision aiDecision;

    /** Risk decision, if any. */
    RiskDecision riskDecision;

    /** Raw risk inputs. */
    RiskContext riskContext;

    ExecutionMode executionMode;

    TradingMode tradingMode;

    String bybitCategory;

    /**
     * Precomputed close plan, if any.
     */
    PositionClosePolicy closePolicy;

    RepaymentPolicy repaymentPolicy;

    /**
     * Position action requested for execution.
     */
    PositionAction requestedAction;

    /** Human-readable rationale. */
    String reason;

    /** Intent creation timestamp (defaults to now if null). */
    Instant createdAt;

    /**
     * Only the four close-like types return true; OPEN, REVERSE, any other type and a null type
     * return false.
     */
    public boolean isCloseIntent() {
        return type == IntentType.CLOSE_FULL
                || type == IntentType.CLOSE_PARTIAL
                || type == IntentType.REDUCE
                || type == IntentType.COVER;
    }

    public boolean isOpenIntent() {
        // REVERSE counts as an open, so no type is both open and close, and a null type makes both
        // checks false.
        return type == IntentType.OPEN || type == IntentType.REVERSE;
    }

    public Instant resolvedCreatedAt() {
        // The fallback is not stored, so with a null createdAt each call returns a new
        // Instant.now() and two calls can differ.
        return createdAt == null ? Instant.now() : createdAt;
    }

    /**
     * The empty prefix lets Jackson match JSON property names to Lombok's builder methods, such as
     * symbol(...), before calling build().
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class TradeIntentBuilder {
    }
}
