/*
 * Event categories; display modes hide or show TRACE entries on the dashboard.
 */
package com.quameno.smarttrade.app;

public enum EventType {
    SYSTEM,
    MARKET,
    SIGNAL,
    AI,
    RISK,
    ORDER,
    TRACE,
    ERROR
}
