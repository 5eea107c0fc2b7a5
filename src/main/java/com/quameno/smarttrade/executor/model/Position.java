/*
 * Holds an immutable snapshot of one symbol's position: its size, prices, stop and target levels,
 * liability data, trailing settings, counters and balance-based PnL. Lombok makes every field
 * private and final with a getter, and the builder's toBuilder lets callers copy a position with
 * some fields changed. Jackson reads JSON through that same builder. flat gives a zeroed, closed
 * placeholder, and the two predicates sort a snapshot into liability-only recovery or a fully
 * specified open contract.
 */
package com.quameno.smarttrade.executor.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = Position.PositionBuilder.class)
public class Position {
    String symbol;
    SignalType side;
        BigDecimal size;
        BigDecimal notional;
        BigDecimal entryPrice;
        BigDecimal currentPrice;
        BigDecimal unrealizedPnl;
        BigDecimal stopLoss;
      BigDecimal takeProfit;
      String positionContractId;
      BigDecimal originalSize;
      BigDecimal originalStopLoss;
      BigDecimal originalTakeProfit;
      BigDecimal maxLossPoints;
      BigDecimal targetProfitPoints;
      BigDecimal riskRewardAtEntry;
      String borrowedAsset;
      String liabilityId;
      BigDecimal liabilityAmount;
      BigDecimal liabilityInterest;
      PositionClosePolicy closePlan;
      ClosePlan closePlanDetails;
      String contractInvalidReason;
      BigDecimal movementPoints;
      BigDecimal maxFavorablePrice;
      BigDecimal maxAdversePrice;
      BigDecimal takeProfitPoints;
      BigDecimal stopLossPoints;
      BigDecimal allowTrailingAfterPoints;
      BigDecimal trailingDistancePoints;
      BigDecimal trailingStopPrice;
      /**
       * This is a primitive, so a builder that never sets it yields false rather than null.
       */
      boolean trailingEnabled;
      String timeframeProfile;
      PositionStatus status;
      /**
       * The counters are boxed, so they stay null whenever the builder or the JSON omits them;
       * only flat sets them to 0.
       */
      Integer unitCount;
      ScaleInStage scaleInStage;
      Integer scaleInAddCount;
      Integer partialCloseCount;
      Integer emergencyCloseFailureCount;
      EmergencyState emergencyState;
      String lastEmergencyAction;
      Instant lastPartialCloseTimestamp;
      String lastPartialCloseReason;
      BigDecimal entryConfidence;
      BigDecimal currentConfidence;
      BigDecimal openingTotalBalance;
      BigDecimal currentTotalBalance;
      BigDecimal walletPnl;
      String walletPnlSource;
      PositionOrigin origin;

    /**
     * An empty prefix makes Jackson match JSON keys to Lombok's builder methods, which are named
     * exactly like the fields.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class PositionBuilder {
    }

    /**
     * This has the same body Lombok would generate, and Lombok skips its own getter when one with
     * this name already exists.
     */
    public String getPositionContractId() {
        return positionContractId;
    }

    /**
     * Every numeric field is zero, the counters are 0 and status is CLOSED. The ids,
     * borrowedAsset, closePlanDetails and the partial-close time and reason are left null. Both
     * predicates below therefore return false for this value, even though closePlan is set.
     */
    public static Position flat(String symbol) {
        return Position.builder()
                .symbol(symbol)
                .side(SignalType.NONE)
                .size(BigDecimal.ZERO)
                .notional(BigDecimal.ZERO)
                .entryPrice(BigDecimal.ZERO)
                .currentPrice(BigDecimal.ZERO)
                .unrealizedPnl(BigDecimal.ZERO)
                .stopLoss(BigDecimal.ZERO)
                .takeProfit(BigDecimal.ZERO)
                .originalSize(BigDecimal.ZERO)
                .originalStopLoss(BigDecimal.ZERO)
                .originalTakeProfit(BigDecimal.ZERO)
                .maxLossPoints(BigDecimal.ZERO)
                .targetProfitPoints(BigDecimal.ZERO)
                .riskRewardAtEntry(BigDecimal.ZERO)
                .liabilityAmount(BigDecimal.ZERO)
                .liabilityInterest(BigDecimal.ZERO)
                .closePlan(PositionClosePolicy.LIABILITY_RECOVERY_ONLY)
                .movementPoints(BigDecimal.ZERO)
                .maxFavorablePrice(BigDecimal.ZERO)
                .maxAdversePrice(BigDecimal.ZERO)
                .takeProfitPoints(BigDecimal.ZERO)
                .stopLossPoints(BigDecimal.ZERO)
                .allowTrailingAfterPoints(BigDecimal.ZERO)
                .trailingDistancePoints(BigDecimal.ZERO)
                .trailingStopPrice(BigDecimal.ZERO)
                .trailingEnabled(false)
                .status(PositionStatus.CLOSED)
                .unitCount(0)
                .scaleInStage(ScaleInStage.INVALIDATED)
                .scaleInAddCount(0)
                .partialCloseCount(0)
                .emergencyCloseFailureCount(0)
                .emergencyState(EmergencyState.NONE)
                .entryConfidence(BigDecimal.ZERO)
                .currentConfidence(BigDecimal.ZERO)
                .openingTotalBalance(BigDecimal.ZERO)
                .currentTotalBalance(BigDecimal.ZERO)
                .walletPnl(BigDecimal.ZERO)
                .walletPnlSource("NONE")
                .origin(PositionOrigin.AGGREGATED_MIXED)
                .build();
    }

    // True when only a liability remains to be recovered, with no open size left.
    @JsonIgnore
    public boolean isLiabilityOnlyRecovery() {
        // A null size never matches the second branch, so OPEN with side NONE and a null size
        // gives false. OPEN with side NONE and a size of 0 or -1 gives true.
        return status == PositionStatus.RECOVERY_ONLY
                || (status == PositionStatus.OPEN && side == SignalType.NONE && size != null && size.compareTo(BigDecimal.ZERO) <= 0);
    }

    /**
     * Every check must pass, so a single zero or negative price, blank id or null closePlan makes
     * this false. For example, an OPEN long with stopLoss 0 fails.
     */
    public boolean hasCompleteOpenContract() {
        return status == PositionStatus.OPEN
                && side != null
                && side != SignalType.NONE
                && size != null
                && size.compareTo(BigDecimal.ZERO) > 0
                && entryPrice != null
                && entryPrice.compareTo(BigDecimal.ZERO) > 0
                && borrowedAsset != null
                && !borrowedAsset.isBlank()
                && liabilityId != null
                && !liabilityId.isBlank()
                && stopLoss != null
                && stopLoss.compareTo(BigDecimal.ZERO) > 0
                && takeProfit != null
                && takeProfit.compareTo(BigDecimal.ZERO) > 0
                && closePlan != null;
        }
}
