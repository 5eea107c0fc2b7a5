/*
 * Area an event belongs to; metrics count every category except RESEARCH separately.
 */
package com.quameno.smarttrade.operational.timeline;

public enum OperationalEventCategory {
    RESEARCH,
    PAPER,
    METRICS,
    VALIDATION,
    PIPELINE,
    SANDBOX,
    SYSTEM
}
