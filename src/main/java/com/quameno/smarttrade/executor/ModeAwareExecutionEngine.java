/*
 * Routes every execution call to one of three engines, chosen by the trading mode held in a shared
 * TradingContext: SPOT, SPOT_MARGIN and DERIVATIVES each map to their own engine. current() makes
 * the choice afresh on every call, so changing the mode redirects all later calls without
 * rebuilding anything. Execution mode works differently: it is stored in the context and pushed to
 * all three engines. The trading mode is written only to the context, along with a margin-enabled
 * flag derived from the configured margin level.
 */
package com.quameno.smarttrade.executor;

import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.TradingContext;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.exchange.LeverageSettings;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.BorrowingStatus;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.MarginOperationRecord;
import com.quameno.smarttrade.executor.model.MarginStatus;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.spot.SpotPortfolioSnapshot;
import com.quameno.smarttrade.model.RiskDecision;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

public class ModeAwareExecutionEngine implements ExecutionEngine {
    /**
     * Shared state holding the current trading mode, execution mode and margin level; it is read
     * on each call rather than cached here.
     */
    private final TradingContext tradingContext;
    /**
     * One delegate per mode, held for the life of this router and never swapped, so the mode alone
     * decides which one answers.
     */
    private final ExecutionEngine spotEngine;
    private final ExecutionEngine spotMarginEngine;
    private final ExecutionEngine linearPerpsEngine;

    public ModeAwareExecutionEngine(TradingContext tradingContext,
                                    ExecutionEngine spotEngine,
                                    ExecutionEngine spotMarginEngine,
                                    ExecutionEngine linearPerpsEngine) {
        this.tradingContext = tradingContext;
        this.spotEngine = spotEngine;
        this.spotMarginEngine = spotMarginEngine;
        this.linearPerpsEngine = linearPerpsEngine;
    }

    @Override
    public ExecutionResult execute(RiskDecision riskDecision) {
        return current().execute(riskDecision);
    }

    @Override
    public ExecutionResult executePositionAction(PositionAction action) {
        return current().executePositionAction(action);
    }

    /**
     * Because the target engine is picked at call time, an order id obtained under one trading
     * mode is looked up in whichever engine the mode now selects.
     */
    @Override
    public void cancelOrder(String orderId) {
        current().cancelOrder(orderId);
    }

    @Override
    public Position getCurrentPosition() {
        return current().getCurrentPosition();
    }

    @Override
    public OrderStatus getOrderStatus(String orderId) {
        return current().getOrderStatus(orderId);
    }

    @Override
    public List<OrderResponse> getOpenOrders() {
        return current().getOpenOrders();
    }

    @Override
    public List<OrderResponse> getRecentTrades() {
        return current().getRecentTrades();
    }

    @Override
    public AccountSnapshot getAccountSnapshot() {
        return current().getAccountSnapshot();
    }

    /**
     * Read from the context rather than from a delegate, since setExecutionMode keeps the context
     * as the record of the mode.
     */
    @Override
    public ExecutionMode executionMode() {
        return tradingContext.executionMode();
    }

    @Override
    public void setExecutionMode(ExecutionMode mode) {
        // Writing to every engine, not just the current one, keeps an engine that a later
        // trading-mode change switches in on the same execution mode.
        tradingContext.setExecutionMode(mode);
        spotEngine.setExecutionMode(mode);
        spotMarginEngine.setExecutionMode(mode);
        linearPerpsEngine.setExecutionMode(mode);
    }

    @Override
    public LeverageSettings setLeverage(BigDecimal leverage) {
        return current().setLeverage(leverage);
    }

    @Override
    public LeverageSettings leverageStatus() {
        return current().leverageStatus();
    }

    @Override
    public Optional<ExchangeInstrumentRules> currentRules() {
        return current().currentRules();
    }

    @Override
    public Optional<ExchangeInstrumentRules> refreshRules() {
        return current().refreshRules();
    }

    @Override
    public TradingMode tradingMode() {
        return tradingContext.tradingMode();
    }

    /**
     * The trading mode is written only to the context and the delegates are not told; routing
     * changes simply because current() reads the new value.
     */
    @Override
    public void setTradingMode(TradingMode tradingMode) {
        tradingContext.setTradingMode(tradingMode);
        // Margin is switched on only in SPOT_MARGIN and only when a level above 1 is configured. A
        // level of 3 enables it, while 1, 0.5 or null leave it off, and every other mode forces it
        // off.
        if (tradingMode == TradingMode.SPOT_MARGIN) {
            tradingContext.setMarginEnabled(tradingContext.marginLevel() != null
                    && tradingContext.marginLevel().compareTo(BigDecimal.ONE) > 0);
        } else {
            tradingContext.setMarginEnabled(false);
        }
    }

    @Override
    public MarginStatus setMarginLevel(BigDecimal marginLevel) {
        // Forwarded only to the engine of the current mode, so a level set while in SPOT or
        // DERIVATIVES goes to that engine, not to the margin one.
        return current().setMarginLevel(marginLevel);
    }

    @Override
    public MarginStatus marginStatus() {
        return current().marginStatus();
    }

    @Override
    public java.util.Optional<SpotPortfolioSnapshot> currentSpotPortfolio() {
        return current().currentSpotPortfolio();
    }

    @Override
    public BorrowingStatus borrowingStatus() {
        return current().borrowingStatus();
    }

    @Override
    public List<MarginOperationRecord> recoverPendingMarginOperations(String traceId) {
        return current().recoverPendingMarginOperations(traceId);
    }

    @Override
    public boolean hasPendingConfirmations() {
        return current().hasPendingConfirmations();
    }

    @Override
    public boolean hasEntryBlockingMarginState() {
        return current().hasEntryBlockingMarginState();
    }

    @Override
    public String entryBlockingReason() {
        return current().entryBlockingReason();
    }

    @Override
    public boolean hasEmergencyCircuitBreaker() {
        return current().hasEmergencyCircuitBreaker();
    }

    @Override
    public String emergencyCircuitBreakerReason() {
        return current().emergencyCircuitBreakerReason();
    }

    /**
     * The switch expression covers every TradingMode constant without a default; a null mode from
     * the context would throw NullPointerException rather than pick an engine.
     */
    private ExecutionEngine current() {
        return switch (tradingContext.tradingMode()) {
            case SPOT -> spotEngine;
            case SPOT_MARGIN -> spotMarginEngine;
            case DERIVATIVES -> linearPerpsEngine;
        };
    }
}
