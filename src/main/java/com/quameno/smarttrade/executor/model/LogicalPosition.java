/*
 * Immutable value holding one position's symbol, side, size, prices, risk distances, trailing-stop
 * settings, status and origin. Lombok generates getters, equals and hashCode, and a builder whose
 * toBuilder() copies an instance so one field can change without touching the rest. Jackson builds
 * instances through that same builder.
 */
package com.quameno.smarttrade.executor.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = LogicalPosition.LogicalPositionBuilder.class)
public class LogicalPosition {
    String id;
    String symbol;
    SignalType side;
    BigDecimal quantity;
    BigDecimal entryPrice;
    BigDecimal currentPrice;
    BigDecimal stopLoss;
    BigDecimal takeProfit;
    String positionContractId;
    BigDecimal originalSize;
    BigDecimal originalStopLoss;
    BigDecimal originalTakeProfit;
    BigDecimal maxLossPoints;
    BigDecimal targetProfitPoints;
    BigDecimal riskRewardAtEntry;
    ExecutionMode executionMode;
    String borrowedAsset;
    String liabilityId;
    PositionClosePolicy closePlan;
    BigDecimal maxFavorablePrice;
    BigDecimal maxAdversePrice;
    BigDecimal takeProfitPoints;
    BigDecimal stopLossPoints;
    BigDecimal allowTrailingAfterPoints;
    BigDecimal trailingDistancePoints;
    BigDecimal trailingStopPrice;
    /**
     * As a primitive, this defaults to false when a builder or JSON input omits it.
     */
    boolean trailingEnabled;
    String timeframeProfile;
    PositionStatus status;
    PositionOrigin origin;
    Instant openedAt;

    /**
     * Null status compares unequal to OPEN, so it yields false.
     */
    public boolean isOpen() {
        return status == PositionStatus.OPEN;
    }

    // Lets Jackson deserialize through the Lombok builder's unprefixed setters.
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class LogicalPositionBuilder {
    }
}
