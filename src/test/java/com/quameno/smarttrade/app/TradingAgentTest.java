/*
 * Test of TradingAgent.runSimulation: it runs the Engine's cycle loop, which asks the market data
 * collector for candles every cycle and ends once the engine is stopped.
 */
package com.quameno.smarttrade.app;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.sensor.MarketDataCollector;
import com.quameno.smarttrade.sensor.model.MarketData;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class TradingAgentTest {

    @Test
    void runSimulationCyclesUntilTheEngineStops() {
        AgentConfig config = AgentConfig.defaultConfig().toBuilder().cycleDelayMillis(5).build();
        AtomicInteger requests = new AtomicInteger();
        // The collector is built before the engine exists, so it reaches the engine through this
        // holder, which is filled in once the engine is constructed.
        AtomicReference<Engine> engine = new AtomicReference<>();
        MarketDataCollector collector = new MarketDataCollector() {
            @Override
            public MarketData getLatest() {
                return null;
            }

            @Override
            public List<MarketData> getRecent(int limit) {
                // Stopping on the second request lets exactly two cycles run; the count checked at
                // the end shows that no cycle starts after stop.
                if (requests.incrementAndGet() == 2) {
                    engine.get().stop();
                }
                return List.of();
            }
        };
        // Only the config and collector are supplied and the other seven collaborators are null,
        // so the cycles here, fed an empty candle list, must not reach them.
        engine.set(new Engine(config, collector, null, null, null, null, null, null, null));

        // The preemptive timeout runs the loop on another thread and fails after 10 seconds if the
        // engine never stops, instead of hanging.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new TradingAgent(engine.get()).runSimulation());
        assertEquals(2, requests.get());
    }
}
