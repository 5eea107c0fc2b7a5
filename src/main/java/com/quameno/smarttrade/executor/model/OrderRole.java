/*
 * Names the four kinds of order; no behavior is attached to them.
 */
package com.quameno.smarttrade.executor.model;

/**
 * Role played by an order in the trade lifecycle.
 */
public enum OrderRole {
    ENTRY,
    REDUCE,
    COVER,
    REPAY
}
