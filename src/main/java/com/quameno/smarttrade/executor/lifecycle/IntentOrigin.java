/*
 * Enumerates where an execution intent comes from, from automatic signals to recovery.
 */
package com.quameno.smarttrade.executor.lifecycle;

/**
 * Fuente de la intención de ejecución.
 */
public enum IntentOrigin {
    AUTO_SIGNAL,
    MANUAL_ENTRY,
    MANUAL_CLOSE,
    AI_POSITION_MANAGEMENT,
    HARD_STOP_LOSS,
    HARD_TAKE_PROFIT,
    TRAILING_STOP,
    RECOVERY
}
