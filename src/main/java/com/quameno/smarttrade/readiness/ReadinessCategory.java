/*
 * Groups readiness items by the kind of concern they raise; LegacyReadinessPolicy uses these
 * categories to decide what blocks Live.
 */
package com.quameno.smarttrade.readiness;

public enum ReadinessCategory {
    TECHNICAL,
    OPERATIONAL,
    RISK,
    ECONOMIC_VALIDATION,
    STRATEGY_VALIDATION,
    USER_ACKNOWLEDGEMENT
}
