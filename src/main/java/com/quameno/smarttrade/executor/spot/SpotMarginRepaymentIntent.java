/*
 * Which borrowed asset a plan expects to repay after its trade.
 */
package com.quameno.smarttrade.executor.spot;

public enum SpotMarginRepaymentIntent {
    NONE,
    REPAY_BASE_AFTER_BUY,
    REPAY_QUOTE_AFTER_SELL
}
