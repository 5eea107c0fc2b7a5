/*
 * Tests of the relaxed rejection override of PromptDrivenAIDecisionEngine in a live spot-margin
 * account.
 */
package com.quameno.smarttrade.brain.ai;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.memory.log.Slf4jAgentLogger;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.AIDecisionRequest;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;

class PromptDrivenAIDecisionEngineTest {

    /**
     * The fake AI client ignores the request and prompt and always answers with this REJECT of a
     * SELL at confidence 0.4, so the outcome rests only on how the engine treats that rejection.
     */
    @Test
    void liveSpotMarginSellRejectionIsNotOverriddenWithoutTheSellFlag() {
        ObjectMapper objectMapper = new ObjectMapper();
        // Relaxed policy on for both sides and for live spot margin; the SELL-specific live flag
        // stays off in this constructor.
        PromptDrivenAIDecisionEngine engine = new PromptDrivenAIDecisionEngine(
                (request, prompt) -> """
                        {"decision":"REJECT","side":"SELL","confidence":0.4,"reason":"borderline setup"}
                        """,
                new AIPromptBuilder(objectMapper),
                new AIResponseParser(objectMapper),
                new Slf4jAgentLogger(PromptDrivenAIDecisionEngineTest.class),
                true, true, true, true);
        // A fixed instant keeps the signal, indicator and candle timestamps the same on every run.
        Instant time = Instant.parse("2024-01-01T00:00:00Z");

        // Everything else points to a sell: a STRONG SELL signal at 0.90, fast EMA 99.9 below slow
        // 100, RSI 40 and volume at twice its 100 average; spot margin with margin enabled and a
        // BYBIT account snapshot form the live spot-margin case in the test's name.
        AIDecision decision = engine.review(AIDecisionRequest.builder()
                .traceId("t1")
                .signal(Signal.builder().signalType(SignalType.SELL).strength(SignalStrength.STRONG)
                        .confidence(new BigDecimal("0.90")).timestamp(time).build())
                .indicatorResult(IndicatorResult.builder().emaFast(new BigDecimal("99.9")).emaSlow(new BigDecimal("100"))
                        .rsi(new BigDecimal("40")).volume(new BigDecimal("200")).avgVolume(new BigDecimal("100"))
                        .timestamp(time).build())
                .recentCandles(List.of(candle(time, "101", "100"), candle(time.plusSeconds(300), "100.5", "99.5")))
                .currentPrice(new BigDecimal("100"))
                .tradingMode(TradingMode.SPOT_MARGIN)
                .executionMode(ExecutionMode.NORMAL)
                .marginEnabled(true)
                .accountSnapshot(AccountSnapshot.builder().source("BYBIT").build())
                .build());

        // The engine's reason is the failure message, so an unexpected approval shows why it was
        // granted.
        assertFalse(decision.isApproved(), decision.getReason());
    }

    /**
     * Each candle opens at its high and closes at its low, a falling bar; the two used here step
     * down from 101 and 100 to 100.5 and 99.5, five minutes apart.
     */
    private static MarketData candle(Instant time, String high, String low) {
        return MarketData.builder().timestamp(time).open(new BigDecimal(high)).high(new BigDecimal(high))
                .low(new BigDecimal(low)).close(new BigDecimal(low)).volume(new BigDecimal("200")).build();
    }
}
