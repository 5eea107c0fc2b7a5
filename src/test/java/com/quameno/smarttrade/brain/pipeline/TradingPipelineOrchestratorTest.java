/*
 * Test of TradingPipelineOrchestrator.runCycle over candles held in an InMemoryMarketDataStore: a
 * NONE signal ends the cycle skipped before the AI stage; a BUY signal goes to the AI with the
 * newest close as current price, then to risk, and the execution result is the cycle's result.
 */
package com.quameno.smarttrade.brain.pipeline;

import com.quameno.smarttrade.executor.ExecutionEngine;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.memory.store.InMemoryMarketDataStore;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.AIDecisionRequest;
import com.quameno.smarttrade.model.AIDecisionStatus;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.MarketDataCollector;
import com.quameno.smarttrade.sensor.model.MarketData;
import com.quameno.smarttrade.validation.NoOpAgentLogger;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TradingPipelineOrchestratorTest {

    /**
     * Both orchestrators in the test record into this one list, so an empty list after the NONE
     * cycle shows the AI stage was never called, and its first entry is the BUY cycle's request.
     */
    private final List<AIDecisionRequest> aiRequests = new ArrayList<>();

    @Test
    void runsStagesInOrderAndSkipsWithoutSignal() {
        InMemoryMarketDataStore store = new InMemoryMarketDataStore();
        // Five flat candles one minute apart with closes 101 to 105, so the newest close is 105.
        for (int i = 1; i <= 5; i++) {
            BigDecimal close = BigDecimal.valueOf(100 + i);
            store.append(MarketData.builder().timestamp(Instant.ofEpochSecond(60L * i))
                    .open(close).high(close).low(close).close(close).volume(BigDecimal.ONE).build());
        }

        ExecutionResult skipped = orchestrator(store, SignalType.NONE).runCycle();
        assertFalse(skipped.isExecuted());
        assertTrue(aiRequests.isEmpty());

        ExecutionResult executed = orchestrator(store, SignalType.BUY).runCycle();
        assertTrue(executed.isExecuted());
        // The fake executor builds the order id from the risk decision's trace id, which the risk
        // stub copies from the AI decision, which copies it from the request; a match shows the
        // trace id passed through every stage unchanged.
        assertEquals("risk:" + aiRequests.get(0).getTraceId(), executed.getOrderId());
        // compareTo is used because BigDecimal equals also compares scale.
        assertEquals(0, new BigDecimal("105").compareTo(aiRequests.get(0).getCurrentPrice()));
        // Three of the five stored candles reach the AI, matching the 3 given as the
        // orchestrator's last argument.
        assertEquals(3, aiRequests.get(0).getRecentCandles().size());
    }

    /**
     * Every stage except the collector is a lambda stub: indicators come back empty, the signal
     * has the requested type, the AI records the request and approves with the signal's type, and
     * risk approves with the AI decision's trace id and type.
     */
    private TradingPipelineOrchestrator orchestrator(InMemoryMarketDataStore store, SignalType signalType) {
        MarketDataCollector collector = new MarketDataCollector() {
            @Override
            public MarketData getLatest() {
                // Taking element 0 of latest(1) needs a non-empty store; here it holds five
                // candles.
                return store.latest(1).get(0);
            }

            @Override
            public List<MarketData> getRecent(int limit) {
                return store.latest(limit);
            }
        };
        return new TradingPipelineOrchestrator(
                collector,
                candles -> IndicatorResult.builder().build(),
                indicators -> Signal.builder().signalType(signalType).build(),
                request -> {
                    aiRequests.add(request);
                    return AIDecision.builder().traceId(request.getTraceId()).decision(AIDecisionStatus.APPROVE)
                            .signalType(request.getSignal().getSignalType()).build();
                },
                (decision, context) -> RiskDecision.builder().traceId(decision.getTraceId()).approved(true)
                        .signalType(decision.getSignalType()).build(),
                execution(),
                new NoOpAgentLogger(),
                3);
    }

    /** Only execute is called by the orchestrator; it fills an order for the risk decision's trace. */
    private ExecutionEngine execution() {
        // A dynamic proxy stands in for the whole interface; its handler answers every call the
        // same way, casting the first argument to RiskDecision.
        return (ExecutionEngine) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ExecutionEngine.class},
                (proxy, method, args) -> ExecutionResult.builder().executed(true)
                        .orderId("risk:" + ((RiskDecision) args[0]).getTraceId()).build());
    }
}
