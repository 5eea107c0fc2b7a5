/*
 * Wraps an Engine and forwards runSimulation straight to its run method.
 */
package com.quameno.smarttrade.app;

public class TradingAgent {
    private final Engine engine;

    public TradingAgent(Engine engine) {
        this.engine = engine;
    }

    public void runSimulation() {
        engine.run();
    }
}
