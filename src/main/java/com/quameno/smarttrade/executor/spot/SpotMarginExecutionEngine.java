/*
 * Wraps a plain spot execution engine for spot-margin trading: every call is forwarded to the
 * delegate. Only order execution and close actions are post-processed, and only executed results
 * get a margin note appended to their message. The trading mode is reported as SPOT_MARGIN
 * regardless of the shared TradingContext. Switching away only updates that context and turns
 * margin off. Annotated results are rebuilt as new objects rather than changed in place.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.TradingContext;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.ExecutionEngine;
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
import com.quameno.smarttrade.executor.model.PositionActionType;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

public class SpotMarginExecutionEngine implements ExecutionEngine {
    /**
     * Shared settings object; in this class only setTradingMode writes to it.
     */
    private final TradingContext tradingContext;
    /**
     * Does all the real work; this class itself only forwards calls and rewrites messages.
     */
    private final SpotExecutionEngine delegate;

    public SpotMarginExecutionEngine(TradingContext tradingContext, SpotExecutionEngine delegate) {
        this.tradingContext = tradingContext;
        this.delegate = delegate;
    }

    @Override
    public ExecutionResult execute(RiskDecision riskDecision) {
        // The note is chosen from the decision's signal type, not from anything in the result.
        return annotateMarginIntent(delegate.execute(riskDecision), riskDecision.getSignalType());
    }

    @Override
    public ExecutionResult executePositionAction(PositionAction action) {
        // Read before the delegate acts, so the side reflects exposure before the close. A
        // negative net base means a short closed by buying, otherwise it is a sell; with no
        // portfolio it is NONE. The lookup runs for every action, including those passed straight
        // through below.
        SignalType closeSide = currentSpotPortfolio()
                .map(SpotPortfolioSnapshot::getExposure)
                .map(exposure -> exposure.netBase().compareTo(BigDecimal.ZERO) < 0 ? SignalType.BUY : SignalType.SELL)
                .orElse(SignalType.NONE);
        // Only full and partial closes are annotated; other actions return the delegate's result
        // as is.
        if (action.getAction() != PositionActionType.CLOSE_FULL && action.getAction() != PositionActionType.CLOSE_PARTIAL) {
            return delegate.executePositionAction(action);
        }
        return annotateMarginClose(delegate.executePositionAction(action), closeSide, action.getAction());
    }

    @Override
    public void cancelOrder(String orderId) {
        delegate.cancelOrder(orderId);
    }

    @Override
    public Position getCurrentPosition() {
        return delegate.getCurrentPosition();
    }

    @Override
    public OrderStatus getOrderStatus(String orderId) {
        return delegate.getOrderStatus(orderId);
    }

    @Override
    public List<OrderResponse> getOpenOrders() {
        return delegate.getOpenOrders();
    }

    @Override
    public List<OrderResponse> getRecentTrades() {
        return delegate.getRecentTrades();
    }

    @Override
    public AccountSnapshot getAccountSnapshot() {
        return delegate.getAccountSnapshot();
    }

    @Override
    public ExecutionMode executionMode() {
        return delegate.executionMode();
    }

    @Override
    public void setExecutionMode(ExecutionMode mode) {
        delegate.setExecutionMode(mode);
    }

    @Override
    public LeverageSettings setLeverage(BigDecimal leverage) {
        return delegate.setLeverage(leverage);
    }

    @Override
    public LeverageSettings leverageStatus() {
        return delegate.leverageStatus();
    }

    @Override
    public Optional<ExchangeInstrumentRules> currentRules() {
        return delegate.currentRules();
    }

    @Override
    public Optional<ExchangeInstrumentRules> refreshRules() {
        return delegate.refreshRules();
    }

    @Override
    public TradingMode tradingMode() {
        // Fixed value that ignores tradingContext, so it stays SPOT_MARGIN even after
        // setTradingMode changes the context.
        return TradingMode.SPOT_MARGIN;
    }

    @Override
    public void setTradingMode(TradingMode tradingMode) {
        // Not forwarded to the delegate. Leaving SPOT_MARGIN also clears the margin flag, while
        // choosing SPOT_MARGIN leaves that flag as it was.
        tradingContext.setTradingMode(tradingMode);
        if (tradingMode != TradingMode.SPOT_MARGIN) {
            tradingContext.setMarginEnabled(false);
        }
    }

    @Override
    public MarginStatus setMarginLevel(BigDecimal marginLevel) {
        return delegate.setMarginLevel(marginLevel);
    }

    @Override
    public MarginStatus marginStatus() {
        return delegate.marginStatus();
    }

    @Override
    public Optional<SpotPortfolioSnapshot> currentSpotPortfolio() {
        return delegate.currentSpotPortfolio();
    }

    @Override
    public BorrowingStatus borrowingStatus() {
        return delegate.borrowingStatus();
    }

    @Override
    public List<MarginOperationRecord> recoverPendingMarginOperations(String traceId) {
        return delegate.recoverPendingMarginOperations(traceId);
    }

    @Override
    public boolean hasPendingConfirmations() {
        return delegate.hasPendingConfirmations();
    }

    private ExecutionResult annotateMarginIntent(ExecutionResult result, SignalType signalType) {
        // Failed or skipped results keep their original message.
        if (!result.isExecuted()) {
            return result;
        }
        // Signals other than BUY and SELL get an empty suffix but are still copied.
        String suffix = signalType == SignalType.BUY
                ? " | spot_margin buy executed under liability-aware flow"
                : signalType == SignalType.SELL
                ? " | spot_margin sell executed under liability-aware flow"
                : "";
        return copyWithMessage(result, result.getMessage() + suffix);
    }

    private ExecutionResult annotateMarginClose(ExecutionResult result, SignalType closeSide, PositionActionType actionType) {
        if (!result.isExecuted()) {
            return result;
        }
        // Anything but BUY, including NONE when no portfolio was found, gets the long-close
        // wording; the action name goes in brackets before the note.
        String suffix = closeSide == SignalType.BUY
                ? " | spot_margin close submitted: short exposure neutralization and liability reconciliation evaluated"
                : " | spot_margin close submitted: long exposure reduction and quote-liability reconciliation evaluated";
        return copyWithMessage(result, result.getMessage() + " [" + actionType.name() + "]" + suffix);
    }

    private ExecutionResult copyWithMessage(ExecutionResult result, String message) {
        // Builds a new result from these six fields, so the delegate's result object is left
        // untouched.
        return ExecutionResult.builder()
                .traceId(result.getTraceId())
                .executed(result.isExecuted())
                .orderId(result.getOrderId())
                .status(result.getStatus())
                .message(message)
                .timestamp(result.getTimestamp())
                .build();
    }
}
