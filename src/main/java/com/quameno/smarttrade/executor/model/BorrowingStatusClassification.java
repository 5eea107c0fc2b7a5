/*
 * Outcome categories produced by borrowing-status classification, from confirmed states to errors.
 */
package com.quameno.smarttrade.executor.model;

public enum BorrowingStatusClassification {
    CONFIRMED_ENABLED,
    CONFIRMED_DISABLED,
    INCONCLUSIVE,
    ERROR
}
