/*
 * Lifecycle states a paper fill can be reported in.
 */
package com.quameno.smarttrade.lab.paper;

public enum PaperFillStatus {

    REQUESTED,
    FILLED,
    PARTIALLY_FILLED,
    REJECTED,
    CANCELLED
}
