/*
 * Describes one margin order to be executed and checks that its fields agree with each other
 * before use. Lombok makes it an immutable value with a builder, where toBuilder allows copying
 * with changes, and Jackson deserializes it through that builder. validate first runs general
 * checks on identity, order quantity units and borrow data, then the rules tied to the intent. It
 * returns every broken rule as a message rather than stopping at the first, and isValid is the
 * yes/no form of the same checks.
 */
package com.quameno.smarttrade.executor.model;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder(toBuilder = true)
@Jacksonized
public class MarginExecutionContract {
    String traceId;
    String symbol;
    String baseCoin;
    String quoteCoin;
    SignalType side;
    MarginIntent intent;
    OrderRole orderRole;
    Quantity orderQty;
    /**
     * Compared case-insensitively against the literals quoteCoin and baseCoin in validate, and a
     * null value fails whichever check the quantity kind triggers.
     */
    String marketUnit;
    /**
     * When true, validate demands a non-blank borrowAsset and a positive borrowAmount; when false,
     * neither is required, but if both are set their assets must still agree.
     */
    boolean borrowRequired;
    String borrowAsset;
    Quantity borrowAmount;
    boolean repayRequired;
    String repayAsset;
    RepayAmountPolicy repayAmountPolicy;
    MinRuleType minRuleType;
    String closePlan;
    BigDecimal stopLoss;
    BigDecimal takeProfit;
    String sourceDiagnosticId;
    String sourceRiskDecisionId;

    /**
     * Returns an unmodifiable list of readable messages, empty when every rule holds; all checks
     * run, so several messages can appear together, e.g. OPEN_LONG with side SELL and a null
     * minRuleType gives two.
     */
    public List<String> validate() {
        List<String> issues = new ArrayList<>();
        if (traceId == null || traceId.isBlank()) {
            issues.add("missing traceId");
        }
        if (symbol == null || symbol.isBlank()) {
            issues.add("missing symbol");
        }
        if (orderQty == null || orderQty.amount().compareTo(BigDecimal.ZERO) <= 0) {
            issues.add("missing positive orderQty");
        }

        // Calling equalsIgnoreCase on the literal makes a null marketUnit count as a mismatch
        // instead of throwing.
        if (orderQty != null && orderQty.isQuote() && !"quoteCoin".equalsIgnoreCase(marketUnit)) {
            issues.add("quote orderQty requires marketUnit=quoteCoin");
        }
        if (orderQty != null && orderQty.isBase() && !"baseCoin".equalsIgnoreCase(marketUnit)) {
            issues.add("base orderQty requires marketUnit=baseCoin");
        }
        // Asset agreement is only checked when the coin is set, so a null baseCoin or quoteCoin
        // skips it.
        if (orderQty != null && orderQty.isBase() && baseCoin != null && !baseCoin.equalsIgnoreCase(orderQty.getAsset())) {
            issues.add("base orderQty asset mismatch: " + orderQty.getAsset() + " vs " + baseCoin);
        }
        if (orderQty != null && orderQty.isQuote() && quoteCoin != null && !quoteCoin.equalsIgnoreCase(orderQty.getAsset())) {
            issues.add("quote orderQty asset mismatch: " + orderQty.getAsset() + " vs " + quoteCoin);
        }

        if (borrowRequired) {
            if (borrowAsset == null || borrowAsset.isBlank()) {
                issues.add("borrowRequired without borrowAsset");
            }
            if (borrowAmount == null || borrowAmount.amount().compareTo(BigDecimal.ZERO) <= 0) {
                issues.add("borrowRequired without positive borrowAmount");
            }
        }
        // Runs whatever borrowRequired says, so a borrow pair naming two different assets is
        // reported even when no borrow is planned.
        if (borrowAmount != null && borrowAsset != null && !borrowAsset.isBlank() && !borrowAsset.equalsIgnoreCase(borrowAmount.getAsset())) {
            issues.add("borrowAmount asset mismatch: " + borrowAmount.getAsset() + " vs " + borrowAsset);
        }

        // Only the four listed intents add rules; a null or any other intent gets just the general
        // checks above.
        if (intent == MarginIntent.OPEN_LONG) {
            require(issues, side == SignalType.BUY, "OPEN_LONG requires side BUY");
            require(issues, orderRole == OrderRole.ENTRY, "OPEN_LONG requires ENTRY role");
            require(issues, orderQty != null && orderQty.isQuote(), "OPEN_LONG requires quote orderQty");
            // As with OPEN_SHORT, this holds only when borrowRequired is true, so a borrowing long
            // entry must name the quote coin as borrowAsset.
            require(issues, !borrowRequired || (quoteCoin != null && quoteCoin.equalsIgnoreCase(borrowAsset)), "OPEN_LONG borrowAsset must be quote coin");
            require(issues, minRuleType == MinRuleType.MIN_NOTIONAL, "OPEN_LONG requires MIN_NOTIONAL");
        } else if (intent == MarginIntent.OPEN_SHORT) {
            require(issues, side == SignalType.SELL, "OPEN_SHORT requires side SELL");
            require(issues, orderRole == OrderRole.ENTRY, "OPEN_SHORT requires ENTRY role");
            require(issues, orderQty != null && orderQty.isBase(), "OPEN_SHORT requires base orderQty");
            require(issues, !borrowRequired || (baseCoin != null && baseCoin.equalsIgnoreCase(borrowAsset)), "OPEN_SHORT borrowAsset must be base coin");
            require(issues, minRuleType == MinRuleType.MIN_BASE_QTY_AND_MIN_NOTIONAL, "OPEN_SHORT requires base qty and notional rules");
        } else if (intent == MarginIntent.CLOSE_LONG) {
            // CLOSE_LONG places no rule on orderRole, while CLOSE_SHORT accepts only COVER or
            // REDUCE.
            require(issues, side == SignalType.SELL, "CLOSE_LONG requires side SELL");
            require(issues, orderQty != null && orderQty.isBase(), "CLOSE_LONG requires base orderQty");
            require(issues, quoteCoin != null && quoteCoin.equalsIgnoreCase(repayAsset), "CLOSE_LONG repayAsset must be quote coin");
        } else if (intent == MarginIntent.CLOSE_SHORT) {
            require(issues, side == SignalType.BUY, "CLOSE_SHORT requires side BUY");
            require(issues, orderRole == OrderRole.COVER || orderRole == OrderRole.REDUCE, "CLOSE_SHORT requires COVER/REDUCE role");
            require(issues, orderQty != null && orderQty.isBase(), "CLOSE_SHORT requires base orderQty");
            require(issues, baseCoin != null && baseCoin.equalsIgnoreCase(repayAsset), "CLOSE_SHORT repayAsset must be base coin");
            require(issues, repayAmountPolicy == RepayAmountPolicy.BYBIT_REPAYABLE_AMOUNT, "CLOSE_SHORT requires Bybit repayable amount policy");
        }
        // Copying keeps callers from changing the returned list.
        return List.copyOf(issues);
    }

    /**
     * Rebuilds the whole issue list on each call, so callers that also need the messages should
     * call validate once instead.
     */
    public boolean isValid() {
        return validate().isEmpty();
    }

    /**
     * Appends the message only when the condition is false, keeping each intent rule to one line.
     */
    private static void require(List<String> issues, boolean condition, String issue) {
        if (!condition) {
            issues.add(issue);
        }
    }
}
