/*
 * Holds an immutable close plan that Jackson builds through the Lombok builder, skipping unknown
 * JSON fields. isValid checks only the fields needed to act on the plan, and toBuilder lets
 * callers derive altered copies.
 */
package com.quameno.smarttrade.executor.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Immutable close plan with take-profit and stop-loss targets.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClosePlan {
    PositionClosePolicy primaryTakeProfitReason;
    PositionClosePolicy primaryStopLossReason;
    BigDecimal takeProfitPrice;
    BigDecimal stopLossPrice;
    BigDecimal expectedMaxLoss;
    BigDecimal expectedMaxGain;
    BigDecimal riskRewardRatio;
    String closeAsset;
    String repayAsset;
    String strategy;

    /** Both reasons, positive prices and non-blank close/repay assets are required. */
    @JsonIgnore
    public boolean isValid() {
        // A zero or negative price fails the check. expectedMaxLoss, expectedMaxGain,
        // riskRewardRatio and strategy are never checked, so a plan can pass with them null.
        return primaryTakeProfitReason != null
                && primaryStopLossReason != null
                && takeProfitPrice != null && takeProfitPrice.compareTo(BigDecimal.ZERO) > 0
                && stopLossPrice != null && stopLossPrice.compareTo(BigDecimal.ZERO) > 0
                && closeAsset != null && !closeAsset.isBlank()
                && repayAsset != null && !repayAsset.isBlank();
    }
}
