/*
 * Decides whether an executable plan's planned target is within reach of the market context
 * before the continuation-confirmed 5m scalp scenarios send it on. The target distance in points,
 * from entry to planned take-profit, must not exceed the move the context expects; a plan or
 * context without the prices to judge this is rejected too. Rejection reasons carry the
 * PROFILE_REJECT prefix that the plan report counts. The gate keeps no state between calls.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;

public class TargetFeasibilityGate {

    public Decision evaluate(ExecutableCandidatePlan plan, MarketContext context, SignalType side) {
        if (plan == null || context == null || plan.getEntryPrice() == null
                || plan.getPlannedTakeProfitPrice() == null || context.getExpectedMovePoints() == null
                || (side != SignalType.BUY && side != SignalType.SELL)) {
            return Decision.reject("PROFILE_REJECT_TARGET_FEASIBILITY_CONTEXT_MISSING");
        }
        BigDecimal targetDistance = side == SignalType.BUY
                ? plan.getPlannedTakeProfitPrice().subtract(plan.getEntryPrice())
                : plan.getEntryPrice().subtract(plan.getPlannedTakeProfitPrice());
        if (targetDistance.compareTo(context.getExpectedMovePoints()) > 0) {
            return Decision.reject("PROFILE_REJECT_TARGET_BEYOND_EXPECTED_MOVE");
        }
        return Decision.allow();
    }

    /**
     * rejectionReason is null when allowed.
     */
    public record Decision(boolean allowed, String rejectionReason) {
        private static Decision allow() {
            return new Decision(true, null);
        }

        private static Decision reject(String reason) {
            return new Decision(false, reason);
        }
    }
}
