/*
 * Immutable snapshot of a trading engine's state. It bundles run flags and configuration, the
 * latest market data, indicator, signal, AI decision and execution result, and margin,
 * circuit-breaker, degraded-mode, exposure, exchange-health and borrowing status. Lombok @Value
 * makes every field private and final with getters, and @Builder builds the snapshot field by
 * field, so any field left unset is false, zero or null.
 */
package com.quameno.smarttrade.app;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.client.ExchangeHealthSnapshot;
import com.quameno.smarttrade.executor.exposure.AggregateExposure;
import com.quameno.smarttrade.executor.model.BorrowingStatus;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.spot.SpotPortfolioSnapshot;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class EngineStatus {
    boolean running;
    boolean paused;
    AgentConfig config;
    Position currentPosition;
    MarketData lastMarketData;
    IndicatorResult lastIndicatorResult;
    Signal lastSignal;
    AIDecision lastAIDecision;
    ExecutionResult lastExecutionResult;
    long cycleCount;
    boolean traceEnabled;
    boolean lastSyncConsistent;
    /**
     * Each reason string here and below goes with the boolean just before it, but the builder does
     * not require a reason when its flag is true.
     */
    boolean waitingForNewClosedCandle;
    String waitingForNewClosedCandleReason;
    String aiProvider;
    ExecutionMode executionMode;
    TradingMode tradingMode;
    boolean marginEnabled;
    BigDecimal marginLevel;
    SpotPortfolioSnapshot spotPortfolio;
    boolean circuitBreakerActive;
    String circuitBreakerReason;
    boolean degradedMode;
    String degradedReason;
    boolean executionAllowed;
    AggregateExposure aggregateExposure;
    ExchangeHealthSnapshot exchangeHealth;
    BorrowingStatus borrowingStatus;
}
