/*
 * Named policies for choosing an amount to repay.
 */
package com.quameno.smarttrade.executor.model;

public enum RepayAmountPolicy {
    NONE,
    BYBIT_REPAYABLE_AMOUNT,
    FULL_LIABILITY,
    PARTIAL_ALLOWED
}
