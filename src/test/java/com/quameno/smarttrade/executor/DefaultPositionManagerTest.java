/*
 * Tests of the lifecycle closes in DefaultPositionManager.evaluatePosition: an open long is closed
 * in full once the price has moved its maximum loss against it or its target in its favour, and
 * held in between; and a reversing fill, which leaves only its net remainder open.
 */
package com.quameno.smarttrade.executor;

import com.quameno.smarttrade.brain.ai.StubPositionAIDecisionEngine;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.model.PositionActionType;
import com.quameno.smarttrade.executor.model.PositionClosePolicy;
import com.quameno.smarttrade.executor.model.PositionOrigin;
import com.quameno.smarttrade.executor.model.PositionStatus;
import com.quameno.smarttrade.memory.log.Slf4jAgentLogger;
import com.quameno.smarttrade.memory.store.InMemoryPositionStore;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * Each test builds its own in-memory store and manager, so no position state is shared between
 * tests.
 */
class DefaultPositionManagerTest {

    /**
     * The helper builds a one-unit long entered at 100, with a stop at 95, a target at 120, a
     * maximum loss of 5 points and a profit target of 20. It evaluates that position at the given
     * price with a NONE signal, so only the lifecycle rules can close it.
     */
    private static PositionAction evaluateOpenLongAt(String price) {
        InMemoryPositionStore store = new InMemoryPositionStore();
        store.save(Position.builder()
                .symbol("BTCUSDT")
                .side(SignalType.BUY)
                .size(BigDecimal.ONE)
                .entryPrice(new BigDecimal("100"))
                .currentPrice(new BigDecimal("100"))
                .stopLoss(new BigDecimal("95"))
                .takeProfit(new BigDecimal("120"))
                .originalStopLoss(new BigDecimal("95"))
                .originalTakeProfit(new BigDecimal("120"))
                .maxLossPoints(new BigDecimal("5"))
                .targetProfitPoints(new BigDecimal("20"))
                .closePlan(PositionClosePolicy.HARD_STOP_LOSS)
                .status(PositionStatus.OPEN)
                .unitCount(1)
                .origin(PositionOrigin.SYSTEM_AUTO)
                .build());
        Slf4jAgentLogger logger = new Slf4jAgentLogger(DefaultPositionManagerTest.class);
        DefaultPositionManager manager = new DefaultPositionManager("BTCUSDT", store, new StubPositionAIDecisionEngine(logger), logger);
        // A NONE signal with zero confidence keeps any signal from driving the outcome.
        Signal none = Signal.builder().signalType(SignalType.NONE).strength(SignalStrength.WEAK).confidence(BigDecimal.ZERO).build();
        // The price under test is passed last, as a BigDecimal parsed from the string.
        return manager.evaluatePosition("t-1", none, null, null, List.of(), new BigDecimal(price));
    }

    @Test
    void stopAndTargetDistancesCloseTheWholePosition() {
        // At 94 the long is 6 points down, past the 5-point maximum loss and also below the 95
        // stop; the reason given is the points-based stop.
        PositionAction stop = evaluateOpenLongAt("94");
        assertEquals(PositionActionType.CLOSE_FULL, stop.getAction());
        assertEquals("HARD_STOP_POINTS_TRIGGERED", stop.getReason());

        // At 121 the long is 21 points up, past the 20-point target and above the 120 take-profit;
        // the reason given is the points-based target.
        PositionAction target = evaluateOpenLongAt("121");
        assertEquals(PositionActionType.CLOSE_FULL, target.getAction());
        assertEquals("HARD_TAKE_PROFIT_POINTS_TRIGGERED", target.getReason());
    }

    @Test
    void priceBetweenStopAndTargetDoesNotClose() {
        // At 101 the long is 1 point up, inside both distances, so it is not closed in full.
        assertNotEquals(PositionActionType.CLOSE_FULL, evaluateOpenLongAt("101").getAction());
    }

    @Test
    void reversingFillKeepsOnlyTheNetRemainder() {
        InMemoryPositionStore store = new InMemoryPositionStore();
        // The starting position is a long of 0.5 at 100, with no stop or target set.
        store.save(Position.builder().symbol("BTCUSDT").side(SignalType.BUY).size(new BigDecimal("0.5"))
                .entryPrice(new BigDecimal("100")).currentPrice(new BigDecimal("100"))
                .status(PositionStatus.OPEN).unitCount(1).origin(PositionOrigin.SYSTEM_AUTO).build());
        Slf4jAgentLogger logger = new Slf4jAgentLogger(DefaultPositionManagerTest.class);
        // An approved and filled SELL of 0.8 against the 0.5 long nets 0.8 minus 0.5, which is
        // 0.3, on the opposite side.
        new DefaultPositionManager("BTCUSDT", store, new StubPositionAIDecisionEngine(logger), logger).updateFromExecution(
                RiskDecision.builder().traceId("t-2").approved(true).signalType(SignalType.SELL)
                        .positionSize(new BigDecimal("0.8")).entryPrice(new BigDecimal("100")).build(),
                ExecutionResult.builder().traceId("t-2").executed(true).status(OrderStatus.FILLED).build());

        // The stored position flips to SELL and keeps only the 0.3 remainder.
        assertEquals(SignalType.SELL, store.get().getSide());
        // compareTo is used because BigDecimal.equals also compares scale, so 0.3 and 0.30 would
        // not count as equal.
        assertEquals(0, new BigDecimal("0.3").compareTo(store.get().getSize()));
    }
}
