/*
 * Holds four trading settings that can be read and replaced while the program runs. Each sits in
 * its own AtomicReference, so a value set on one thread is seen by a later get on another. The
 * four are still independent: no call reads or updates several of them as one consistent snapshot.
 */
package com.quameno.smarttrade.config;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;

public class TradingContext {

    private final AtomicReference<TradingMode> tradingMode;
    private final AtomicReference<ExecutionMode> executionMode;
    private final AtomicReference<BigDecimal> marginLevel;
    private final AtomicReference<Boolean> marginEnabled;

    public TradingContext(TradingMode tradingMode, ExecutionMode executionMode, BigDecimal marginLevel, boolean marginEnabled) {
        this.tradingMode = new AtomicReference<>(tradingMode);
        this.executionMode = new AtomicReference<>(executionMode);
        this.marginLevel = new AtomicReference<>(marginLevel);
        this.marginEnabled = new AtomicReference<>(marginEnabled);
    }

    public TradingMode tradingMode() {
        return tradingMode.get();
    }

    public void setTradingMode(TradingMode mode) {
        this.tradingMode.set(mode);
    }

    public ExecutionMode executionMode() {
        return executionMode.get();
    }

    public void setExecutionMode(ExecutionMode mode) {
        this.executionMode.set(mode);
    }

    public BigDecimal marginLevel() {
        return marginLevel.get();
    }

    public void setMarginLevel(BigDecimal value) {
        this.marginLevel.set(value);
    }

    /**
     * Unboxes the stored Boolean. The constructor and setter only take a primitive, so this
     * reference never holds null.
     */
    public boolean marginEnabled() {
        return marginEnabled.get();
    }

    public void setMarginEnabled(boolean enabled) {
        this.marginEnabled.set(enabled);
    }
}
