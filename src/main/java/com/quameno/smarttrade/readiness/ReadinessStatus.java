/*
 * Status of a Live readiness item; only BLOCKING can stop Live, and only in some categories.
 */
package com.quameno.smarttrade.readiness;

public enum ReadinessStatus {
    OK,
    WARNING,
    BLOCKING
}
