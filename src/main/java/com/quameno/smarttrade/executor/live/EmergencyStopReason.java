/*
 * Lists the causes an emergency stop evaluation can report alongside its state.
 */
package com.quameno.smarttrade.executor.live;

public enum EmergencyStopReason {
    OPERATOR_AVAILABLE,
    OPERATOR_TRIGGERED,
    SYSTEM_UNAVAILABLE,
    CONFIGURATION_INVALID,
    UNKNOWN
}
