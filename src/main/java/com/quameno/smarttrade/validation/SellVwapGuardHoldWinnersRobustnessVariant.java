/*
 * Lists the exit policies compared in the hold-winners study; their name() values serve as map
 * keys and variant labels in the reports.
 */
package com.quameno.smarttrade.validation;

public enum SellVwapGuardHoldWinnersRobustnessVariant {
    EXIT_BASELINE_CURRENT,
    EXIT_DELAYED_PROFIT_LOCK,
    EXIT_HOLD_WINNERS_LONGER,
    EXIT_HOLD_WINNERS_LONGER_CONSERVATIVE,
    EXIT_HOLD_WINNERS_LONGER_AGGRESSIVE,
    EXIT_HOLD_WINNERS_WITH_GIVEBACK_CAP,
    EXIT_HOLD_WINNERS_WITH_STRUCTURE_INVALIDATION
}
