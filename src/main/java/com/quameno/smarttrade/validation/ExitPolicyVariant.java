/*
 * Enumerates the exit policy variants; the constants carry no data or behaviour.
 */
package com.quameno.smarttrade.validation;

public enum ExitPolicyVariant {
    EXIT_BASELINE_CURRENT,
    EXIT_NO_PARTIAL,
    EXIT_DELAYED_PROFIT_LOCK,
    EXIT_GIVEBACK_ONLY,
    EXIT_LONGER_TIMEOUT_5M,
    EXIT_STRICTER_COST_COVERAGE_5M
}
