/*
 * Categories a RiskDecision can be tagged with through its category field.
 */
package com.quameno.smarttrade.model;

public enum RiskDecisionCategory {
    MARKET_STRATEGY,
    SIZING,
    EXCHANGE_RULE,
    BORROW_READINESS,
    ENVIRONMENT_CONFIG
}
