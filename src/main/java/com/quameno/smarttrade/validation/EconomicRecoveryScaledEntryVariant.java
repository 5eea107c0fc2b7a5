/*
 * Enumerates the scaled-entry variants compared for economic recovery candidates, from the
 * immediate baseline through the armed and micro-probe variants.
 */
package com.quameno.smarttrade.validation;

public enum EconomicRecoveryScaledEntryVariant {
    ECON_RECOVERY_ENTRY_IMMEDIATE_BASELINE,
    ARMED_WAIT_CONFIRMATION,
    MICRO_PROBE_25_ADD_ON_75,
    MICRO_PROBE_33_ADD_ON_67,
    ECON_RECOVERY_ARMED_STRICT_FOLLOW_THROUGH,
    MICRO_PROBE_SCORE_ADD_ON_RELAXED,
    MICRO_PROBE_SCORE_ADD_ON_NORMAL,
    MICRO_PROBE_SCORE_ADD_ON_STRICT
}
