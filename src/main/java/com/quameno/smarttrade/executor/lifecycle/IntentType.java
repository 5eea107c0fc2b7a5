/*
 * Lists execution intent kinds: open, close or reduce variants, hold, recovery.
 */
package com.quameno.smarttrade.executor.lifecycle;

/**
 * Tipo de intención profesional.
 */
public enum IntentType {
    OPEN,
    CLOSE_FULL,
    CLOSE_PARTIAL,
    REDUCE,
    COVER,
    REVERSE,
    HOLD,
    RECOVERY
}
