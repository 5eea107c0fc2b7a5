/*
 * Immutable record of an opened position, created through the Lombok builder and also read from
 * JSON by Jackson through that same builder. isComplete is the gate for whether a contract carries
 * everything needed. It does not check liabilityAmount, liabilityInterest, executionMode or
 * timeframe.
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
@JsonDeserialize(builder = PositionContract.PositionContractBuilder.class)
public class PositionContract {
    String positionContractId;
    String symbol;
    SignalType side;
    BigDecimal entryPrice;
    BigDecimal size;
    BigDecimal notional;
    String borrowedAsset;
    String liabilityId;
    BigDecimal liabilityAmount;
    BigDecimal liabilityInterest;
    BigDecimal stopLoss;
    BigDecimal takeProfit;
    BigDecimal maxLossPoints;
    BigDecimal targetProfitPoints;
    BigDecimal riskRewardAtEntry;
    ClosePlan closePlan;
    ExecutionMode executionMode;
    String timeframe;
    Instant openedAt;

    public String getPositionContractId() {
        return positionContractId;
    }

    /**
     * True only if every id and asset string is non-blank, side is set and not NONE, every price,
     * size and risk field is above zero, closePlan is non-null and valid, and openedAt is set. A
     * stopLoss of 0 makes it false. Short-circuiting means isValid runs only on a non-null plan.
     */
    public boolean isComplete() {
        return positionContractId != null && !positionContractId.isBlank()
                && symbol != null && !symbol.isBlank()
                && side != null && side != SignalType.NONE
                && positive(entryPrice)
                && positive(size)
                && positive(notional)
                && borrowedAsset != null && !borrowedAsset.isBlank()
                && liabilityId != null && !liabilityId.isBlank()
                && positive(stopLoss)
                && positive(takeProfit)
                && positive(maxLossPoints)
                && positive(targetProfitPoints)
                && positive(riskRewardAtEntry)
                && closePlan != null
                && closePlan.isValid()
                && openedAt != null;
    }

    /**
     * Null counts as not positive. compareTo ignores scale, so 0.00 is rejected just like 0.
     */
    private boolean positive(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * The empty prefix lets Jackson match JSON property names directly to the builder's methods,
     * which have no "with" prefix.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class PositionContractBuilder {
    }
}
