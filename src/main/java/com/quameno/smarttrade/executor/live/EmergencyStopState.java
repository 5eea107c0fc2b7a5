/*
 * States an emergency stop can report; only AVAILABLE lets orchestration continue.
 */
package com.quameno.smarttrade.executor.live;

public enum EmergencyStopState {
    AVAILABLE,
    UNAVAILABLE,
    TRIGGERED
}
