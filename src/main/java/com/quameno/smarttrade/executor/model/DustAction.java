/*
 * Lists the actions a caller can take on a small amount after classifying it.
 */
package com.quameno.smarttrade.executor.model;

/**
 * What is done with a classified small amount, as opposed to
 * {@link DustClassification}, which describes it.
 */
public enum DustAction {
    EXECUTE,
    CLOSE_FULL_POSITION,
    AGGREGATE_FOR_NEXT_CLOSE,
    IGNORE_AS_DUST,
    REJECT
}
