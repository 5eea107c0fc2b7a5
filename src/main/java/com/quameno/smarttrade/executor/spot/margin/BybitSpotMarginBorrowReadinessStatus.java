/*
 * Lists the verdicts that a borrow-readiness result can carry in its status field.
 */
package com.quameno.smarttrade.executor.spot.margin;

public enum BybitSpotMarginBorrowReadinessStatus {
    READY,
    SPOT_MARGIN_DISABLED,
    COIN_NOT_BORROWABLE,
    NO_BORROW_QUOTA,
    ENDPOINT_NOT_FOUND,
    API_ERROR,
    UNSUPPORTED_CONFIGURATION
}
