/*
 * Defines how positions are tracked and managed. The current position is read, repriced and
 * evaluated against the latest signal, indicators, AI decision and candles to yield a
 * PositionAction, and after execution the outcome is fed back through the update methods.
 * Reconciliation with the exchange or with a spot portfolio keeps the tracked state in line with
 * what is actually held. Optional capabilities have no-op or empty defaults, so a simple manager
 * needs to implement only the abstract methods.
 */
package com.quameno.smarttrade.executor;

import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.exposure.AggregateExposure;
import com.quameno.smarttrade.executor.model.EmergencyState;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.LogicalPosition;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.model.PositionActionPlan;
import com.quameno.smarttrade.executor.model.PositionManagementContext;
import com.quameno.smarttrade.executor.spot.SpotPortfolioSnapshot;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

public interface PositionManager {
    Position getCurrentPosition();

    Position refreshCurrentPrice(BigDecimal currentPrice);

    PositionAction evaluatePosition(String traceId,
                                    Signal currentSignal,
                                    IndicatorResult indicatorResult,
                                    AIDecision aiDecision,
                                    List<MarketData> recentCandles,
                                    BigDecimal currentPrice);

    /**
     * The default ignores managementContext and forwards to the six-argument form, so the extra
     * context takes effect only in managers that override this overload.
     */
    default PositionAction evaluatePosition(String traceId,
                                            Signal currentSignal,
                                            IndicatorResult indicatorResult,
                                            AIDecision aiDecision,
                                            List<MarketData> recentCandles,
                                            BigDecimal currentPrice,
                                            PositionManagementContext managementContext) {
        return evaluatePosition(traceId, currentSignal, indicatorResult, aiDecision, recentCandles, currentPrice);
    }

    void updateFromExecution(RiskDecision riskDecision, ExecutionResult result);

    void updateFromPositionAction(PositionAction action, ExecutionResult result);

    default void markDustUnexecutable(String traceId, String reason) {
    }

    /**
     * The default plan echoes the action but is never executable: it has zero quantity, zero
     * units, no selected positions and a fixed rejection reason.
     */
    default PositionActionPlan planPositionAction(PositionAction action) {
        return PositionActionPlan.builder()
                .action(action)
                .quantity(BigDecimal.ZERO)
                .unitsToExecute(0)
                .executable(false)
                .rejectionReason("Position action planning unsupported")
                .selectedPositions(List.of())
                .build();
    }

    void syncWithExchange(Position livePosition);

    default Optional<SpotPortfolioSnapshot> currentSpotPortfolio() {
        return Optional.empty();
    }

    default void syncWithSpotPortfolio(SpotPortfolioSnapshot snapshot) {
    }

    /**
     * Drops recentTrades and forwards only the snapshot, whose single-argument default itself does
     * nothing.
     */
    default void syncWithSpotPortfolio(SpotPortfolioSnapshot snapshot, List<OrderResponse> recentTrades) {
        syncWithSpotPortfolio(snapshot);
    }

    default boolean hasRecognizedExternalSpotExposure(SpotPortfolioSnapshot snapshot) {
        return false;
    }

    default void setTradingMode(TradingMode tradingMode) {
    }

    /**
     * Returns null rather than an empty exposure by default, so callers must check for null before
     * using the result.
     */
    default AggregateExposure currentAggregateExposure() {
        return null;
    }

    default List<LogicalPosition> currentOpenPositions() {
        return List.of();
    }

    /**
     * Does nothing by default, so any emergency state reported here is discarded unless
     * overridden.
     */
    default void markEmergencyState(String positionContractId,
                                    int failureCount,
                                    EmergencyState emergencyState,
                                    String lastEmergencyAction) {
    }
}
