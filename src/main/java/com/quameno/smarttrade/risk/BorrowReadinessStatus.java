/*
 * Outcome categories of a borrow readiness check: READY and the ways a check can fail.
 */
package com.quameno.smarttrade.risk;

public enum BorrowReadinessStatus {
    READY,
    SPOT_MARGIN_DISABLED,
    COIN_NOT_BORROWABLE,
    NO_BORROW_QUOTA,
    ENDPOINT_NOT_FOUND,
    API_ERROR,
    UNSUPPORTED_CONFIGURATION,
    STATUS_UNAVAILABLE
}
