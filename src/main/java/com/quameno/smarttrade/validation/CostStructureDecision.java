/*
 * Outcome labels that the comparison simulator assigns to each aggregate and to the whole report.
 */
package com.quameno.smarttrade.validation;

public enum CostStructureDecision {
    EDGE_ABSENT_EVEN_ZERO_COST,
    EDGE_EXISTS_BUT_COST_KILLS,
    PERPETUAL_WORTH_INVESTIGATING,
    MAKER_EXECUTION_WORTH_INVESTIGATING,
    TIMEFRAME_INVESTIGATION_REQUIRED,
    DO_NOT_ADVANCE
}
