/*
 * Named lifecycle policies; the enum itself holds no logic or values.
 */
package com.quameno.smarttrade.config;

public enum ProfileLifecyclePolicy {
    MINIMAL,
    ALLOWED,
    LATE,
    TREND_FOLLOWING,
    COST_PAID_PLUS_BUFFER,
    AFTER_STRUCTURE_CONFIRMED,
    ASYMMETRIC_COST_PAID,
    TREND_CONTINUATION,
    LAB_ONLY,
    WIDE_TREND
}
