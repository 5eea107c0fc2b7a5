/*
 * The exit rules compared in the cost reduction study, starting with the current baseline; each
 * name() becomes a key in the report's variant map.
 */
package com.quameno.smarttrade.validation;

public enum SellVwapGuardExitCostReductionVariant {
    EXIT_BASELINE_CURRENT,
    EXIT_SKIP_LOW_GROSS_EDGE,
    EXIT_REQUIRE_MIN_BREAK_EVEN_MULTIPLE,
    EXIT_DELAYED_PROFIT_LOCK,
    EXIT_NO_TINY_PROFIT_LOCK,
    EXIT_WIDER_TAKE_PROFIT,
    EXIT_EARLY_KILL_FEE_RATIO_RISK,
    EXIT_HOLD_WINNERS_LONGER,
    EXIT_REJECT_IF_EXPECTED_MOVE_BELOW_COST_X2,
    EXIT_REJECT_IF_EXPECTED_MOVE_BELOW_COST_X3
}
