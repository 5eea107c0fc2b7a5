/*
 * Immutable decision about a position: its action type, unit counts to open or close, revised stop
 * and take-profit levels, close policy, confidence and excursion metrics, plus a reason. Jackson
 * builds it from JSON through the Lombok builder, so any field left out of the JSON stays null.
 * requiresExecution splits order-placing actions from advisory ones, and hold builds the no-op
 * default.
 */
package com.quameno.smarttrade.executor.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.quameno.smarttrade.executor.lifecycle.PositionLifecycleAction;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonDeserialize(builder = PositionAction.PositionActionBuilder.class)
public class PositionAction {
    String traceId;
    PositionActionType action;
    Integer unitsToClose;
    Integer unitsToOpen;
    BigDecimal updatedStopLoss;
    BigDecimal updatedTakeProfit;
    PositionClosePolicy closePolicy;
    PositionLifecycleAction lifecycleAction;
    BigDecimal recommendedPositionFraction;
    BigDecimal confidence;
    BigDecimal favorableMovePoints;
    BigDecimal maxFavorableExcursionPoints;
    BigDecimal mfeCaptureRatio;
    BigDecimal givebackPoints;
    String reason;

    /**
     * True only for the eight types that open, close or resize exposure; HOLD, MAINTAIN_NO_ADD,
     * TIGHTEN_STOP, TRAILING_ADJUST and a null action all return false.
     */
    public boolean requiresExecution() {
        return action == PositionActionType.CLOSE_PARTIAL
                || action == PositionActionType.CLOSE_FULL
                || action == PositionActionType.SCALE_IN
                || action == PositionActionType.REDUCE
                || action == PositionActionType.COVER
                || action == PositionActionType.REVERSE
                || action == PositionActionType.RECOVERY
                || action == PositionActionType.OPEN;
    }

    /**
     * Both unit counts are set to zero rather than left null; stop, take-profit, policy and metric
     * fields stay null.
     */
    public static PositionAction hold(String traceId, String reason, BigDecimal confidence) {
        return builder()
                .traceId(traceId)
                .action(PositionActionType.HOLD)
                .unitsToClose(0)
                .unitsToOpen(0)
                .confidence(confidence)
                .reason(reason)
                .build();
    }

    // Lets Jackson use the Lombok builder's unprefixed setters.
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class PositionActionBuilder {
    }
}
