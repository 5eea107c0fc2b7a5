/*
 * Tests of SpotBorrowManager when the account cannot be read: an unread account is not zero debt,
 * so neither the restart recovery pass nor the repay after a fill settles a borrowed operation.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.MarginOperationRecord;
import com.quameno.smarttrade.executor.model.MarginOperationStep;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.spot.margin.InMemoryMarginLiabilityRepository;
import com.quameno.smarttrade.executor.spot.margin.InMemoryMarginOperationRepository;
import com.quameno.smarttrade.executor.spot.margin.MarginExecutionSaga;
import com.quameno.smarttrade.memory.log.Slf4jAgentLogger;
import com.quameno.smarttrade.memory.store.InMemoryExecutionHistoryStore;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

class SpotBorrowManagerTest {

    /**
     * SHORT is a SELL decision at entry price 100 under trace t-1. FILLED reports 0.01 executed,
     * matching the 0.01 borrowed below.
     */
    private static final RiskDecision SHORT = RiskDecision.builder()
            .traceId("t-1").signalType(SignalType.SELL).entryPrice(new BigDecimal("100")).build();
    private static final OrderResponse FILLED = OrderResponse.builder()
            .orderId("o-1").status(OrderStatus.FILLED).executedQty(new BigDecimal("0.01")).build();

    /**
     * Each call builds fresh in-memory repositories. Every case starts from its own operation, and
     * one case's repay or recovery cannot leak into another.
     */
    private static MarginOperationStep stepAfter(Supplier<AccountSnapshot> account, boolean recovery) {
        Slf4jAgentLogger logger = new Slf4jAgentLogger(SpotBorrowManagerTest.class);
        MarginExecutionSaga saga = new MarginExecutionSaga(new InMemoryMarginOperationRepository(),
                new InMemoryMarginLiabilityRepository(), logger);
        MarginOperationRecord operation = saga.start(SHORT, "BTCUSDT", "BTC", new BigDecimal("0.01"), BigDecimal.ONE);
        // The operation is brought to the state where a borrow of 0.01 is confirmed under b-1 and
        // the order has filled. Only the repay step is left, and that step needs a readable
        // account.
        operation = saga.markBorrowConfirmed(operation, new BigDecimal("0.01"), "b-1");
        operation = saga.markOrderState(operation, FILLED);
        // The account supplier is the only account source given to the manager. The test therefore
        // controls exactly what "reading the account" returns or throws.
        SpotBorrowManager manager = new SpotBorrowManager(AgentConfig.defaultConfig().toBuilder().symbol("BTCUSDT").build(),
                null, saga, new InMemoryExecutionHistoryStore(), logger, account, null, List.of(0L));
        if (recovery) {
            // Recovery is not handed the operation. It must find the pending operation through the
            // saga's repository.
            manager.recoverPendingMarginOperations("t-2", null);
        } else {
            manager.maybeRepayAfterOrder(SHORT, FILLED, null, null, operation);
        }
        // The step is re-read from the repository. Each saga mark returns a new record, so the
        // local variable would not show what the manager saved.
        return saga.findByOperationId(operation.getOperationId()).orElseThrow().getStep();
    }

    @Test
    void unreadAccountLeavesBorrowedOperationOpen() {
        // The three account forms are a supplier returning null, a supplier that throws, and a
        // snapshot marked UNAVAILABLE. The last one even reports zero borrowed base. Each case
        // only asserts that the step is not COMPLETED.
        assertNotEquals(MarginOperationStep.COMPLETED, stepAfter(() -> null, true));
        assertNotEquals(MarginOperationStep.COMPLETED, stepAfter(() -> {
            throw new IllegalStateException("account endpoint down");
        }, false));
        assertNotEquals(MarginOperationStep.COMPLETED, stepAfter(() -> AccountSnapshot.builder()
                .baseAsset("BTC").quoteAsset("USDT").baseBorrowed(BigDecimal.ZERO).source("UNAVAILABLE").build(), true));
    }
}
