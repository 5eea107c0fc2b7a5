/*
 * Setup kinds a signal carries. Early-entry counterfactuals apply to only four of them.
 */
package com.quameno.smarttrade.validation;

public enum StructuralScalpSetupType {
    PULLBACK_CONTINUATION,
    EMA_RECLAIM,
    EMA_DEFENSE,
    EMA_DEFENSE_STRONG,
    BREAKOUT_RETEST,
    FAST_EXPANSION_RETEST,
    DELAYED_EXPANSION_RETEST,
    CONTINUATION,
    STRUCTURE_LOSS_SHORT
}
