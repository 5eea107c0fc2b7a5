/*
 * Pairs a PositionAction with the order side, unit count, quantity and targeted positions;
 * rejectionReason holds the cause when executable is false.
 */
package com.quameno.smarttrade.executor.model;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class PositionActionPlan {
    PositionAction action;
    SignalType executionSide;
    int unitsToExecute;
    BigDecimal quantity;
    boolean executable;
    String rejectionReason;
    List<LogicalPosition> selectedPositions;
}
