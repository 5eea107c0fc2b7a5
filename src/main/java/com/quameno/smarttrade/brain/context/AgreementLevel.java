/*
 * Ordered agreement strengths, lowest NONE to highest EXTREME.
 */
package com.quameno.smarttrade.brain.context;

public enum AgreementLevel {
    NONE,
    LOW,
    MEDIUM,
    HIGH,
    EXTREME
}
