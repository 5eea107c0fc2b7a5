/*
 * Immutable risk-layer result carrying the approval flag, sizing, adjusted prices, AI decision and
 * execution plans. Lombok generates getters and a builder, toBuilder copies an instance with some
 * fields changed, and Jackson deserializes through that same builder.
 */
package com.quameno.smarttrade.model;

import com.quameno.smarttrade.executor.model.ExecutableOrderPlan;
import com.quameno.smarttrade.executor.model.ExecutionSizingPlan;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * 风控层的最终结果对象。
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class RiskDecision {
    private final String traceId;
    private final boolean approved;
    private final RiskDecisionCategory category;
    private final SignalType signalType;
    /**
     * positionUnits is a boxed Integer, so unlike the primitive approved flag it stays null when
     * the builder never sets it.
     */
    private final Integer positionUnits;
    private final BigDecimal positionSize;
    private final BigDecimal riskAmount;
    private final BigDecimal entryPrice;
    private final BigDecimal adjustedStopLoss;
    private final BigDecimal adjustedTakeProfit;
    private final BigDecimal confidence;
    private final String reason;
    private final AIDecision aiDecision;
    private final ExecutionSizingPlan executionSizingPlan;
    private final ExecutableOrderPlan executableOrderPlan;
    private final Map<String, Object> riskAudit;
}
