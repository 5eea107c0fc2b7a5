/*
 * Outcome of a paper order; the order manager shown only creates FILLED orders.
 */
package com.quameno.smarttrade.paper.execution;

public enum PaperOrderStatus {
    FILLED,
    REJECTED
}
