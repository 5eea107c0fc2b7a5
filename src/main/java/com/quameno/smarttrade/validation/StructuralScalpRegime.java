/*
 * Regime labels; classifyRegime in StructuralScalpContext assigns exactly one per candle.
 */
package com.quameno.smarttrade.validation;

public enum StructuralScalpRegime {
    UPTREND,
    DOWNTREND,
    RANGE,
    CHOPPY,
    TRANSITION
}
