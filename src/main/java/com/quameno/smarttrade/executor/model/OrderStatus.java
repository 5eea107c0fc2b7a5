/*
 * Enumerates order states, from NEW through fills to cancellation or rejection, plus pending and
 * unknown.
 */
package com.quameno.smarttrade.executor.model;

/**
 * Normalized broker-independent order lifecycle status.
 */
public enum OrderStatus {
    NEW,
    PARTIALLY_FILLED,
    FILLED,
    CANCELED,
    REJECTED,
    PENDING_CONFIRMATION,
    UNKNOWN
}
