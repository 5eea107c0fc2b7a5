/*
 * Lifecycle stages of a breakout, from no setup through acceptance, failure or exhaustion.
 */
package com.quameno.smarttrade.brain.breakout;

public enum BreakoutStructuralPhase {
    NO_SETUP,
    ATTEMPT,
    ACCEPTANCE_PENDING,
    ACCEPTED,
    FAILED,
    EXHAUSTED
}
