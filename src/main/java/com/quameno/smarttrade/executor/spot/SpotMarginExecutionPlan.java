/*
 * Immutable outcome of SpotMarginBorrowPlanner: what to borrow, how much to trade and what to
 * repay. toBuilder lets callers derive changed copies, such as adding the execution contract the
 * planner leaves null.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.executor.model.BorrowRules;
import com.quameno.smarttrade.executor.model.MarginExecutionContract;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;

@lombok.Value
@lombok.Builder(toBuilder = true)
public class SpotMarginExecutionPlan {
    String symbol;
    SignalType side;
    String borrowCoin;
    BigDecimal borrowAmount;
    BorrowRules borrowRules;
    BigDecimal orderQty;
    BigDecimal referencePrice;
    SpotMarginRepaymentIntent repaymentIntent;
    MarginExecutionContract executionContract;

    public boolean requiresBorrow() {
        return borrowCoin != null && borrowAmount != null && borrowAmount.compareTo(BigDecimal.ZERO) > 0;
    }
}
