/*
 * Defines the contract an order-execution backend fulfils: turning a risk decision or position
 * action into an ExecutionResult, cancelling orders, and answering read-only queries for position,
 * order status, open orders, recent trades and account state. Only the execution and query methods
 * are abstract. Every mode, leverage, margin, borrowing and safety-flag method has a default that
 * describes a backend without that capability, so an implementation overrides just what it
 * supports. The defaults keep no state, so their setters do nothing and their status methods
 * report fixed values.
 */
package com.quameno.smarttrade.executor;

import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.exchange.LeverageSettings;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.BorrowingStatus;
import com.quameno.smarttrade.executor.model.BorrowingStatusClassification;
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

public interface ExecutionEngine {
    ExecutionResult execute(RiskDecision riskDecision);
    ExecutionResult executePositionAction(PositionAction action);

    void cancelOrder(String orderId);

    Position getCurrentPosition();

    OrderStatus getOrderStatus(String orderId);

    List<OrderResponse> getOpenOrders();

    List<OrderResponse> getRecentTrades();

    AccountSnapshot getAccountSnapshot();

    /**
     * Fixed at NORMAL by default; because the default setter below ignores its argument, an
     * implementation that overrides neither keeps reporting NORMAL after any set call.
     */
    default ExecutionMode executionMode() {
        return ExecutionMode.NORMAL;
    }

    default void setExecutionMode(ExecutionMode mode) {
    }

    /**
     * The requested leverage is ignored: the default always answers with buy and sell leverage of
     * 1 and applied false, the same value leverageStatus reports.
     */
    default LeverageSettings setLeverage(BigDecimal leverage) {
        return LeverageSettings.builder()
                .buyLeverage(BigDecimal.ONE)
                .sellLeverage(BigDecimal.ONE)
                .applied(false)
                .message("Leverage unsupported")
                .build();
    }

    default LeverageSettings leverageStatus() {
        return LeverageSettings.builder()
                .buyLeverage(BigDecimal.ONE)
                .sellLeverage(BigDecimal.ONE)
                .applied(false)
                .message("Leverage unsupported")
                .build();
    }

    default Optional<ExchangeInstrumentRules> currentRules() {
        return Optional.empty();
    }

    default Optional<ExchangeInstrumentRules> refreshRules() {
        return Optional.empty();
    }

    /**
     * Reports DERIVATIVES unless overridden; the default setTradingMode below does nothing, so an
     * engine that keeps both defaults cannot have its mode changed.
     */
    default TradingMode tradingMode() {
        return TradingMode.DERIVATIVES;
    }

    default void setTradingMode(TradingMode tradingMode) {
    }

    /**
     * Echoes the requested level back as configuredLevel while marking margin unsupported,
     * disabled and inactive, so a caller sees what was asked without anything being applied; the
     * default marginStatus reports level 1 instead.
     */
    default MarginStatus setMarginLevel(BigDecimal marginLevel) {
        return MarginStatus.builder()
                .configuredLevel(marginLevel)
                .enabled(false)
                .active(false)
                .supported(false)
                .message("Margin control unsupported")
                .build();
    }

    default MarginStatus marginStatus() {
        return MarginStatus.builder()
                .configuredLevel(BigDecimal.ONE)
                .enabled(false)
                .active(false)
                .supported(false)
                .message("Margin control unsupported")
                .build();
    }

    default java.util.Optional<SpotPortfolioSnapshot> currentSpotPortfolio() {
        return java.util.Optional.empty();
    }

    /**
     * Classified CONFIRMED_DISABLED with zero borrowable base and quote, so these limits allow no
     * borrowing at all.
     */
    default BorrowingStatus borrowingStatus() {
        return BorrowingStatus.builder()
                .supported(false)
                .available(false)
                .confirmed(false)
                .classification(BorrowingStatusClassification.CONFIRMED_DISABLED)
                .status("UNKNOWN")
                .source("UNSUPPORTED")
                .reason("Borrowing unsupported")
                .maxBorrowableBase(BigDecimal.ZERO)
                .maxBorrowableQuote(BigDecimal.ZERO)
                .build();
    }

    default java.util.List<MarginOperationRecord> recoverPendingMarginOperations(String traceId) {
        return java.util.List.of();
    }

    /**
     * The default safety flags all report false and their reason strings report NONE, so an engine
     * without these overrides reports nothing pending and nothing blocking.
     */
    default boolean hasPendingConfirmations() {
        return false;
    }

    default boolean hasEntryBlockingMarginState() {
        return false;
    }

    default String entryBlockingReason() {
        return "NONE";
    }

    default boolean hasEmergencyCircuitBreaker() {
        return false;
    }

    default String emergencyCircuitBreakerReason() {
        return "NONE";
    }
}
