/*
 * Names which minimum an order must meet: notional, base quantity, or both.
 */
package com.quameno.smarttrade.executor.model;

public enum MinRuleType {
    MIN_NOTIONAL,
    MIN_BASE_QTY,
    MIN_BASE_QTY_AND_MIN_NOTIONAL
}
