/*
 * Lifecycle states of an alert; the engine always creates alerts as ACTIVE.
 */
package com.quameno.smarttrade.operational.alert;

public enum OperationalAlertStatus {
    ACTIVE,
    ACKNOWLEDGED,
    RESOLVED,
    DISMISSED
}
