/*
 * Immutable carrier, with no logic of its own, for a candidate's result against a plan. It holds
 * stop and take prices, which was touched first or both in one candle, excursions, executable RR,
 * and profit-lock and trailing-stop prices with their armed flags.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record PlanAwareCandidateOutcome(
        BigDecimal planStopPrice,
        BigDecimal planTakePrice,
        boolean stopFirst,
        boolean takeFirst,
        boolean bothTouchedSameCandle,
        BigDecimal mfeBeforeStop,
        BigDecimal maeBeforeTake,
        BigDecimal executableMfeAfterCost,
        BigDecimal executableRR,
        String outcomeWithinPlan,
        BigDecimal profitLockPrice,
        BigDecimal trailingStopPrice,
        boolean profitLockArmed,
        boolean trailingStopArmed,
        String protectedExitReason) {
}
