/*
 * Runs the engine on one daemon background thread and forwards every other control or query
 * straight to the wrapped engine. Start and stop share a monitor, so thread creation and the stop
 * signal can't interleave. Stop releases the monitor before it waits for the thread, so other
 * callers aren't blocked during shutdown. Whether the engine is running depends only on whether
 * the last thread created is still alive.
 */
package com.quameno.smarttrade.app;

import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.client.ExchangeHealthSnapshot;
import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.exchange.LeverageSettings;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.MarginStatus;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.spot.SpotPortfolioSnapshot;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.Optional;

/**
 * Runtime wrapper for controlling the trading engine and its background thread.
 */
public class AgentRuntime {
    private final Engine engine;
    /**
     * Taken only by start and stop; the forwarding methods and isRunning don't use it.
     */
    private final Object lifecycleMonitor = new Object();
    /**
     * Replaced on each start and never cleared, so after stop it still points at the finished
     * thread.
     */
    private Thread engineThread;

    // Constructor to initialize with the engine
    public AgentRuntime(Engine engine) {
        this.engine = engine;
    }

    // Start the engine if it's not already running
    public void start() {
        synchronized (lifecycleMonitor) {
            // If the previous thread is still alive, even one outliving stop's wait, this returns
            // without creating another thread.
            if (isRunning()) {
                return;
            }
            // Called under the monitor before the new thread exists, so preparation finishes
            // before run begins.
            engine.prepareForStart();
            engineThread = new Thread(engine::run, "smart-trade-engine");
            // As a daemon thread, a running engine doesn't keep the JVM alive when the other
            // threads end.
            engineThread.setDaemon(true);
            engineThread.start();
        }
    }

    // Stop the engine and wait briefly for its thread to finish
    public void stop() {
        Thread threadToJoin;
    
        synchronized (lifecycleMonitor) {
            // The engine is signalled even if start was never called; the join below is then
            // skipped because the thread is null.
            engine.stop();
            threadToJoin = engineThread;
        }
    
        if (threadToJoin != null) {
            try {
                // If the thread hasn't ended in time, stop returns anyway, and isRunning keeps
                // reporting true until the thread does end.
                threadToJoin.join(2000);  // Timeout after 2 seconds
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();  // Reset interrupted status
            }
        }
    }

    /**
     * Pause and resume go straight to the engine without the monitor and leave the thread
     * reference untouched.
     */
    public void  pause() {
        engine.pause();
    }
    
    public void resume() {
        engine.resume();
    }
    
    // Method to close the currently open position
    public void closePosition() {
        engine.closeCurrentPosition();
    }

    /**
     * The fraction is passed on unchecked; any limits on it are left to the engine.
     */
    public void closePosition(BigDecimal fraction) {
        engine.closeCurrentPosition(fraction);
    }

    public ExecutionResult openManualPosition(SignalType side) {
        return engine.openManualPosition(side);
    }

    // Get the current status of the engine
    public EngineStatus status() {
        return engine.status();
    }

    // Get the current position (if any)
    public Position position() {
        return engine.currentPosition();
    }

    public AccountSnapshot accountSnapshot() {
        return engine.accountSnapshot();
    }

    public void setTraceEnabled(boolean enabled) {
        engine.setTraceEnabled(enabled);
    }

    public boolean isTraceEnabled() {
        return engine.isTraceEnabled();
    }

    // Check if the engine is currently running
    public boolean isRunning() {
        // False before the first start, and false once the last thread has finished.
        return engineThread != null && engineThread.isAlive();
    }

    // Reset all circuit breakers
    public void resetCircuitBreakers() {
        engine.resetCircuitBreakers();
    }

    // Set or clear the engine's degraded mode
    public void setDegradedMode(boolean enabled, String reason) {
        engine.setDegradedMode(enabled, reason);
    }

    // Check if the engine is in degraded mode
    public boolean isDegradedMode() {
        return engine.isDegradedMode();
    }

    // Get the reason for the engine being in degraded mode
    public String degradedReason() {
        return engine.degradedReason();
    }

    // Get the health snapshot of the exchange
    public ExchangeHealthSnapshot exchangeHealth() {
        // The health comes from a full status call, the same object AccountService reads its
        // position from.
        return engine.status().getExchangeHealth();
    }

    // Set the execution mode
    public void setExecutionMode(ExecutionMode mode) {
        engine.setExecutionMode(mode);
    }

    // Get the current execution mode
    public ExecutionMode executionMode() {
        return engine.executionMode();
    }

    // Set leverage for the engine
    public LeverageSettings setLeverage(BigDecimal leverage) {
        return engine.setLeverage(leverage);
    }

    // Get the current leverage settings
    public LeverageSettings leverageStatus() {
        return engine.leverageStatus();
    }

    // Get the current instrument rules for trading
    public Optional<ExchangeInstrumentRules> currentRules() {
        return engine.currentRules();
    }

    // Refresh the instrument rules for the exchange
    public Optional<ExchangeInstrumentRules> refreshRules() {
        return engine.refreshRules();
    }

    // Set the trading mode
    public void setTradingMode(TradingMode tradingMode) {
        engine.setTradingMode(tradingMode);
    }

    // Get the current trading mode
    public TradingMode tradingMode() {
        return engine.tradingMode();
    }

    // Set the margin level for the engine
    public MarginStatus setMarginLevel(BigDecimal marginLevel) {
        return engine.setMarginLevel(marginLevel);
    }

    // Get the current margin status
    public MarginStatus marginStatus() {
        return engine.marginStatus();
    }

    // Get the current spot portfolio snapshot
    public java.util.Optional<SpotPortfolioSnapshot> currentSpotPortfolio() {
        return engine.currentSpotPortfolio();
    }
}
