/*
 * Tests of the risk gate: an approved plan with a valid stop and target is sized, while a stop on
 * the wrong side or a confidence under the configured minimum is rejected before sizing.
 */
package com.quameno.smarttrade.risk;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.memory.log.Slf4jAgentLogger;
import com.quameno.smarttrade.memory.store.InMemoryTradeHistoryStore;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.AIDecisionStatus;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One risk manager and one context serve both tests; only the stop and the confidence of the BUY
 * plan change.
 */
class DefaultRiskManagerTest {

    /**
     * Default configuration, and an in-memory trade history built with 1000.
     */
    private final DefaultRiskManager riskManager = new DefaultRiskManager(
            AgentConfig.defaultConfig(),
            new InMemoryTradeHistoryStore(new BigDecimal("1000")),
            new Slf4jAgentLogger(DefaultRiskManagerTest.class));

    /**
     * The mark price of 100 equals the plan's entry price, and simulation mode is on.
     */
    private final RiskContext context = RiskContext.builder()
            .tradingMode(TradingMode.SPOT)
            .executionMode(ExecutionMode.NORMAL)
            .markPrice(new BigDecimal("100"))
            .executionSimulationMode(true)
            .build();

    /**
     * Builds an approved BUY at entry 100 with a target of 102. With a stop of 99 the risk is 1
     * and the reward 2, which matches riskReward 2.
     */
    private static AIDecision buy(String stopLoss, String confidence) {
        return AIDecision.builder()
                .traceId("t-1")
                .decision(AIDecisionStatus.APPROVE)
                .signalType(SignalType.BUY)
                .side(SignalType.BUY)
                .entryPrice(new BigDecimal("100"))
                .stopLoss(new BigDecimal(stopLoss))
                .takeProfit(new BigDecimal("102"))
                .riskReward(new BigDecimal("2"))
                .confidence(new BigDecimal(confidence))
                .positionFraction(BigDecimal.ONE)
                .build();
    }

    @Test
    void approvedPlanWithValidStopIsSized() {
        // A stop of 99 lies below the entry of 100, and with confidence 0.80 the plan must be
        // approved with a positive size.
        RiskDecision decision = riskManager.assess(buy("99", "0.80"), context);
        assertTrue(decision.isApproved(), decision.getReason());
        assertTrue(decision.getPositionSize().signum() > 0);
    }

    @Test
    void wrongSideStopAndLowConfidenceAreRejected() {
        // For a BUY, a stop of 101 sits above the entry of 100, which gives this exact rejection
        // reason.
        RiskDecision wrongStop = riskManager.assess(buy("101", "0.80"), context);
        assertFalse(wrongStop.isApproved());
        assertEquals("Invalid stop loss placement", wrongStop.getReason());

        // Only the prefix of the reason is fixed. Since 0.80 passes and 0.50 fails with everything
        // else equal, the default minimum lies above 0.50 and at or below 0.80.
        RiskDecision lowConfidence = riskManager.assess(buy("99", "0.50"), context);
        assertFalse(lowConfidence.isApproved());
        assertTrue(lowConfidence.getReason().startsWith("Confidence below configured minimum"), lowConfidence.getReason());
    }
}
