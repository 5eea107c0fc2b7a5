/*
 * Turns a paper order into a simulated fill. It wraps the order in a seed trade signal and passes
 * a notional fill request with the default simulation config to the fill simulator. The simulator
 * is built on the injected clock.
 */
package com.quameno.smarttrade.paper.execution;

import com.quameno.smarttrade.core.strategy.TradeSignal;
import com.quameno.smarttrade.core.strategy.TradeSignalAction;
import com.quameno.smarttrade.lab.paper.PaperFillArtifact;
import com.quameno.smarttrade.lab.paper.PaperFillRequest;
import com.quameno.smarttrade.lab.paper.PaperFillSimulationConfig;
import com.quameno.smarttrade.lab.paper.PaperFillSimulator;

import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PaperFillEngine {

    private final PaperFillSimulator simulator;

    public PaperFillEngine() {
        this(Clock.systemUTC());
    }

    PaperFillEngine(Clock clock) {
        this.simulator = new PaperFillSimulator(clock);
    }

    public PaperFillArtifact fill(PaperOrder order, String sessionId, Instant timestamp) {
        // Insertion-ordered metadata tags the signal as PAPER and links it to the session. The
        // signal id uses the same fixed suffix as the order id.
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("mode", "PAPER");
        metadata.put("signalId", "paper-signal-" + sessionId + "-000001");
        metadata.put("sessionId", sessionId);
        // The signal copies the order's strategy and symbol, uses a fixed 5m interval and takes
        // the session timestamp. A null action falls back to HOLD.
        TradeSignal signal = new TradeSignal(
                order.strategyId(),
                order.symbol(),
                "5m",
                order.action() == null ? TradeSignalAction.HOLD : order.action(),
                "Paper execution session seed signal.",
                "PAPER_SESSION_MVP",
                timestamp,
                metadata
        );
        PaperFillRequest request = PaperFillRequest.notional(
                signal,
                order.requestedPrice(),
                order.requestedNotional(),
                PaperFillSimulationConfig.defaults()
        );
        return simulator.simulate(request);
    }
}
