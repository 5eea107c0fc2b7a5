/*
 * Names the outcomes of checking an amount against a symbol's limits. The last two names repeat
 * DustAction values, but they are separate enum types, so matching constants must be mapped
 * explicitly.
 */
package com.quameno.smarttrade.executor.model;

/**
 * Classification of an amount against the symbol's order limits.
 */
public enum DustClassification {
    /** Big enough to actually place an order. */
    EXECUTABLE,
    /** Below the pair's {@code minOrderQty}. */
    TECHNICAL_DUST_BELOW_MIN_QTY,
    /** Below the pair's {@code minOrderValue} (notional). */
    TECHNICAL_DUST_BELOW_MIN_NOTIONAL,
    /** Rounds to exactly zero once {@code qtyStep} is applied. */
    ZERO_AFTER_QTY_STEP,
    ECONOMIC_DUST,
    AGGREGATE_FOR_NEXT_CLOSE,
    IGNORE_AS_DUST
}
