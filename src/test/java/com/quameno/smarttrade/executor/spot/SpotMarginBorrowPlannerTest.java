/*
 * Tests of SpotMarginBorrowPlanner: the base borrowed for a short while part of the base is
 * locked in open orders.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.model.SignalType;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SpotMarginBorrowPlannerTest {

    @Test
    void shortBorrowsWhatFreeBaseDoesNotCover() {
        SpotMarginBorrowPlanner planner = new SpotMarginBorrowPlanner("BTCUSDT");
        // The anonymous snapshot has 0.5 free base, 0.3 locked base and no free quote. The locked
        // part is set so the test can show it does not cover the sale.
        SpotMarginBorrowPlanner.AccountLikeSnapshot account = new SpotMarginBorrowPlanner.AccountLikeSnapshot() {
            @Override
            public BigDecimal baseFree() {
                return new BigDecimal("0.5");
            }

            @Override
            public BigDecimal baseLocked() {
                return new BigDecimal("0.3");
            }

            @Override
            public BigDecimal quoteFree() {
                return BigDecimal.ZERO;
            }
        };

        // The sell is 2 at 100, with 200 as the matching 2 × 100 value. The borrow equals the
        // quantity minus free base, 2 − 0.5 = 1.5. The 0.3 locked is not subtracted, since it
        // would give 1.2.
        SpotMarginExecutionPlan plan = planner.plan(SignalType.SELL, new BigDecimal("2"), new BigDecimal("100"), new BigDecimal("200"), account, null);

        assertEquals(0, new BigDecimal("1.5").compareTo(plan.getBorrowAmount()));
    }
}
