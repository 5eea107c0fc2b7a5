/*
 * The cost models each setup's samples are repriced under, in report order.
 */
package com.quameno.smarttrade.validation;

public enum CostStructureModel {
    SPOT_MARGIN_CURRENT,
    SPOT_NO_BORROW,
    PERPETUAL_TAKER,
    PERPETUAL_MAKER_ENTRY_TAKER_EXIT,
    ZERO_COST_ORACLE
}
