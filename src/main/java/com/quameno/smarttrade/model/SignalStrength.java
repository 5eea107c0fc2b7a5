/*
 * Three strength levels a Signal can carry, declared from WEAK to STRONG.
 */
package com.quameno.smarttrade.model;

public enum SignalStrength {
    WEAK,
    MEDIUM,
    STRONG
}
