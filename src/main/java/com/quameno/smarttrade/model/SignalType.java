/*
 * Direction of a Signal or RiskDecision; NONE is an explicit value, distinct from null.
 */
package com.quameno.smarttrade.model;

public enum SignalType {
    BUY,
    SELL,
    NONE
}
